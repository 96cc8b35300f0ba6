package app.util

import android.app.Dialog
import android.content.Context
import app.sign.createLoadingDialog

/**
 * app.sign.createLoadingDialog under the name LoadingDialogs.create.
 */
object LoadingDialogs {
    fun create(ctx: Context, msg: String? = null, cancelable: Boolean = true): Dialog = createLoadingDialog(ctx, msg, cancelable)
}
