package app.cert

import app.sign.queryDownloadList

class DownloadCertAction(
    private val page: CertFragment,
    private val pin: String
) : (() -> Unit) {
    /**
     * Fetches the download list first. DownloadCertCallback then downloads under this PIN.
     */
    override fun invoke() {
        // 获取下载证书
        queryDownloadList(
            page.requireContext(), "0",
            callback = DownloadCertCallback(page, pin)
        )
    }
}
