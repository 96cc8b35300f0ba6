/*
 * Shows the phone-authorization settings page built by PhoneAuthSettingsPageFactory. The lateinit
 * switch and text fields must be assigned while that view is built, before loadPhoneAuthConfig
 * runs at creation and again on each top-bar refresh. That call fetches the system-wide setting
 * into sysConfShow and queries account info, which AuthSwitchRefresher receives.
 */
package account

import android.view.View
import android.widget.Switch
import android.widget.TextView
import app.account.AccountSession
import app.account.ServerUrls
import app.sign.HttpClient
import app.sign.createLoadingDialog
import app.sign.queryAccountInfo
import app.sign.showFragmentToast
import app.ui.BaseFragment
import app.ui.PageType
import org.jetbrains.anko.AnkoContext
import org.json.JSONObject

class PhoneAuthFragment : BaseFragment() {
    override fun getTopBarOptions(): PageType = PageType.FG_PHONE_AUTHOR
    lateinit var switch: Switch
    lateinit var switchText: TextView

    lateinit var sysConfShow: TextView

    fun loadPhoneAuthConfig() {
        val loadingDialog = createLoadingDialog(
            this@PhoneAuthFragment.requireContext()
        )

        HttpClient.post(
           "https://${if(ServerUrls.host.isNotEmpty()) ServerUrls.host else "203.0.113.11"}${if(ServerUrls.apiPort.isNotEmpty()) ":${ServerUrls.apiPort}" else ":48086"}${"/prj/isSysConfigPhoneAuthor?nodeId="}${AccountSession.nodeId}",
            mapOf("isenc" to "0"),
            "系统手机授权配置",
            dialog = loadingDialog
        ) {
            // Only status 200 is parsed. A missing or non-boolean isNeed throws into the catch,
            // which shows the error and a retry hint, the same hint any other status gets.
            if(it.first == 200){
                try{
                    val jsonObj = JSONObject(it.second)
                    val isAllow = jsonObj.getBoolean("isNeed")
                    sysConfShow.text = if(isAllow) "已开启" else "已关闭"
                }catch(e: Exception){
                    e.stackTrace
                    showFragmentToast(e.toString(), 3)
                    sysConfShow.text = "数据跑丢了，刷新试试"
                }
            }else{
                showFragmentToast(it.second, 3)
                sysConfShow.text = "数据跑丢了，刷新试试"
            }
        }
        // Starts right after the post is sent, not after its response, so both requests run at the
        // same time.
        requireContext().queryAccountInfo(null, AuthSwitchRefresher(this@PhoneAuthFragment))
    }

    override fun createView(): View {
        rootView = PhoneAuthSettingsPageFactory().createView(AnkoContext.create(requireContext(), this))

        initTopbar { loadPhoneAuthConfig() }
        loadPhoneAuthConfig()
        return rootView
    }

}
