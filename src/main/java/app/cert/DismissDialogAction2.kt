package app.cert

import account.PasswordModifyFragment
import com.qmuiteam.qmui.widget.dialog.QMUIDialog as k_2

class DismissDialogAction2(private val page: HomeFragment) : ((k_2, Int) -> Unit) {
    override fun invoke(qmuiDialog: k_2, which: Int) {
        // The dialog closes before PasswordModifyFragment is pushed. The value of `which` is
        // ignored.
        qmuiDialog.dismiss()
        page.startFragment(PasswordModifyFragment())
    }
}
