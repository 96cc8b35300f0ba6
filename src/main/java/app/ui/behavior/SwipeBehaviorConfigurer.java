/*
 * Sets up a Material swipe-to-dismiss behavior: fading begins after a drag of 10% of the view's
 * width, the view is fully faded at 60%, and only start-to-end swipes count.
 */
package app.ui.behavior;

import com.google.android.material.behavior.SwipeDismissBehavior;

public class SwipeBehaviorConfigurer {
    public SwipeBehaviorConfigurer(SwipeDismissBehavior<?> swipeDismissBehavior) {
        swipeDismissBehavior.alphaStartSwipeDistance = SwipeDismissBehavior.clamp(0.0f, 0.1f, 1.0f);
        swipeDismissBehavior.alphaEndSwipeDistance = SwipeDismissBehavior.clamp(0.0f, 0.6f, 1.0f);
        swipeDismissBehavior.swipeDirection = SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END;
    }
}
