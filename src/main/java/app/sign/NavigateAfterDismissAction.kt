/*
 * Dialog button handler that closes the dialog and then, for any button index, starts a
 * LoginFragment from the handler's fragment.
 */
package app.sign

import app.account2.LoginFragment
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

internal class NavigateAfterDismissAction(
    val model: QrCodeActionHandler
) :
    Function2<QMUIDialog, Int, Unit> {
    override fun invoke(qmuiDialog: QMUIDialog, which: Int) {
        qmuiDialog.dismiss()
        model.fragment.startFragment(LoginFragment())
    }
}
