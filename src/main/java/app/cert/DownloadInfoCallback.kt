package app.cert

import app.account.CertInfo2

/**
 * Asks for the PIN before acting on the downloaded cert info, which is carried forward unchanged
 * in PinCallback.
 */
class DownloadInfoCallback(private val fragment: CertFragment) : (CertInfo2) -> Unit {
    override fun invoke(downloadInfo: CertInfo2) {
        fragment.showPinInputDialog(PinCallback(fragment, downloadInfo))
    }
}
