/*
 * Fills download info with the application and container IDs of the certificate at one list row,
 * then starts a PIN change for that row.
 */
package app.authdialog

import app.account.DownloadCertInfo
import app.sign.changeCertPin

internal class DownloadCertCallback(
    private val adapter: CertListAdapter,
    private val position: Int,
    private val pin: String
) : (DownloadCertInfo) -> Unit {

    override operator fun invoke(info: DownloadCertInfo) {

        info.appId = adapter.certList[position].applicationId
        info.privKeyId = adapter.certList[position].containerId

        // A nonzero isIndependentPin is passed as true. Failures go to RenewErrorHandler for the
        // same row, and success runs the list's pull-down refresh.
        adapter.fragment.requireContext().changeCertPin(
            adapter.certList[position].isIndependentPin != 0,
            adapter.certList[position].containerUniqId.toString(),
            pin, info,
            RenewErrorHandler(adapter, position)
        ) {
            adapter.swipeRefreshList.swipeDownTodo?.invoke()
        }
    }
}
