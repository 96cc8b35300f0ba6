/*
 * Shows the system-wide setting for whether one account may be logged in on several clients of the
 * same type at once, and reloads it on request. createView builds the layout through
 * MultiClientSigninViewFactory, which assigns switch, switchText and sysConfShow on this fragment.
 * requestSwitchConfig depends on those views, so it must not run before the layout is built. It
 * first queries account info to set the switch and label from accountFlags, then posts to the
 * global configuration endpoint and hands the response to MultiLoginConfigCallback.
 */
package account

import org.jetbrains.anko.textColorResource
import android.view.View
import android.widget.Switch
import android.widget.TextView
import app.account.AccountSession
import app.account.ServerUrls
import app.sign.HttpClient
import app.sign.createLoadingDialog
import app.sign.queryAccountInfo
import app.ui.BaseFragment
import app.ui.PageType
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.AnkoContextImpl

class MultiClientSigninFragment : BaseFragment() {
    lateinit var switch: Switch
    lateinit var switchText: TextView

    lateinit var sysConfShow: TextView
    /**
     * Alias for sysConfShow, so reading it before the layout is built fails like any unset
     * lateinit property.
     */
    val loadingText: TextView get() = sysConfShow

    fun requestSwitchConfig() {
        requireContext().queryAccountInfo {
            // Only a leading '1' in accountFlags means allowed. An empty string or any other first
            // character shows the switch off.
            switch.isChecked =
                AccountSession.accountFlags.isNotEmpty() && AccountSession.accountFlags[0] == '1'
            switchText.text = if (switch.isChecked) "允许" else "禁止"
            switchText.textColorResource = if (switch.isChecked) {
                R.color.colorPrimaryDark
            } else {
                R.color.color_c8cbcc
            }
        }

        val loading = createLoadingDialog(requireContext())
        // An empty ServerUrls host or port falls back to the built-in value, so with an empty host
        // and port "8443" the URL starts with the built-in host followed by ":8443/prj/...".
        val url = "https://" +
            (if (ServerUrls.host.isNotEmpty()) ServerUrls.host else "203.0.113.10") +
            (if (ServerUrls.apiPort.isNotEmpty()) ":" + ServerUrls.apiPort else ":48086") +
            "/prj/isAllowSamePlatformLoginAtSameTimeAtGlobal?nodeId=" + AccountSession.nodeId
        val callback = MultiLoginConfigCallback(this)

        // The only form field is isenc set to "0", and the response goes to
        // MultiLoginConfigCallback built with this fragment.
        HttpClient.post(
            url,
            mapOf("isenc" to "0"),
            "系统多端登录配置",
            loading,
            callback = callback
        )
    }


    override fun createView(): View {
        rootView = MultiClientSigninViewFactory().createView(
            AnkoContextImpl(requireContext(), this, false)
        )
        // The same reload is passed to initTopbar as its callback, so the top bar can trigger a
        // refresh.
        initTopbar {
            requestSwitchConfig()
        }
        // The direct call loads the data when the view is first created, without waiting for the
        // top bar callback.
        requestSwitchConfig()
        return rootView
    }

    override fun getTopBarOptions(): PageType? {
        return PageType.FG_MULTIPLE_CLIENT_SIGNIN_MANAGER
    }

}
