package app.cert

/**
 * Carries the appId picked for a certificate application into the final PIN-submit step.
 */
class CertIssueCallback(
    private val fragment: CertFragment,
    private val appId: String
) : (String, String) -> Unit {
    override fun invoke(cn: String, ou: String) {
        // ou and appId go to loadCertList, and ShowPinDialogAction keeps cn, ou and appId for later.
        fragment.loadCertList(ou, appId, ShowPinDialogAction(fragment, cn, ou, appId))
    }
}
