/*
 * Lifecycle callbacks that keep every created, not yet destroyed activity in creation order and
 * track the latest resumed one as topActivity. getInstance throws IllegalAccessError while the
 * static instance field is null.
 */
package swipeback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Stack;

public class SwipeBackActivityManager implements Application.ActivityLifecycleCallbacks {
    public static SwipeBackActivityManager instance = null;
    public Stack<Activity> activityStack = new Stack<>();
    public Activity topActivity = null;

    public static SwipeBackActivityManager getInstance() {
        if (instance == null) {
            throw new IllegalAccessError("the QMUISwipeBackActivityManager is not initialized; please call QMUISwipeBackActivityManager.init(Application) in your application.");
        }
        return instance;
    }

    public boolean hasPreviousActivity() {
        // True with three or more live activities, or with exactly two when the oldest is not
        // finishing; e.g. [A finishing, B] gives false.
        return activityStack.size() > 2 || (activityStack.size() == 2 && !activityStack.get(0).isFinishing());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only the first creation after an empty stack seeds the top; later activities become top
        // when they resume.
        if (topActivity == null) {
            topActivity = activity;
        }
        activityStack.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityStack.remove(activity);
        // The top is cleared only when nothing is left.
        if (activityStack.isEmpty()) {
            topActivity = null;
        }
    }
}
