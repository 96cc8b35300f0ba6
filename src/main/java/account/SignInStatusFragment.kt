/*
 * Shows whether the account is signed in on four client kinds, pc, web, appSdk and onlySdk, each
 * on its own switch and label. refreshStatus opens a loading dialog and sends one requestStatus
 * post per kind. Each callback bumps a shared counter and hands its reply to applyStatusResult.
 * The switch and label fields are lateinit and must be assigned before any reply arrives.
 * applyOfflineResult interprets the reply to a sign-out request for one client.
 */
package account

import android.view.View
import android.widget.Switch
import android.widget.TextView
import app.account.AccountSession
import app.account.ClientFlags
import app.account.ServerUrls
import app.sign.HttpClient
import app.sign.createLoadingDialog
import app.sign.putUserToken
import app.sign.showFragmentToast
import app.ui.BaseFragment
import app.ui.PageType
import org.json.JSONObject
import org.jetbrains.anko.AnkoContextImpl

class SignInStatusFragment : BaseFragment() {
    companion object {
        val initialState: Int = 0

        /**
         * The result is a status code and a body. A 200 body is parsed for the boolean isSignIn,
         * and a body that fails to parse leaves the error text on the label.
         */
        fun applyStatusResult(page: SignInStatusFragment, responseCount: Int, switch: Switch, label: TextView, result: Pair<Int, String>) {
            when (result.first) {
                200 -> {
                    try {
                        val isSignedIn = JSONObject(result.second).getBoolean("isSignIn")
                        switch.isChecked = isSignedIn
                        label.text = if (isSignedIn) "在线" else "已下线"
                    }catch (e: Exception) {
                        e.stackTrace
                        label.text = "数据跑丢了，刷新试试"
                    }
                }
                // The expiry toast shows once, for an 813 that is the last of the four responses.
                813 -> if (responseCount == page.statusRequestCount) {
                    page.showFragmentToast("登录已经过期，请重新登录", onDismiss = SessionClearTask(page))
                }
                else -> {
                    label.text = "数据跑丢了，刷新试试"
                }
            }
        }

        /**
         * A 200 here always turns the switch off. Unlike applyStatusResult, an 813 shows the
         * expiry toast every time, with no counter check.
         */
        fun applyOfflineResult(page: SignInStatusFragment, switch: Switch, label: TextView, result: Pair<Int, String>) {
            when (result.first) {
                200 -> {
                    try {
                        switch.isChecked = false
                        label.text = "已下线"
                    }catch (e: Exception) {
                        e.stackTrace
                        label.text = "数据跑丢了，刷新试试"
                    }
                }
                813 -> page.showFragmentToast("登录已经过期，请重新登录", onDismiss = SessionClearTask(page))
                else -> label.text = "数据跑丢了，刷新试试"
            }
        }
    }

    override fun createContentView(): View {
        rootView = SignInStatusPage().createView(AnkoContextImpl(requireContext(), this, false))
        // The top bar action reloads all four statuses as well.
        initTopbar { refreshStatus() }

        // 访问网络获取切换状态
        refreshStatus()
        return rootView
    }

    override fun getTopBarOptions(): PageType? = PageType.FG_CLIENT_SIGNIN_MANAGER

    /**
     * Must equal the number of requestStatus calls in refreshStatus, or the dialog would close too
     * early or never.
     */
    val statusRequestCount = 4
    lateinit var switchPc: Switch
    lateinit var switchWeb: Switch
    lateinit var switchAppSdk: Switch
    lateinit var switchOnlySdk: Switch
    lateinit var switchTextPc: TextView
    lateinit var switchTextWeb: TextView
    lateinit var switchTextAppSdk: TextView
    lateinit var switchTextOnlySdk: TextView
    /**
     * These delegate to the switchText fields, so reading or writing textPc reads or writes
     * switchTextPc.
     */
    var textPc: TextView by this::switchTextPc
    var textWeb: TextView by this::switchTextWeb
    var textAppSdk: TextView by this::switchTextAppSdk
    var textOnlySdk: TextView by this::switchTextOnlySdk

    fun refreshStatus() {
        // Each refresh creates a new dialog, and only that instance is dismissed by its four
        // callbacks.
        val progress = requireContext().createLoadingDialog(null)
        if(!progress.isShowing) {
            progress.show()
        }

        // One counter is shared by the four callbacks, so the dialog closes on the fourth reply in
        // whatever order they arrive.
        var i = 0
        requestStatus("pc") {
            i++
            if (i >= statusRequestCount && progress.isShowing) {
                progress.dismiss()
            }
            // i is this reply's place in arrival order. If pc replies 813 but arrives second, its
            // expiry toast is skipped because 2 is not 4.
            applyStatusResult(this, i, switchPc, switchTextPc, it)
        }

        requestStatus("web") {
            i++
            if (i >= statusRequestCount && progress.isShowing) {
                progress.dismiss()
            }
            applyStatusResult(this, i, switchWeb, switchTextWeb, it)
        }

        requestStatus("appSdk") {
            i++
            if (i >= statusRequestCount && progress.isShowing) {
                progress.dismiss()
            }
            applyStatusResult(this, i, switchAppSdk, switchTextAppSdk, it)
        }

        requestStatus("onlySdk") {
            i++
            if (i >= statusRequestCount && progress.isShowing) {
                progress.dismiss()
            }
            applyStatusResult(this, i, switchOnlySdk, switchTextOnlySdk, it)
        }
    }

    fun requestStatus(client: String, callback: (Pair<Int, String>) -> Unit) {
        // When the configured host or port is empty, the built-in ones are used. The path is
        // /user/checkSignin/<clientType>/<client> with nodeId as a query parameter, for example client =
        // "web".
        val url = "https://${if (ServerUrls.host.isNotEmpty()) ServerUrls.host else "203.0.113.10"}${if (ServerUrls.apiPort.isNotEmpty()) ":${ServerUrls.apiPort}" else ":48086"}/user/checkSignin/${ClientFlags.getClientType()}/$client?nodeId=${AccountSession.nodeId}"
        // The only body parameters are those putUserToken adds.
        val params = HashMap<String, String>()
        putUserToken(params)
        HttpClient.post(url, params, "获取${client}是否登录") {
            callback(it)
        }
    }
}
