package app.cert

import app.account.DownloadCertInfo

/**
 * Asks for the PIN before acting on the downloaded cert info, which is carried forward unchanged
 * in PinCallback.
 */
class DownloadInfoCallback(private val fragment: CertFragment) : (DownloadCertInfo) -> Unit {
    override fun invoke(downloadInfo: DownloadCertInfo) {
        fragment.showPinInputDialog(PinCallback(fragment, downloadInfo))
    }
}
