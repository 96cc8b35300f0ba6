package app.sign

import app.account.clearLoginInfo
import app.authdialog.AuthDialog
import app.ui.BaseFragment

class ReloadAction(
    private val activity: BaseFragment,
) : Function0<Unit> {
    override fun invoke() {
        clearLoginInfo()
        AuthDialog.showAuthDialog(activity, "fg.requireContext()")
    }
}
