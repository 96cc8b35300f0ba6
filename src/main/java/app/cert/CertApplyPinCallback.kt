package app.cert

/**
 * cn, ou and appId are fixed at construction; only the PIN entered arrives at call
 * time.
 */
class CertApplyPinCallback(private val fragment: CertFragment, private val cn: String, private val ou: String, private val appId: String) : (String) -> Unit {
    override fun invoke(commonPin: String) {
        fragment.applyForCert(commonPin, cn, ou, appId)
    }
}
