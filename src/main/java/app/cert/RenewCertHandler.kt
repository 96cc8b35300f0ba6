package app.cert

import app.authdialog.ErrorMessages
import app.sign.showFragmentToast

/** What comes of the home page's automatic extension of a certificate near its end (queryPendingCerts). */
class RenewCertHandler(private val fragment: FgHome) : (Int, String) -> Unit {
    override fun invoke(code: Int, msg: String) {
        // A failure is shown, then the certificate is synced from the platform (CertSyncAction).
        if (code != 200) {
            fragment.showFragmentToast(ErrorMessages.describe(code, msg)) { CertSyncAction(fragment)() }
        }
    }
}
