/*
 * Runs the login page: it builds its view, checks the form, posts the credentials and reacts to
 * the status code. A 200 reply is parsed into AccountSession and saved. checkAppInfo then decides
 * the next step: with a token already present in SDK mode the page closes at once. Otherwise up to
 * five websocket attempts run behind a loading dialog, and success either closes the page or, in
 * SDK mode with no token, shows a six-digit check code that is also sent over the websocket.
 * checkCodeDialog is shared with onDestroyView, which dismisses it.
 */
package app.account2

import android.app.Dialog
import android.os.Build
import android.util.Log
import android.view.View
import app.account.AccountSession
import app.account.ClientFlags
import app.account.ServerUrls
import app.account.clearLoginInfo
import app.account.saveLoginCache
import app.sign.ButtonActionListener
import app.sign.CryptoUtils
import app.sign.DismissListener
import app.sign.HexUtil
import app.sign.HttpClient
import app.sign.QrCodeActionHandler
import app.sign.ShowListener
import app.sign.WriteLogTask
import app.sign.addSignParams
import app.sign.checkAppInfo
import app.sign.createLoadingDialog
import app.sign.encodeBase64Utf8
import app.sign.showFragmentToast
import app.ui.BaseFragment
import app.ui.PageType
import views.QmuiLoadingButton
import app.ui2.AkaiLoginRegisterInputLayout
import views.LoginRegisterInputLayoutV1
import app.websocket.WebsocketClient
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoContextImpl
import org.json.JSONObject

class LoginFragment : BaseFragment() {

    override fun createContentView(): View? {
        val viewConfig = AnkoContextImpl(requireContext(), this, false)
        rootView = LoginFragmentUi().createView(viewConfig)
        // The selector gets its listener here, right after the view it lives in is created.
        selectAccountSource.setSelectorClientListener(NodeInfoFetcher(this))
        return rootView
    }

