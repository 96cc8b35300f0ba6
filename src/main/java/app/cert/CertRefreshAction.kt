/*
 * Logs out by clearing AccountSession's login info, then saving the login cache with the
 * fragment's context.
 */
package app.cert

import app.account.AccountSession
import app.account.clearLoginInfo
import app.account.saveLoginCache

class CertRefreshAction(val fragment: CertFragment) : () -> Unit {
    override fun invoke() {
        AccountSession.clearLoginInfo()
        AccountSession.saveLoginCache(fragment.requireContext())
    }
}
