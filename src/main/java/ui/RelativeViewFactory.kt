/*
 * Creates an Anko _RelativeLayout in the given Context, usable wherever a (Context) ->
 * _RelativeLayout function is expected.
 */
package ui

import android.content.Context
import org.jetbrains.anko._RelativeLayout

object RelativeViewFactory : Function1<Context, _RelativeLayout> {
    override fun invoke(context: Context): _RelativeLayout {
        return _RelativeLayout(context)
    }
}
