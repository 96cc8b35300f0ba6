/*
 * Button callback for a dialog that, on button index 1, switches the app to a new server. It
 * copies host and ports from items into ServerUrls and AccountSession, records address as the
 * company name, drops the login, saves the cache and asks the user to log in again.
 */
package app.sign

import app.account.AccountSession
import app.account.ServerUrls
import app.account.clearLoginInfo
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import app.account.saveLoginCache
import org.jetbrains.anko.info

class IpSaveAction(
    private val items: List<String>,
    private val address: String,
    private val owner: QrCodeActionHandler,
) : Function2<QMUIDialog, Int, Unit> {
    override fun invoke(dialog: QMUIDialog, which: Int) {
        dialog.dismiss()
        if (which == 1) {
            ServerUrls.info("ip设置的值" + items[0])
            TextLogUtil.info("ip设置的值" + items[0])
            // items must hold at least four entries: 0 host, 1 web port, 2 API port, and 3 used
            // for the cert, reserve and so ports.
            ServerUrls.host = items[0]
            AccountSession.host = items[0]
            ServerUrls.apiPort = items[2]
            AccountSession.apiPort = items[2]
            ServerUrls.certPort = items[3]
            AccountSession.certPort = items[3]
            ServerUrls.webPort = items[1]
            AccountSession.webPort = items[1]
            ServerUrls.reservePort = items[3]
            AccountSession.soPort = items[3]
            AccountSession.companyName = address
            // Login is cleared before saving, so the stored cache carries the new address without
            // the old session.
            clearLoginInfo()
            saveLoginCache(owner.fragment.requireContext())
            showFragmentAlert(owner.fragment,
                null,
                "项目地址切换成功，请重新登录帐号",
                "",
                "登录",
                null,
                null,
                NavigateAfterDismissAction(owner))
        }
    }
}
