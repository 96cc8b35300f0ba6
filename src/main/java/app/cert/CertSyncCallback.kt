/*
 * Finishes the login certificate sync. A 200 code makes the synced CertInfo the session account
 * and saves the login cache. Any other code only logs the code and message.
 */
package app.cert

import android.util.Log
import app.authdialog.ResultText
import app.account.AccountSession
import app.account.CertInfo
import app.account.saveLoginCache

class CertSyncCallback(
    private val page: FgHome,
    private val certInfo: CertInfo
) : ((Int, String) -> Unit) {
    override fun invoke(code: Int, msg: String) {
        if (code == 200) {
            val loggerTag = page.loggerTag
            // Both branches write to the log only when the tag is loggable at INFO.
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "登录自动同步证书成功")
            }
            AccountSession.accountInfo = certInfo
            page.requireContext().saveLoginCache()
        } else {
            val loggerTag = page.loggerTag
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(
                    loggerTag, ResultText.format("同步证书失败", code, msg)
                )
            }
        }
    }
}
