package app.cert

class SignInWithOuCallback(
    private val page: CertFragment,
    private val appId: String,
    private val commonPin: String
) : ((String, String) -> Unit) {
    /**
     * cn and ou feed both the certificate list query and the later CertApplyAction.
     */
    override fun invoke(cn: String, ou: String) {
        page.loadCertList(
            ou, appId,
            CertApplyAction(page, commonPin, cn, ou, appId)
        )
    }
}