    /**
     * Empty until set elsewhere; on a successful login both node fields are copied into
     * AccountSession unchanged.
     */
    var pendingNodeId: String = ""
    var pendingNodeName: String = ""
    lateinit var selectAccountSource: LoginRegisterInputLayoutV1
    lateinit var inputUserName: AkaiLoginRegisterInputLayout
    lateinit var inputPwd: AkaiLoginRegisterInputLayout
    lateinit var commitBtn: QmuiLoadingButton

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismissing the check-code dialog here keeps it from staying on screen after the page's
        // view is gone.
        if ((checkCodeDialog != null) && (checkCodeDialog?.isShowing == true)) {
            checkCodeDialog?.dismiss()
        }
    }

    override fun getTopBarOptions(): PageType? {
        return PageType.FG_LOGIN
    }

    private var checkCodeDialog: Dialog? = null

    // 发起登录请求
    fun requestLogin(randomCipher: String, sharedKey: ByteArray, encType: Int, decType: Int) {
        // The flag is set before validation, so it is on even when an invalid form stops the
        // request.
        ClientFlags.enabled = true
        if (validate()) {
            val bodyMap = HashMap<String, String>()
            addSignParams(bodyMap, requireContext())
            bodyMap["UserName"] = (inputUserName.text)
            bodyMap["UserPwdHash"] = encodeBase64Utf8(inputPwd.text)
            bodyMap["DeviceDigest"] = Build.BRAND.toString() + "_" + AccountSession.deviceMark
            // For example "<client type>_<brand>_<build id>".
            bodyMap["DeviceName"] = "${ClientFlags.getClientType()}_" + Build.BRAND.toString() + "_" + Build.ID
            // The field name is sent as spelled here; an empty value is what the fallback path in
            // LoginChallengeCallback produces.
            bodyMap["RandomCiper"] = randomCipher
            commitBtn.setMode(1)
            // The hex constant is turned into bytes and passed with sharedKey and both modes
            // straight to postBytes.
            HttpClient.postBytes(
                ServerUrls.signInUrl, bodyMap, "登录",
                HexUtil.fromHexString("045ffed3ffa0d2e7a2340ce30dd910036cbf652201259ceea2352daab7c1d49fa48307a05a651c6235b1eaaf97f5d071f448ea368f91846016f94baeca5aa074c2"),
                sharedKey, encType, decType
            ) { (code, info) ->
                commitBtn.setMode(0)
                // 200 clears the old login data and saves before parsing; 801 is reported as a
                // wrong name or password; any other code is logged and its text shown as a toast.
                when (code) {
                    200 -> {
                        clearLoginInfo()
                        saveLoginCache(requireContext())
                        handleLoginResponse(info)
                    }

                    801 -> {
                        showFragmentToast("账户名或者密码错误", 3)
                    }

                    else -> {
                        val tag = loggerTag
                        if (Log.isLoggable(tag, Log.INFO)) {
                            Log.i(tag, "$info")
                        }
                        WriteLogTask("$info")
                        showFragmentToast(info, 3)
                    }
                }
            }
        }
    }

    /**
     * A reply that is not valid JSON, or that AccountSession.updateFromJson rejects, ends in the
     * catch below with a parse error toast.
     */
    private fun handleLoginResponse(info: String) {
        try {
            val jsonObject = JSONObject(info)
            AccountSession.updateFromJson(jsonObject)
            AccountSession.userNameHistory.add(inputUserName.text)
            AccountSession.nodeId = pendingNodeId
            AccountSession.nodeName = pendingNodeName
            AccountSession.loginPassword = inputPwd.text
            // The cache is saved once here and again inside the checkAppInfo callback after
            // isNewVersionAccount is set.
            saveLoginCache(requireContext())
            checkAppInfo(requireContext()) { isAutomatic ->
                AccountSession.isNewVersionAccount = if (isAutomatic) "true" else "false"
                saveLoginCache(requireContext())
                if (ClientFlags.isAppSdk) {
                    // A token already held means no websocket step is needed and the page closes
                    // straight away.
                    if (AccountSession.token.isEmpty()) {
                        GlobalScope.launch(Dispatchers.Main) {
                            val loadingDialog = createLoadingDialog(requireActivity())
                            loadingDialog.show()
                            val result = async(Dispatchers.IO) {
                                // Counts attempts: success breaks out and yields true, while the
                                // fifth failure returns false, so connectAndWait runs at most five
                                // times. E.g. success on the third call yields true after three
                                // calls.
                                var i = 0
                                while (true) {
                                    i++
                                    val tag = loggerTag
                                    // websocket登录
                                    if (Log.isLoggable(tag, Log.INFO)) {
                                        Log.i(tag, "websocket登录重连次数 $i")
                                    }
                                    val result = WebsocketClient.connectAndWait()
                                    if (result) {
                                        break
                                    }
                                    if (i >= 5) {
                                        return@async false
                                    }
                                }
                                return@async true
                            }.await()
                            loadingDialog.dismiss()
                            // This is checked after the dialog is dismissed and before any
                            // requireContext call, which would throw once the fragment is
                            // detached.
                            if (pageLeft(result, loadingDialog)) return@launch
                            if (result) {
                                // The token is read again because the websocket step may have
                                // filled it in.
                                if (AccountSession.token.isNotEmpty()) {
                                    onLoginSuccess()
                                } else {
                                    // 令牌为空：显示登录校验码，并通过websocket发给手机客户端确认
                                    val code = CryptoUtils.randomString(6, isNumber = true)
                                    val msg = "登录校验码：$code"
                                    val onConfirm: (QMUIDialog, Int) -> Unit = { qmuiDialog, _ -> qmuiDialog.dismiss() }
                                    val builder = QMUIDialog.MessageDialogBuilder(requireContext())
                                    builder.setTitle("请打开个人手机客户端‘确认’")
                                    builder.setMessage(msg)
                                    builder.addAction("确定", ButtonActionListener(onConfirm, 1))
                                    val dialog = builder.create()
                                    dialog.setOnShowListener(ShowListener(null, 0))
                                    dialog.setOnDismissListener(DismissListener(null, 0))
                                    // Kept in the field so onDestroyView can dismiss it.
                                    this@LoginFragment.checkCodeDialog = dialog
                                    this@LoginFragment.checkCodeDialog?.show()
                                    val handler = QrCodeActionHandler(this@LoginFragment)
                                    // The handler carries action code "3" and the shown code into
                                    // buildSignPayload before the message is sent.
                                    handler.actionCode = "3"
                                    handler.random = code
                                    val message = handler.buildSignPayload()
                                    WebsocketClient.sendMessage(message, handler.fg!!.requireContext())
                                }
                            } else {
                                // After five failed links the login data is cleared and the empty
                                // state saved, so no half-finished login stays cached.
                                clearLoginInfo()
                                saveLoginCache(requireContext())
                                showFragmentToast("服务器连接失败，请检查网络！")
                            }
                        }
                    } else {
                        onLoginSuccess()                        // 直接登录
                    }
                } else {
                    // Outside SDK mode the websocket link is always tried, whether or not a token
                    // exists, and success closes the page.
                    GlobalScope.launch(Dispatchers.Main) {
                        val loadingDialog = createLoadingDialog(requireActivity())
                        loadingDialog.show()
                        val result = async(Dispatchers.IO) {
                            var i = 0
                            while (true) {
                                i++
                                val tag = loggerTag
                                // websocket登录
                                if (Log.isLoggable(tag, Log.INFO)) {
                                    Log.i(tag, "websocket登录重连次数 $i")
                                }
                                // This branch also writes each attempt to the log task, which the
                                // SDK branch does not.
                                WriteLogTask("websocket登录重连次数 $i")
                                val result = WebsocketClient.connectAndWait()
                                if (result) {
                                    break
                                }
                                if (i >= 5) {
                                    return@async false
                                }
                            }
                            return@async true
                        }.await()
                        loadingDialog.dismiss()
                        if (pageLeft(result, loadingDialog)) return@launch
                        if (result) {
                            onLoginSuccess()                        // 直接登录
                        } else {
                            clearLoginInfo()
                            saveLoginCache(requireContext())
                            showFragmentToast("服务器连接失败，请检查设备网络！")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Only exceptions thrown while this method runs land here.
            val tag = loggerTag
            if (Log.isLoggable(tag, Log.WARN)) {
                Log.w(tag, "${e.message}")
            }
            showFragmentToast("登录失败，解析结果出错", 3)
            WriteLogTask(e.message)
        }
    }

    // 表单验证
    private fun validate(): Boolean {
        // The && stops early, so the password is not checked when the user name fails.
        val inputsValid = inputUserName.validate() && inputPwd.validate()
        if (inputsValid) {                               // 1. 如果信息验证合格
            // Focus is cleared before the account source's own text is checked.
            selectAccountSource.updateFocusState(false)
            return selectAccountSource.isValid(selectAccountSource.text)
        }
        return false
    }

    /** The user is logged in: back to the page that opened the login. */
    private fun onLoginSuccess() = popBackStack()

    /**
     * True when the login page was left while the link was tried: nothing is left for the page to do, but a failed
     * link still clears the login cache (through the [dialog]'s context).
     */
    private fun pageLeft(linked: Boolean, dialog: Dialog): Boolean {
        // While the fragment is attached the caller continues normally.
        if (isAdded) return false
        if (!linked) {
            clearLoginInfo()
            // The dialog's context is used because requireContext would throw on a detached
            // fragment.
            saveLoginCache(dialog.context)
        }
        return true
    }
}
