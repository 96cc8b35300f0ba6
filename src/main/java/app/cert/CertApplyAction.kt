package app.cert

class CertApplyAction(
    private val page: CertFragment,
    private val commonPin: String,
    private val commonName: String,
    private val orgUnit: String,
    private val appId: String
) : (() -> Unit) {
    /**
     * Runs after loadCertList and applies for the certificate with the values captured at construction.
     */
    override fun invoke() {
        page.applyForCert(commonPin, commonName, orgUnit, appId)
    }
}
