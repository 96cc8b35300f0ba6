package app.cert

import app.sign.createLoadingDialog
import app.sign.queryAccountInfo

class PinInputCallback(private val page: CertFragment) : ((String) -> Unit) {
    override fun invoke(commonPin: String) {
        // The loading dialog is passed on, and the entered PIN goes on to the download.
        val dialog = createLoadingDialog(page.requireContext())
        queryAccountInfo(page.requireContext(), dialog, DownloadCertAction(page, commonPin))
    }
}
