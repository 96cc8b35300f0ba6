package app.cert

import app.sign.queryDownloadList

class DownloadCertAction(
    private val page: CertFragment,
    private val certId: String
) : (() -> Unit) {
    /**
     * Fetches the download list first. DownloadCertCallback then downloads using this certId.
     */
    override fun invoke() {
        // 获取下载证书
        queryDownloadList(
            page.requireContext(), "0",
            callback = DownloadCertCallback(page, certId)
        )
    }
}
