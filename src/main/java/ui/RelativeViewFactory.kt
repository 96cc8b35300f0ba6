package ui

import android.content.Context

object RelativeViewFactory : Function1<Context, RelativeView> {
    override fun invoke(context: Context): RelativeView {
        return RelativeView(context)
    }
}
