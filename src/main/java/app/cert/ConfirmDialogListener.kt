/*
 * Handles a dialog button press: the dialog is always dismissed, and only button index 1 opens the
 * set-PIN dialog, with a callback chosen by tryAcquireFlag().
 */
package app.cert

import app.sign.tryAcquireFlag
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

// 事件点击监听器
class ConfirmDialogListener(val page: CertFragment) : (QMUIDialog, Int) -> Unit {
    override fun invoke(qmuiDialog: QMUIDialog, which: Int) {
        qmuiDialog.dismiss()
        if (which == 1) {
            if (tryAcquireFlag()) {
                page.showSetPinDialog(PinInputCallback(page))
            } else {
                page.showSetPinDialog(PinSubmitCallback(page))
            }
        }
    }
}
