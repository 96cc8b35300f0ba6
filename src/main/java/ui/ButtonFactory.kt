/*
 * Creates a plain Button in the given Context, serving as a (Context) -> Button function.
 */
package ui

import android.content.Context
import android.widget.Button

object ButtonFactory : Function1<Context, Button> {
    override fun invoke(context: Context): Button {
        return Button(context)
    }
}
