/*
 * Forwards all three arguments unchanged; the defaults pass a null message and cancelable true.
 */
package app.util

import android.app.Dialog
import android.content.Context
import app.sign.createLoadingDialog

/** Creates the loading dialog (app.sign.createLoadingDialog). */
object LoadingDialogs {
    fun create(ctx: Context, msg: String? = null, cancelable: Boolean = true): Dialog = createLoadingDialog(ctx, msg, cancelable)
}
