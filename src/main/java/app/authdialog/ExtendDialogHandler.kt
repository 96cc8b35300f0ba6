/*
 * Handles the result of extending a certificate. The progress dialog is dismissed first. Code 200
 * refreshes the list through its pull-down action. Any other code shows an error toast, then syncs
 * the row's certificate by querying with its container ID and logs the query's outcome.
 */
package app.authdialog

import android.app.Dialog
import android.util.Log
import app.sign.AppLog
import app.sign.showFragmentToastWithDefaults
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import softkey2.SoftkeyApi

class ExtendDialogHandler(
    private val dialog: Dialog,
    private val adapter: CertListAdapter,
    private val position: Int) : ((Int, String) -> Unit){

    override operator fun invoke(code: Int, msg: String)
    {
        if(dialog.isShowing)
            dialog.dismiss()
        if(code == 200) {
            adapter.swipeRefreshList.swipeDownTodo?.invoke()
        }
        else {
            // The sync runs in the toast's follow-up block, so it starts after the error is shown.
            // The refresh spinner stays visible until the query calls back, and the row is read by
            // position at that time, so position must still be a valid index.
            adapter.fragment.showFragmentToastWithDefaults(ErrorMessages.describe(code, msg)) {

                // 调用自动同步
                adapter.swipeRefreshList.showRefreshing()

                SoftkeyApi(
                    "YOUR_APP_KEY",
                    adapter.fragment.requireContext(),
                    adapter.fragment.requireContext().packageName
                )
                    .queryByTime(adapter.certList[position].containerUniqId) { resultCode: Int, resultMsg: String ->
                        adapter.swipeRefreshList.hideRefreshing()
                        val logMsg = "延期失败 自动调用同步证书${resultCode}:${resultMsg}"
                        if (Log.isLoggable(adapter.loggerTag, Log.INFO))
                            Log.i(adapter.loggerTag, logMsg)

                        GlobalScope.launch(Dispatchers.IO) {
                            AppLog.w(logMsg)
                        }
                    }
            }
        }
    }
}
