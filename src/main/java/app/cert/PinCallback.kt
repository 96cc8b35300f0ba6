package app.cert

import app.account.CertInfo2
import app.sign.changeCertPin

class PinCallback(val page: CertFragment, val downloadInfo: CertInfo2) : (String) -> Unit {
    override fun invoke(commonPin: String) {
        // The new PIN is passed on together with the fixed values false and "0".
        changeCertPin(page.requireContext(), false, "0", commonPin, downloadInfo)
    }
}
