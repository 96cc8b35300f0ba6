package app.cert

import app.account.DownloadCertInfo

/**
 * Asks for the PIN before acting on the downloaded cert info, which is carried forward unchanged
 * in RationaleAction.
 */
class DownloadInfoCallback(private val presenter: DownloadPresenter) : (DownloadCertInfo) -> Unit {
    override fun invoke(downloadInfo: DownloadCertInfo) {
        presenter.showPinInputDialog(RationaleAction(presenter, downloadInfo))
    }
}
