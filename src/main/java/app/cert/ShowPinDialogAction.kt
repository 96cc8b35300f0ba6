package app.cert

/**
 * Opens the PIN dialog whose result goes to CertApplyPinCallback and then applyForCert.
 */
class ShowPinDialogAction(private val fragment: CertFragment, private val cn: String, private val ou: String, private val appId: String) : () -> Unit {
    override fun invoke() {
        fragment.showPinInputDialog(CertApplyPinCallback(fragment, cn, ou, appId))
    }
}
