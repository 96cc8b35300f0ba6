package account

import app.account2.LoginFragment
import app.ui.BaseFragment
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

/** The "去登录>>" button of the password-changed alert: closes it and, on index 1, opens the login page. */
class GoToLoginAction(private val owner: BaseFragment) : (QMUIDialog, Int) -> Unit {
    override fun invoke(dialog: QMUIDialog, which: Int) {
        dialog.dismiss()
        if (which == 1) owner.startFragment(LoginFragment())
    }
}
