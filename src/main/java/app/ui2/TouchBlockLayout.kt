/*
 * Intercepts every touch event, so children never receive touches; this layout's own onTouchEvent
 * gets them instead.
 */
package app.ui2

import android.content.Context
import android.view.MotionEvent
import android.widget.RelativeLayout

open class TouchBlockLayout(ctx: Context) : RelativeLayout(ctx) {
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return true
    }
}
