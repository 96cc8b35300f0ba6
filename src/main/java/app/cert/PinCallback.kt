/*
 * Takes the entered PIN and passes it to changeCertPin with downloadInfo, always using false and
 * "0" as the other arguments.
 */
package app.cert

import app.account.DownloadCertInfo
import app.sign.changeCertPin

class PinCallback(val page: CertFragment, val downloadInfo: DownloadCertInfo) : (String) -> Unit {
    override fun invoke(commonPin: String) {
        changeCertPin(page.requireContext(), false, "0", commonPin, downloadInfo)
    }
}
