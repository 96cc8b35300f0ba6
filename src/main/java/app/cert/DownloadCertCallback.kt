package app.cert

import app.account.DownloadCertInfo
import app.sign.changeCertPin

class DownloadCertCallback(
    private val page: CertFragment,
    private val pin: String
) : ((DownloadCertInfo) -> Unit) {
    /**
     * The PIN goes with the download info. The false and "0" arguments stay the same
     * on every call.
     */
    override fun invoke(downloadInfo: DownloadCertInfo) {
        // 下载证书
        changeCertPin(
            page.requireContext(), false, "0", pin, downloadInfo
        )
    }
}
