package app.cert

class SignInWithOuCallback(
    private val page: CertFragment,
    private val appId: String,
    private val commonPin: String
) : ((String, String) -> Unit) {
    /**
     * cn and ou feed both the certificate list query and the later SignInAction.
     */
    override fun invoke(cn: String, ou: String) {
        page.loadCertList(
            ou, appId,
            SignInAction(page, commonPin, cn, ou, appId)
        )
    }
}
