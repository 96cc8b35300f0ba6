package app.cert

import app.account.CertInfo2
import app.sign.changeCertPin

class DownloadCertCallback(
    private val page: CertFragment,
    private val pin: String
) : ((CertInfo2) -> Unit) {
    /**
     * The PIN goes with the download info. The false and "0" arguments stay the same
     * on every call.
     */
    override fun invoke(downloadInfo: CertInfo2) {
        // 下载证书
        changeCertPin(
            page.requireContext(), false, "0", pin, downloadInfo
        )
    }
}
