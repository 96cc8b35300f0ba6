package app.sign

import android.app.Dialog
import android.content.Context
import androidx.fragment.app.Fragment
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

/** The MyUIsKt dialog and toast helpers, as members of one object. */
object DialogHelper {
    /**
     * A two-button alert: callback1 runs when the dialog is dismissed, callback2 gets the clicks of
     * both buttons (which = 0 for actionTxt1, 1 for actionTxt2).
     */
    fun showAlert(
        context: Context,
        title: String = "提示",
        msg: String,
        actionTxt1: String = "取消",
        callback1: (() -> Unit)? = null,
        actionTxt2: String = "确定",
        callback2: (dialog: QMUIDialog, which: Int) -> Unit
    ) = context.showAlert(title, msg, actionTxt1, actionTxt2, callback1, null, callback2)

    fun showDialogWithDefaults(
        context: Context,
        title: String = "提示",
        msg: CharSequence,
        btnLeft: String = "取消",
        btnRight: String = "确定",
        onDismiss: (() -> Unit)? = null,
        onShow: (() -> Unit)? = null,
        btnAction: (dialog: QMUIDialog, which: Int) -> Unit
    ) = showDialog(context, title, msg, btnLeft, btnRight, onDismiss, onShow, btnAction)

    fun createLoadingDialog(ctx: Context, msg: String? = null, cancelable: Boolean = true): Dialog =
        createTipDialog(ctx, msg, cancelable, 1)

    fun showFragmentToastWithDefaults(fragment: Fragment, msg: String, type: Int = 4, onDismiss: () -> Unit = {}) =
        fragment.showFragmentToast(msg, type, onDismiss)
}
