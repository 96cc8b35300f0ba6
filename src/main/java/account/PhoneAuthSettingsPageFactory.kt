/*
 * Builds the phone-authorization settings page as a vertical list: a global-config row with a
 * loading placeholder, a toggle row for the account's phone-verification sign-in, and a notice.
 * The views that other code updates (sysConfShow, switchText, switch) are stored on the owning
 * PhoneAuthFragment, so this content must be created before those fields are read. Tapping the
 * toggle row asks for confirmation with an alert, then posts the inverted state to the server.
 * SwitchResultHandler receives that requested state together with the page.
 */
package account

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.account.AccountSession
import app.account.ClientFlags
import app.account.ServerUrls
import app.sign.HttpClient
import app.sign.createLoadingDialog
import app.sign.createSeparator
import app.sign.putUserToken
import app.sign.showAlert
import app.ui.CoordinatorBasePage
import app.ui2.ItemWithInfoLayout
import org.jetbrains.anko.design._CoordinatorLayout
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.switch
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class PhoneAuthSettingsPageFactory : CoordinatorBasePage<PhoneAuthFragment>() {
    override fun createContent(
        ui: AnkoContext<PhoneAuthFragment>,
        viewManager: _CoordinatorLayout
    ): View = viewManager.verticalLayout {
        ankoView(::ItemWithInfoLayout, 0) {
            setHead(R.drawable.bg_white, "系统全局配置", showHeadImage = false, showArrow = false) {
                it.textView {
                    text = "数据加载中..."
                    // Stored on the fragment so code outside this builder can replace the loading
                    // placeholder.
                    ui.owner.sysConfShow = this
                    textSize = 12f
                    textColorResource = R.color.color_c8cbcc
                }.lparams(wrapContent, wrapContent) { gravity = Gravity.CENTER_VERTICAL }
            }
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }
        createSeparator()
        ankoView(::ItemWithInfoLayout, 0) {
            setHead(R.drawable.bg_white, "手机授权开关", showHeadImage = false, showArrow = false) {
                // State comes from the first character of accountStatus: '1' means enabled and any
                // other character means disabled, so the string must be non-empty here.
                val isSwitchOpen = AccountSession.accountStatus[0] == '1'
                it.textView {
                    text = if(isSwitchOpen) "已开启" else "已关闭"
                    ui.owner.switchText = this
                    textSize = 12f
                    textColorResource = if(isSwitchOpen) R.color.colorPrimaryDark else R.color.color_c8cbcc
                }.lparams(wrapContent, wrapContent) { gravity = Gravity.CENTER_VERTICAL }
                it.switch {
                    isChecked = AccountSession.accountStatus[0] == '1'
                    ui.owner.switch = this
                    showText = false
                    // Taps on the switch go to the row, which asks the platform first.
                    isClickable = false
                }.lparams(wrapContent, wrapContent) {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }

            setOnAkaiClick {
                // The alert names the action opposite to the switch's current state; for example,
                // an unchecked switch makes it ask to enable.
                ui.ctx.showAlert("提示", "将要\"" + (if (!ui.owner.switch.isChecked) "开启" else "关闭") + "\"账号在电脑和网页端的登录手机验证功能，是否继续?") { qmuiDialog, index ->
                    qmuiDialog.dismiss()
                    // Only index 1 sends the request; any other index just closes the dialog.
                    if (index == 1) {
                        //开关开启逻辑，如果已打开，就发请求去关，已经关闭，就发请求去开
                        val switchStatus = !ui.owner.switch.isChecked
                        val loadingDialog = createLoadingDialog(ui.owner.requireContext())
                        // An empty ServerUrls.host or apiPort falls back to a built-in host or
                        // port. The last path segment is "1" to enable and "0" to disable.
                        val url = "https://${if (ServerUrls.host.length > 0) ServerUrls.host else "203.0.113.10"}${if (ServerUrls.apiPort.length > 0) ":${ServerUrls.apiPort}" else ":48086"}/user/updateIsNeedPhoneAuthorSignin/${ClientFlags.getClientType()}/${if (switchStatus) "1" else "0"}?nodeId=${AccountSession.nodeId}"
                        // The form body holds only the user token added by putUserToken, and the
                        // loading dialog is passed to HttpClient.post.
                        HttpClient.post(url, HashMap<String, String>().apply{putUserToken(this)}, "修改手机授权", loadingDialog, callback = SwitchResultHandler(switchStatus, ui.owner))
                    }
                }
            }
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }
        createSeparator()
        // Notice that a global phone-verification setting overrides this personal toggle.
        textView {
            text = "温馨提醒：如果软盾系统全局配置开启“使用手机验证登录”功能，则个人设置不生效"
            textColorResource = R.color.colorAccent
            textSize = 12f
            padding = dip(16)
        }.lparams(matchParent, wrapContent) { gravity = Gravity.CENTER_HORIZONTAL }
    }
}
