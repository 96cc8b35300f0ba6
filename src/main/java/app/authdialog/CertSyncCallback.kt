/*
 * Handles the result code and message of an automatic certificate sync. On 200 it logs success,
 * makes the first certificate the session's account info and runs FragmentContextTask on the
 * pager's fragment. Any other code logs the failure and shows a toast. In both branches the
 * callback then gets the same certList.
 */
package app.authdialog

import android.util.Log
import app.account.AccountSession
import app.account.CertInfo
import app.sign.LogCoroutine
import app.sign.showFragmentToastWithDefaults
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CertSyncCallback(
        private val pager: TabPagerAdapter,
        private val certList: ArrayList<CertInfo>,
        private val callback: (ArrayList<CertInfo>) -> Unit) : (Int, String) -> Unit {
    override fun invoke(resCode: Int, msg: String) {

        when (resCode) {
            200 -> {
                val tag = pager.loggerTag
                if (Log.isLoggable(tag, Log.INFO)) {
                    Log.i(tag, "证书列表自动同步证书成功")
                }
                GlobalScope.launch(Dispatchers.IO, block = LogCoroutine("证书列表自动同步证书成功"))
                // With an empty list this throws IndexOutOfBoundsException, and the callback at
                // the end never runs.
                AccountSession.accountInfo = certList[0]
                FragmentContextTask.execute(pager.fragment, "fg.requireContext()")
            }
            else -> {
                val tag = pager.loggerTag
                if (Log.isLoggable(tag, Log.INFO)) {
                    Log.i(tag, ResultText.format("证书列表自动同步证书失败", resCode, msg))
                }
                val logText = ResultText.format("证书列表自动同步证书失败", resCode, msg)
                GlobalScope.launch(Dispatchers.IO, block = LogCoroutine(logText))
                pager.fragment.showFragmentToastWithDefaults(ResultText.format("同步证书失败", resCode, msg))
            }
        }

        callback(certList)
    }

}
