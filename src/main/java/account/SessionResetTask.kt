package account

import app.account.clearLoginInfo
import app.account.saveLoginCache

internal class SessionResetTask(private val owner: SignInStatusFragment) : () -> Unit {
    override fun invoke() {
        // Login info is cleared before the login cache is saved with the owner's context.
        clearLoginInfo()
        saveLoginCache(owner.requireContext())
    }
}
