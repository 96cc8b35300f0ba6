/*
 * Dialog button handler that closes the dialog first, then opens PasswordModifyFragment through
 * the home page's startFragment.
 */
package app.cert

import account.PasswordModifyFragment
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

class GoToPasswordModifyAction(private val page: FgHome) : ((QMUIDialog, Int) -> Unit) {
    override fun invoke(qmuiDialog: QMUIDialog, which: Int) {
        qmuiDialog.dismiss()
        page.startFragment(PasswordModifyFragment())
    }
}
