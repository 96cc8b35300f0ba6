/*
 * Clears the stored login and then writes the login cache, as a no-argument callback.
 */
package app.sign

import app.account.clearLoginInfo
import app.account.saveLoginCache
import app.ui.BaseFragment

class ReloadAction(
    private val fragment: BaseFragment,
) : Function0<Unit> {
    override fun invoke() {
        clearLoginInfo()
        saveLoginCache(fragment.requireContext())
    }
}
