package app.cert

/**
 * Opens the PIN dialog whose result goes to PinCallback2 and then resetCertPin.
 */
class ShowPinDialogAction(private val presenter: CertFragment, private val serverHost: String, private val serverPort: String, private val appId: String) : () -> Unit {
    override fun invoke() {
        presenter.showPinInputDialog(PinCallback2(presenter, serverHost, serverPort, appId))
    }
}
