/*
 * Calls SoftkeyApi.queryByTime for the session's containerUniqId, passing a DelayFailureHandler
 * that logs any error code and message it receives.
 */
package app.cert

import app.account.AccountSession
import softkey2.SoftkeyApi

class CertSyncAction(val fragment: FgHome) : () -> Unit {
    override fun invoke() {
        val context = fragment.requireContext()
        val packageName = fragment.requireContext().packageName
        val api = SoftkeyApi("YOUR_APP_KEY", context, packageName)
        api.queryByTime(AccountSession.accountInfo.containerUniqId, DelayFailureHandler(fragment))

    }
}
