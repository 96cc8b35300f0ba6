package app.ui.behavior;

import com.google.android.material.behavior.SwipeDismissBehavior;

public class SwipeBehaviorConfigurer {
    /**
     * Only changes the passed behavior; the configurer itself keeps no reference.
     */
    public SwipeBehaviorConfigurer(SwipeDismissBehavior<?> swipeDismissBehavior) {
        swipeDismissBehavior.e = SwipeDismissBehavior.u(0.0f, 0.1f, 1.0f);
        swipeDismissBehavior.f = SwipeDismissBehavior.u(0.0f, 0.6f, 1.0f);
        swipeDismissBehavior.c = 0;
    }
}
