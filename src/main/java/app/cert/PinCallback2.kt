package app.cert

/**
 * Server host, port and appId are fixed at construction; only the PIN entered arrives at call
 * time.
 */
class PinCallback2(private val presenter: CertFragment, private val serverHost: String, private val serverPort: String, private val appId: String) : (String) -> Unit {
    override fun invoke(commonPin: String) {
        presenter.resetCertPin(commonPin, serverHost, serverPort, appId)
    }
}
