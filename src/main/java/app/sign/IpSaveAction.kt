package app.sign

import app.account.AccountSession
import app.account.ServerUrls
import app.account.clearLoginInfo
import com.qmuiteam.qmui.widget.dialog.QMUIDialog as AppDialog
import app.account.saveLoginCache
import app.sign.QrCodeActionHandler as DecryptPage
import org.jetbrains.anko.info

// The objects themselves (the callers name them X.instance).
private val ServerUrls.instance get() = this
private val AccountSession.instance get() = this

class IpSaveAction(
    private val items: List<String>,
    private val address: String,
    private val fragment: DecryptPage,
) : Function2<AppDialog, Int, Unit> {
    override fun invoke(dialog: AppDialog, which: Int) {
        dialog.dismiss()
        if (which == 1) {
            ServerUrls.instance.info("ip设置的值" + items[0])
            TextLogUtil.info("ip设置的值" + items[0])
            ServerUrls.instance.host = items[0]
            AccountSession.instance.host = items[0]
            ServerUrls.instance.apiPort = items[2]
            AccountSession.instance.apiPort = items[2]
            ServerUrls.instance.certPort = items[3]
            AccountSession.instance.certPort = items[3]
            ServerUrls.instance.webPort = items[1]
            AccountSession.instance.webPort = items[1]
            ServerUrls.instance.reservePort = items[3]
            AccountSession.instance.soPort = items[3]
            AccountSession.instance.companyName = address
            clearLoginInfo()
            saveLoginCache(fragment.fragment.requireContext())
            showFragmentAlert(fragment.fragment,
                null,
                "项目地址切换成功，请重新登录帐号",
                "",
                "登录",
                null,
                null,
                NavigateAfterDismissAction(fragment))
        }
    }
}
