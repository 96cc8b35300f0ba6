/*
 * A shared, stateless touch listener that stops parent views from intercepting a gesture.
 */
package app.sign;

import android.view.MotionEvent;
import android.view.View;

public final class DisallowInterceptTouchListener implements View.OnTouchListener {
    public static final DisallowInterceptTouchListener INSTANCE = new DisallowInterceptTouchListener();

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // This assumes the view is attached, because a view without a parent would fail here.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
