/*
 * Handles taps on the certificate menu by position: 0 opens the certificate list and 2 starts
 * certificate issuing, both only after requireLoginWithDefaults returns true, while 1 opens the
 * about page with no login check. Each tap is first logged to logcat when INFO is loggable, and
 * written through LogUtils on a Default-dispatcher coroutine. For issuing, accountStatus decides
 * the path: a length other than 4 clears and saves the login, a '0' fourth character asks for the
 * common PIN through ConfirmDialogListener, and otherwise tryAcquireFlag chooses between a
 * download-list query and a bound-project query.
 */
package app.cert

import android.util.Log
import android.view.View
import account.AboutUsFragment
import app.account.AccountSession
import app.account.clearLoginInfo
import app.account.saveLoginCache
import app.cert.list.CertListFragment
import ui.LogUtils
import app.sign.queryDownloadListWithDefaults
import app.sign.requireLoginWithDefaults
import app.sign.showFragmentAlert
import app.sign.showFragmentToastWithDefaults
import app.sign.tryAcquireFlag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 菜单点击监听器
 */
class MenuClickListener(private val fragment: CertFragment) : (View, Int) -> Unit {

    override fun invoke(itemView: View, position: Int) {
        // Any position other than 0, 1 or 2 does nothing.
        when (position) {
            0 -> {
                val loggerTag = fragment.loggerTag
                if (Log.isLoggable(loggerTag, Log.INFO)) {
                    Log.i(loggerTag, "点击 证书列表")
                }
                // GlobalScope runs the log write off the click thread and independent of the
                // fragment's lifecycle.
                GlobalScope.launch(Dispatchers.Default) { LogUtils.writeLog("点击 证书列表") }
                if (fragment.requireLoginWithDefaults()) {
                    fragment.navigateTo(CertListFragment())
                }
            }

            1 -> {
                val loggerTag = fragment.loggerTag
                if (Log.isLoggable(loggerTag, Log.INFO)) {
                    Log.i(loggerTag, "点击 关于我们")
                }
                GlobalScope.launch(Dispatchers.Default) { LogUtils.writeLog("点击 关于我们") }
                fragment.navigateTo(AboutUsFragment())
            }

            2 -> {
                val loggerTag = fragment.loggerTag
                if (Log.isLoggable(loggerTag, Log.INFO)) {
                    Log.i(loggerTag, "点击 证书申请")
                }
                GlobalScope.launch(Dispatchers.Default) { LogUtils.writeLog("点击 证书申请") }
                if (fragment.requireLoginWithDefaults()) {
                    if (AccountSession.accountStatus.length != 4) {
                        clearLoginInfo()
                        saveLoginCache(fragment.requireContext())
                        fragment.showFragmentToastWithDefaults("登录已经过期，请重新登录")
                    } else if (AccountSession.accountStatus[3] == '0') {
                        fragment.showFragmentAlert(
                            title = "提示",
                            msg = "尚未设置帐号通用证书PIN码，请先设置帐号通用证书PIN码",
                            btnLeft = "取消",
                            btnRight = "设置通用证书PIN码",
                            btnAction = ConfirmDialogListener(fragment)
                        )
                    } else if (tryAcquireFlag()) {
                        // The download-list query is sent with appId "0", and DownloadInfoCallback
                        // receives its result.
                        fragment.requireContext().queryDownloadListWithDefaults(
                            appId = "0",
                            callback = DownloadInfoCallback(fragment)
                        )
                    } else {
                        // This leads to CertIssueAppIdCallback, then CertIssueCallback.
                        fragment.queryBoundProjects(CertIssueAppIdCallback(fragment))
                    }
                }
            }
        }
    }
}
