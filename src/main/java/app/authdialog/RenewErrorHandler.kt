/*
 * Reports a failed operation on one list row: it shows the described error, then re-syncs that
 * row's certificate and logs the result.
 */
package app.authdialog

import android.util.Log
import app.sign.AppLog
import app.sign.showFragmentToastWithDefaults
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import softkey2.SoftkeyApi

internal class RenewErrorHandler(private val adapter: CertListAdapter, private val position: Int)
    : (Int, String) -> Unit {

    override operator fun invoke(code: Int, msg: String)
    {
        adapter.fragment.showFragmentToastWithDefaults(ErrorMessages.describe(code, msg)) {

            // 调用自动同步
            adapter.swipeRefreshList.showRefreshing()

            // certList[position] is read when the toast block runs, so position must still index a
            // valid row then.
            SoftkeyApi("YOUR_APP_KEY", adapter.fragment.requireContext(), adapter.fragment.requireContext().packageName)
                .queryByTime(adapter.certList[position].containerUniqId) {
                    resultCode: Int, resultMsg: String ->
                    adapter.swipeRefreshList.hideRefreshing()
                    val logMsg = "延期失败 自动调用同步证书${resultCode}:${resultMsg}"
                    // The result goes to the Android log only when INFO is loggable for the
                    // adapter's tag. It always goes to AppLog on the IO dispatcher.
                    if (Log.isLoggable(adapter.loggerTag, Log.INFO))
                        Log.i(adapter.loggerTag, logMsg)

                    GlobalScope.launch(Dispatchers.IO) {
                        AppLog.w(logMsg)
                    }
                }
        }
    }
}
