package app.cert

class SignInAction(
    private val page: CertFragment,
    private val commonPin: String,
    private val commonName: String,
    private val orgUnit: String,
    private val appId: String
) : (() -> Unit) {
    /**
     * Runs after loadCertList and resets the PIN with the values captured at construction.
     */
    override fun invoke() {
        page.resetCertPin(commonPin, commonName, orgUnit, appId)
    }
}
