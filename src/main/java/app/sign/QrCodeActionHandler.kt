/*
 * Parses the JSON text of a scanned QR code into mutable fields and runs the action that its
 * action_code selects on the given fragment. The init block fills the fields once.
 * handleActionCode then branches on actionCode: a branch may send a login payload over
 * WebsocketClient, ask for a certificate PIN and run a SoftkeyApi sign, decrypt or certificate
 * query, or post results with HttpClient. The fields are shared state, because helper callbacks
 * such as SignResultHandler, Sm2DecryptCallback and PinDialogClickListener receive this handler.
 * verifyWithScanner and cancelLogin overwrite actionCode before they build a payload. Every action
 * branch except 40 and 41 dereferences fg with !!, so a handler built without a fragment can only
 * parse.
 */
package app.sign

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import app.account.AccountSession
import app.account.ClientFlags
import app.ui.BaseFragment
import app.websocket.WebsocketClient
import com.briralia.sclandroidclient.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import softkey2.SoftkeyApi
import ui.LogUtils
import org.jetbrains.anko.AnkoLogger
import ui.loggerTagOf

/**
 * 二维码操作处理器
 *
 * 解析扫描到的二维码 JSON，并按 action_code 执行对应操作
 */
class QrCodeActionHandler(
    val fg: BaseFragment? = null,
    val qrContent: String? = null
) : AnkoLogger {

    /**
     * Holds the parsed object only when the whole string was valid JSON. It stays null when
     * qrContent is null or cannot be parsed.
     */
    var qrJson: JSONObject? = null

    // 解析后的参数
    var actionCode = ""
    /**
     * String fields default to empty, and handleActionCode and confirmOperation treat an empty
     * value as "not present in the QR code".
     */
    var guid = ""
    var canSignIn = ""
    var deviceName = ""
    var random = ""
    var defaultConf = ""
    var qrId = ""
    var oriData = ""
    var callbackUrl = ""
    var serviceId = ""
    var encData = ""
    /**
     * Read only by the helper classes that receive this handler, if at all; nothing in this class
     * reads it.
     */
    var symKey = ""
    var title = ""
    var type = ""
    var message = ""
    var callback = ""
    /**
     * Set only by the type 2 and type 3 branches of action 50, before EncryptTaskAction or
     * DecryptTaskAction runs with this handler.
     */
    var cryptoParam = ""
    /**
     * Parsed from the QR code, but buildSignPayload sends AccountSession.accountId instead of this
     * value.
     */
    var userAccountId = 0L

    /** The page the actions run on (the callbacks name it so). */
    val fragment: BaseFragment get() = fg!!

    /**
     * Keys are read one after another inside a single try. If one read throws (for example
     * user_account_id holds text that is not a number), every field after it keeps its default,
     * and the failure is only logged.
     */
    init {
        if (qrContent != null) {
            try {
                val json = JSONObject(qrContent)
                qrJson = json

                // 解析通用参数
                if (json.has("action_code")) actionCode = json.getString("action_code")
                if (json.has("guid")) guid = json.getString("guid")
                if (json.has("user_account_id")) userAccountId = json.getLong("user_account_id")
                if (json.has("phone_token")) json.getString("phone_token")
                if (json.has("device_name")) deviceName = json.getString("device_name")
                if (json.has("device_digest")) json.getString("device_digest")
                if (json.has("can_sign_in")) canSignIn = json.getString("can_sign_in")
                if (json.has("random")) random = json.getString("random")

                // XOR解码 default_conf
                if (json.has("default_conf")) {
                    // default_conf and service_id are both Base64 text. Each is decoded and then
                    // passed with the same fixed key to xorRepeated, and only a non-null result is
                    // stored as a string.
                    val base = json.getString("default_conf")
                    val decodeData = CryptoUtils.base64Decode(base)
                    val key = "uq2rYGKDkEB4RWq1zcMMGKJvBYQOqIie".toByteArray()
                    val base1 = xorRepeated(decodeData, key)
                    if (base1 != null) {
                        defaultConf = String(base1)
                    }
                }

                // 解析其他参数
                if (json.has("qr_id")) qrId = json.getString("qr_id")
                if (json.has("ori_data")) oriData = json.getString("ori_data")
                if (json.has("callback_url")) callbackUrl = json.getString("callback_url")

                // XOR解码 service_id
                if (json.has("service_id")) {
                    val base = json.getString("service_id")
                    val decodeData = CryptoUtils.base64Decode(base)
                    val key = "uq2rYGKDkEB4RWq1zcMMGKJvBYQOqIie".toByteArray()
                    val base1 = xorRepeated(decodeData, key)
                    if (base1 != null) {
                        serviceId = String(base1)
                    }
                }

                if (json.has("enc_data")) encData = json.getString("enc_data")
                if (json.has("sym_key")) symKey = json.getString("sym_key")
                if (json.has("guid")) guid = json.getString("guid")
                if (json.has("title")) title = json.getString("title")
                if (json.has("type")) type = json.getString("type")
                if (json.has("message")) message = json.getString("message")
                if (json.has("callback")) callback = json.getString("callback")

            } catch (e: Exception) {
                // The message goes to logcat only when the tag is loggable at INFO. It is always
                // also written by LogUtils on the IO dispatcher so the file write stays off the
                // calling thread.
                if (Log.isLoggable(loggerTag, Log.INFO)) {
                    Log.i(loggerTag, "ScanQrCodeUtils初始化失败$e")
                }
                val logMsg = "ScanQrCodeUtils初始化失败$e"
                GlobalScope.launch(Dispatchers.IO) { LogUtils.writeLog(logMsg) }
            }
        }
    }

    /**
     * 处理操作码
     */
    fun handleActionCode() {
        // Any code that is not listed, including an empty actionCode left by a failed parse, falls
        // through to the final branch, which shows the raw QR text.
        when (actionCode) {
            "4" -> {
                // Scan-to-login is refused in the app SDK build before the login check, so the
                // user is never asked to log in for an action that cannot run.
                if (ClientFlags.isAppSdk) {
                    fg!!.showFragmentAlert("提示", "公共环境客户端不支持该操作，请使用个人手机版客户端", "") { qmuiDialog, _ ->
                        qmuiDialog.dismiss()
                    }
                    return
                }
                if (!fg!!.requireLogin()) return
                actionCode = "4"
                val payload = buildSignPayload()
                // sendMessage returns false when the payload could not be handed to the socket.
                // Only that case gets a toast; the login itself completes elsewhere.
                if (!WebsocketClient.sendMessage(payload, fg.requireContext())) {
                    fg.showFragmentToast("扫码登录失败，请重新操作", 4)
                }
            }
            "11" -> {
                if (!fg!!.requireLogin()) return
                // Codes 11 to 16 all sign oriData and differ only in the (useP7, noHash) flags. 11
                // and 13 give (true, false), 12 and 14 give (false, false), and 15 and 16 give
                // (false, true).
                showPinForDecrypt(true, false)
            }
            "12" -> {
                if (!fg!!.requireLogin()) return
                showPinForDecrypt(false, false)
            }
            "13" -> {
                if (!fg!!.requireLogin()) return
                showPinForDecrypt(true, false)
            }
            "14" -> {
                if (!fg!!.requireLogin()) return
                showPinForDecrypt(false, false)
            }
            "15" -> {
                if (!fg!!.requireLogin()) return
                showPinForDecrypt(false, true)
            }
            "16" -> {
                if (!fg!!.requireLogin()) return
                showPinForDecrypt(false, true)
            }
            "17" -> {
                if (!fg!!.requireLogin()) return
                // The argument picks the certificate that SoftkeyApi.queryState returns. 2 is
                // posted back as signCert and 1 as encCert.
                fetchCertificate(2)
            }
            "18" -> {
                if (!fg!!.requireLogin()) return
                fetchCertificate(1)
            }
            "19" -> {
                if (ClientFlags.isAppSdk) {
                    fg!!.showFragmentAlert("提示", "公共环境客户端不支持该操作，请使用个人手机版客户端", "") { qmuiDialog, _ ->
                        qmuiDialog.dismiss()
                    }
                    return
                }
                if (!fg!!.requireLogin()) return

                // The request map gets the user token and the sign parameters first.
                // CertListHandler receives the same map together with two empty lists that it can
                // fill from the fetched certificate list.
                val httpParams = HashMap<String, String>()
                putUserToken(httpParams)
                addSignParams(httpParams, null)
                val signCertLongList = ArrayList<Long>()
                val encCertLongList = ArrayList<Long>()
                AuthorizationUtils.fetchCertList(
                    fg,
                    httpParams,
                    CertListHandler(this, signCertLongList, httpParams, encCertLongList)
                )
            }
            "20" -> {
                // defaultConf is empty when the QR code had no default_conf or its decoding
                // returned null.
                if (defaultConf == "") {
                    fg!!.showFragmentToast("未解析到相关项目配置", 4)
                } else {
                    val confArray = defaultConf.split(",")
                    // The configuration must split into exactly five comma-separated parts, and
                    // the fifth is shown as the project name. For example, "a,b,c,d,Demo" gives
                    // projectName "Demo", while "a,b" has size 2 and shows the parse-failure
                    // toast.
                    if (confArray.size != 5) {
                        fg!!.showFragmentToast("项目配置解析失败", 4)
                    } else {
                        val projectName = confArray[4]
                        fg!!.showFragmentAlert(
                            msg = "将要切换服务器地址到<$projectName>的地址, 是否继续",
                            btnRight = "切换",
                            btnAction = IpSaveAction(confArray, projectName, this)
                        )
                    }
                }
            }
            "21" -> {
                if (!fg!!.requireLogin()) return
                // Codes 21 to 24 decrypt encData with the (whichCert, isC1C3C2) flags. 21 gives
                // (true, true), 22 gives (false, true), 23 gives (true, false), and 24 gives
                // (false, false).
                showPinDialog(true, true)
            }
            "22" -> {
                if (!fg!!.requireLogin()) return
                showPinDialog(false, true)
            }
            "23" -> {
                if (!fg!!.requireLogin()) return
                showPinDialog(true, false)
            }
            "24" -> {
                if (!fg!!.requireLogin()) return
                showPinDialog(false, false)
            }
            "25" -> {
                fg!!.showFragmentToast("请使用微信小程序“SafeSign-Token”扫一扫", 4)
            }
            "26" -> {
                // The URL is accepted only when CryptoUtils.containsText finds both "http" and
                // "://" in it. Codes 26 and 27 share this check.
                if (!(CryptoUtils.containsText(callbackUrl, "http") && CryptoUtils.containsText(callbackUrl, "://"))) {
                    fg!!.showFragmentToast("网址不正确", 4)
                } else {
                    // The tag is cut to 23 characters because Log.isLoggable rejects longer tags
                    // on older Android releases.
                    val packageName = fg!!.requireContext().packageName.take(23)
                    if (Log.isLoggable(packageName, Log.INFO)) {
                        Log.i(packageName, callbackUrl + "使用系统浏览器")
                    }
                    val logMsg = callbackUrl + "使用系统浏览器"
                    GlobalScope.launch(Dispatchers.IO) { LogUtils.writeLog(logMsg) }
                    val uri: Uri = Uri.parse(callbackUrl)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // Code 26 hands the URL to an external app through ACTION_VIEW, while code 27
                    // below opens it inside the app with the app name as the page title.
                    fg.startActivity(intent)
                }
            }
            "27" -> {
                if (CryptoUtils.containsText(callbackUrl, "http") && CryptoUtils.containsText(callbackUrl, "://")) {
                    val name = fg!!.requireContext().getString(R.string.app_name)
                    fg.openWebLink(callbackUrl, name, true)
                } else {
                    fg!!.showFragmentToast("网址不正确", 4)
                }
            }
            "40" -> {
                // 不做处理
            }
            "41" -> {
                // 不做处理
            }
            "50" -> {
                // After login, guid, type, title and callback are checked in that order. The first
                // empty one stops the action with its own toast.
                if (!fg!!.requireLogin()) return
                if (guid == "") {
                    fg.showFragmentToast("未获取到任务主键", 4)
                    return
                }
                if (type == "") {
                    fg.showFragmentToast("未获取到操作类型", 4)
                    return
                }

                if (title == "") {
                    fg.showFragmentToast("未获取到任务标题", 4)
                    return
                }

                if (callback == "") {
                    fg.showFragmentToast("未获取到结果回调地址", 4)
                    return
                }
                when (type) {
                    "1" -> {
                        // Type 1 (sign) and type 4 (login) share confirmOperation and differ only
                        // in the action word shown in the dialog.
                        confirmOperation(false, "签名")
                    }
                    "2" -> {
                        // encrypt
                        cryptoParam = "F24upJ7ELVX/ScGkEu0oGA=="

                        // Encrypt and decrypt tasks need a non-empty message, which is the
                        // plaintext or the ciphertext. The confirm button then hands this handler
                        // to the matching action class.
                        if (message == "") {
                            fg.showFragmentToast("未获取到待加密的原文", 4)
                            return
                        }
                        fg.showFragmentAlert(
                            title, "是否确认进行加密操作",
                            btnAction = EncryptTaskAction(this)
                        )
                    }
                    "3" -> {
                        // decrypt
                        cryptoParam = "F24upJ7ELVX/ScGkEu0oGA=="

                        if (message == "") {
                            fg.showFragmentToast("未获取到待解密的密文", 4)
                            return
                        }
                        fg.showFragmentAlert(
                            title, "是否确认进行解密操作",
                            btnAction = DecryptTaskAction(this)
                        )
                    }
                    "4" -> {
                        confirmOperation(false, "登录")
                    }
                    else -> {
                        fg.showFragmentToast("未知操作类型", 4)
                    }
                }
            }
            else -> {
                // Unknown codes show the full original QR text so the user can see what was
                // scanned.
                fg!!.showFragmentAlert(
                    msg = "尚未支持该操作，二维码内容：$qrContent",
                    btnLeft = "",
                    btnRight = "知道了"
                ) { qmuiDialog, _ ->
                    qmuiDialog.dismiss()
                }
            }
        }
    }

    /**
     * 显示 PIN 输入对话框
     */
    fun showPinDialog(whichCert: Boolean = true, isC1C3C2: Boolean = true) {
        val context = fg!!.requireContext()
        showMultiInputDialog(
            context,
            "请输入数字证书PIN码",
            arrayOf("数字证书PIN码")
        ) { editTextList, qmuiDialog, which ->
            val inputPin = editTextList[0].text.toString()
            // which is the index of the pressed button: 0 only closes the dialog, and 1 continues
            // with the PIN.
            when (which) {
                0 -> {
                    qmuiDialog.dismiss()
                }
                1 -> {
                    qmuiDialog.dismiss()
                    // The PIN dialog is dismissed before the empty check, so an empty PIN ends the
                    // flow with a toast and the user has to scan again.
                    if (inputPin.isEmpty()) {
                        fg.showFragmentToast("请输入证书PIN码")
                    } else {
                        val loading = createLoadingDialog(fg.requireContext(), "请稍后")
                        if (!loading.isShowing) {
                            loading.show()
                        }

                        val packageName = fg.requireContext().packageName
                        val softkeyApi = SoftkeyApi("CCEPXQZfgD3HdUZonHe6rcKznTG7IJZOt8jFhipxlA8=", fg.requireContext(), packageName)
                        // encData is Base64 text from the QR code. Its decoded bytes are the input
                        // to decryptData, and the result goes to Sm2DecryptCallback together with
                        // the loading dialog and this SoftkeyApi.
                        val oriBytes = CryptoUtils.base64Decode(encData)

                        softkeyApi.decryptData(
                            inputPin,
                            oriBytes,
                            whichCert,
                            isC1C3C2,
                            Sm2DecryptCallback(this, loading, softkeyApi)
                        )
                    }
                }
            }
        }
    }

    /**
     * 获取证书
     */
    fun fetchCertificate(certType: Int) {
        val loading = createLoadingDialog(fg!!.requireContext(), "请稍后")
        if (!loading.isShowing) {
            loading.show()
        }
        val packageName = fg.requireContext().packageName
        val softkeyApi = SoftkeyApi("CCEPXQZfgD3HdUZonHe6rcKznTG7IJZOt8jFhipxlA8=", fg.requireContext(), packageName)

        // The callback logs the state, then dismisses the loading dialog before it branches. A
        // non-200 state shows stateContent as a toast.
        softkeyApi.queryState(certType) { stateCode, stateContent ->
            var certContent = stateContent
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "获取证书：$stateCode:$stateContent")
            }
            val logMsg = "获取证书：$stateCode:$stateContent"
            GlobalScope.launch(Dispatchers.IO) { LogUtils.writeLog(logMsg) }
            if (loading.isShowing) {
                loading.dismiss()
            }

            when (stateCode) {
                200 -> {
                    // On 200, stateContent is JSON with a "cert" string. The certificate is also
                    // written to the log file when ClientFlags.isAttemptLimitReached() is true.
                    val jsonData = JSONObject(stateContent)
                    certContent = jsonData.getString("cert")
                    if (ClientFlags.isAttemptLimitReached()) {
                        val certMsg = "获取证书,type=$certType:$certContent\n"
                        GlobalScope.launch(Dispatchers.IO) { LogUtils.writeLog(certMsg) }
                    }
                    val bodyParams = JSONObject()
                    bodyParams.put("qrId", qrId)
                    // The body carries qrId plus the certificate under signCert when certType is
                    // 2, and under encCert for any other value. It is posted to callbackUrl, and
                    // ResponseHandler handles the reply.
                    if (certType == 2) {
                        bodyParams.put("signCert", certContent)
                    } else {
                        bodyParams.put("encCert", certContent)
                    }

                    HttpClient.postJson(callbackUrl, bodyParams, "扫码获取证书", loading, callback = ResponseHandler(this))
                }
                else -> {
                    fg.showFragmentToast(stateContent)
                }
            }
        }
    }

    /**
     * 以 action_code 6 发送扫码结果
     */
    fun verifyWithScanner(): Boolean {
        // actionCode is overwritten because buildSignPayload reads the field. The field must be
        // set first, and later code that reads actionCode sees "6".
        actionCode = "6"
        val payload = buildSignPayload()
        // Returns whether the payload was handed to the socket, not whether the other side
        // accepted it.
        return WebsocketClient.sendMessage(payload, fg!!.requireContext())
    }

    /**
     * 构建请求 payload
     */
    fun buildSignPayload(): String {
        // Builds the JSON by hand. random, guid and canSignIn go through JSONObject.quote and are
        // escaped. actionCode, the token and the device fields are written between literal quotes
        // as they are, so they must not contain quotes or backslashes for the text to stay valid
        // JSON.
        val sb = StringBuilder()
        sb.append("{\"random\":").append(JSONObject.quote(random))
        sb.append(",\"action_code\":\"").append(actionCode)
        sb.append("\",\"guid\":").append(JSONObject.quote(guid))
        sb.append(",\"can_sign_in\":").append(JSONObject.quote(canSignIn))
        // The account id and token come from AccountSession, not from the QR code. An example
        // result is
        // {"random":"r","action_code":"6","guid":"g","can_sign_in":"1","user_account_id":42,"phone_token":"t","device_name":"phone_BRAND_ID","device_digest":"BRAND_mark"}.
        sb.append(",\"user_account_id\":").append(AccountSession.accountId)
        sb.append(",\"phone_token\":\"").append(AccountSession.token)
        sb.append("\",\"device_name\":\"").append(if (ClientFlags.isAppSdk) "appSdk" else "phone")
        sb.append('_').append(Build.BRAND)
        sb.append('_').append(Build.ID)
        sb.append("\",\"device_digest\":\"").append(Build.BRAND).append('_')
        sb.append(AccountSession.deviceMark).append("\"}")

        return sb.toString()
    }

    /**
     * 以 action_code 5 发送扫码结果
     */
    fun cancelLogin() {
        // Same pattern as verifyWithScanner with code 5. The send result is not checked here.
        actionCode = "5"
        val payload = buildSignPayload()
        WebsocketClient.sendMessage(payload, fg!!.requireContext())
    }

    /**
     * 显示签名 PIN 对话框
     */
    fun showPinForDecrypt(useP7: Boolean, noHash: Boolean) {
        val context = fg!!.requireContext()
        showMultiInputDialog(
            context,
            "请输入数字证书PIN码",
            arrayOf("数字证书PIN码")
        ) { editTextList, qmuiDialog, which ->
            val text = editTextList[0].text.toString()
            when (which) {
                0 -> {
                    qmuiDialog.dismiss()
                }
                1 -> {
                    qmuiDialog.dismiss()
                    if (text.isEmpty()) {
                        fg.showFragmentToast("请输入证书PIN码")
                    } else {
                        val loading = createLoadingDialog(fg.requireContext(), "请稍后")
                        if (!loading.isShowing) {
                            loading.show()
                        }

                        val packageName = fg.requireContext().packageName
                        val softkeyApi = SoftkeyApi("CCEPXQZfgD3HdUZonHe6rcKznTG7IJZOt8jFhipxlA8=", fg.requireContext(), packageName)
                        // Both paths sign the Base64-decoded oriData and report to
                        // SignResultHandler. noHash selects doSignature, which takes the callback
                        // first and is started in a Main-dispatcher coroutine; otherwise signData
                        // is called directly.
                        val callback = SignResultHandler(this, loading, softkeyApi, useP7)

                        if (noHash) {
                            val oriBytes = CryptoUtils.base64Decode(oriData)
                            GlobalScope.launch(Dispatchers.Main) {
                                softkeyApi.doSignature(callback, text, useP7, oriBytes)
                            }
                        } else {
                            softkeyApi.signData(text, useP7, CryptoUtils.base64Decode(oriData), callback)
                        }
                    }
                }
            }
        }
    }

    /**
     * 确认操作对话框
     */
    fun confirmOperation(isDetached: Boolean, actionName: String) {
        // message is required for both the sign and the login confirmation, so the toast speaks of
        // the text to sign whatever actionName is.
        if (message == "") {
            fg!!.showFragmentToast("未获取到待签名原文", 4)
            return
        }

        fg!!.showFragmentAlert(
            title,
            "是否确认进行${actionName}操作"
        ) { qmuiDialog, which ->
            qmuiDialog.dismiss()
            // Button 0 posts the task back right away with status "3" and no PIN. Button 1 opens
            // the PIN dialog, whose listener continues with isDetached.
            when (which) {
                0 -> {
                    val param = JSONObject()
                    param.put("guid", guid)
                    param.put("title", title)
                    param.put("type", type)
                    param.put("message", message)
                    param.put("status", "3")

                    val loading = createLoadingDialog(fg.requireContext(), "请稍后")
                    if (!loading.isShowing) {
                        loading.show()
                    }
                    postCallbackResult(param, loading, fg)
                }
                1 -> {
                    showMultiInputDialog(
                        fg.requireContext(),
                        "请输入数字证书PIN码",
                        arrayOf("数字证书PIN码"),
                        callback = PinDialogClickListener(this, isDetached)
                    )
                }
            }
        }
    }

    /**
     * 回调结果到扫码端
     */
    fun postCallbackResult(
        bodyParams: JSONObject,
        loading: Dialog,
        fg: BaseFragment
    ) {
        // Results go to the callback address from the QR code, not to callbackUrl. The fg
        // parameter hides the property of the same name, so messages appear on the fragment that
        // was passed in.
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "ZL返回结果回传的参数:$bodyParams")
        }
        val logMsg = "ZL返回结果回传的参数:$bodyParams"
        GlobalScope.launch(Dispatchers.IO) { LogUtils.writeLog(logMsg) }
        HttpClient.postJson(
            callback,
            bodyParams,
            "扫码ZL回传",
            loading
        ) {
            // The reply is accepted only if its text contains both "msg" and "code". For example,
            // {"code":"0","msg":"ok"} shows the toast "ok", and {"code":"1","msg":"bad"} shows the
            // alert "1bad".
            val responseStr = it.second
            if (CryptoUtils.containsText(responseStr, "msg") && CryptoUtils.containsText(responseStr, "code")) {
                try {
                    val code = JSONObject(responseStr).getString("code")
                    if (code == "0") {
                        val resultMsg = JSONObject(responseStr).getString("msg")
                        fg.showFragmentToast(resultMsg, 2)
                    } else {
                        val errorMsg = JSONObject(responseStr).getString("msg")
                        showMessage(code + errorMsg, fg)
                    }
                } catch (e: Exception) {
                    // A reply that passes the text check but does not parse shows the whole
                    // response pair and the exception message.
                    showMessage("结果回调失败：$it ${e.message}", fg)
                }
            } else {
                showMessage("结果回调失败：$it", fg)
            }
        }
    }

    /**
     * 获取加密证书后回传结果
     */
    fun submitWithEncryptCert(value: String?, loading: Dialog, fg: BaseFragment) {
        val context = fg.requireContext()
        val packageName = fg.requireContext().packageName
        // queryState(1) asks for the same certificate type that fetchCertificate posts as encCert.
        // The loading dialog is shown before the query and dismissed in the callback.
        val softkeyApi = SoftkeyApi("CCEPXQZfgD3HdUZonHe6rcKznTG7IJZOt8jFhipxlA8=", context, packageName)
        if (!loading.isShowing) {
            loading.show()
        }
        softkeyApi.queryState(1) { stateCode, stateContent ->
            if (loading.isShowing) {
                loading.dismiss()
            }
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "获取加密证书结果$stateCode$stateContent")
            }
            val logMsg = "获取加密证书结果$stateCode$stateContent"
            GlobalScope.launch(Dispatchers.IO) { LogUtils.writeLog(logMsg) }
            if (stateCode != 200) {
                fg.showFragmentAlert("提示", "解密失败，失败原因：$stateCode$stateContent", "") { qmuiDialog, _ ->
                    qmuiDialog.dismiss()
                }
            } else {
                // On 200, the task fields are posted back with status "2", the given value, and
                // the certificate as extMessage.
                val cert = JSONObject(stateContent).getString("cert")
                val bodyParams = JSONObject()
                bodyParams.put("guid", guid)
                bodyParams.put("title", title)
                bodyParams.put("type", type)
                bodyParams.put("message", message)
                // 本地证书类型与回传的 certType 取值相反
                val certType = AccountSession.accountType
                // accountType "1" is sent as "2" and "2" as "1". Any other value leaves certType
                // out of the body.
                if (certType == "1") {
                    bodyParams.put("certType", "2")
                } else if (certType == "2") {
                    bodyParams.put("certType", "1")
                }
                bodyParams.put("value", value)
                bodyParams.put("status", "2")
                bodyParams.put("extMessage", cert)
                postCallbackResult(bodyParams, loading, fg)
            }
        }
    }

    /**
     * 显示提示信息
     */
    fun showMessage(msg: String, fg: BaseFragment) {
        // The left button text is empty and the right one is "确定"; the only action is to close the
        // dialog.
        fg.showFragmentAlert("提示", msg, "", "确定") { d, _ ->
            d.dismiss()
        }
    }

    /**
     * The tag is computed from the runtime class on each access and is used both for AnkoLogger
     * and for the direct Log.isLoggable checks.
     */
    override val loggerTag: String
        get() = loggerTagOf(this::class.java)

    companion object {

        /**
         * 发送解密结果
         */
        fun sendDecryptResult(
            dialog: Dialog,
            handler: QrCodeActionHandler,
            oriMsg: String,
            isEnc: Boolean
        ) {
            // Lives in the companion so that result callbacks holding a handler can post without
            // an instance method. The dialog is shown again here because it is passed on to
            // HttpClient.
            if (!dialog.isShowing) {
                dialog.show()
            }

            // The body is qrId, the decrypted or original message and the isEnc flag. It is posted
            // to the handler's callbackUrl, and ResultCallback handles the reply.
            val bodyParams = JSONObject()
            bodyParams.put("qrId", handler.qrId)
            bodyParams.put("oriMsg", oriMsg)
            bodyParams.put("isEnc", isEnc)

            HttpClient.postJson(
                handler.callbackUrl,
                bodyParams,
                "扫码解密回传",
                dialog,
                callback = ResultCallback(dialog, handler)
            )
        }
    }
}
