/*
 * Creates a plain TextView in the given Context, serving as a (Context) -> TextView function.
 */
package ui

import android.content.Context
import android.widget.TextView

object TextViewFactory : Function1<Context, TextView> {
    override fun invoke(context: Context): TextView {
        return TextView(context)
    }
}
