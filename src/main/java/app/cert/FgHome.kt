/*
 * Hosts a two-tab screen and the background work tied to the login session. onCreateView builds
 * the layout, shows the CertFragment tab and registers one WebSocketReceiver kept in
 * CertGlobalState. onDestroy unregisters that receiver and cancels CertGlobalState.pendingJob.
 * Each onResume re-checks login and may start sign-in polling and a login-list coroutine, fetch
 * the certificate list, query renewal for a certificate ending within 90 days, and warn about a
 * weak password. Scan results for request code 110 go either to an HTTP fetch or to
 * QrCodeActionHandler.
 */
package app.cert

import org.jetbrains.anko.textColorResource
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.account.AccountSession
import app.account.ClientFlags
import app.account.ServerUrls
import app.account.clearLoginInfo
import app.account.saveLoginCache
import app.sign.HttpClient
import app.sign.QrCodeActionHandler
import app.sign.addSignParams
import app.sign.createLoadingDialog
import app.sign.matchesRegex
import app.sign.putUserToken
import app.sign.queryPendingCerts
import app.sign.requireLogin
import app.sign.showFragmentAlert
import app.sign.showFragmentToast
import app.sign.tryAcquireFlag
import app.sign.writeLog
import app.ui.BaseFragment
import app.ui.PageType
import com.briralia.sclandroidclient.R
import com.briralia.sclandroidclient.pages.OtherFunctionActivity
import com.huawei.hms.ml.scan.HmsScan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.AnkoContextImpl

class FgHome : BaseFragment() {

    override fun getTopBarOptions(): PageType {
        return PageType.FG_HOME
    }

    /**
     * rootView is built before switchTab, because switchTab styles the tab views and replaces the
     * child fragment.
     */
    override fun onCreateView(): View {
        val tag = loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "FgHome onCreateView")
        }
        val ui = FgHomeUI()
        rootView = ui.createView(AnkoContextImpl(requireContext(), this, false))

        switchTab(PageType.FG_FIRST)
        // 注册广播，接收 WebSocket 消息
        if (CertGlobalState.webSocketReceiver == null) {
            // Because the field is shared, only one receiver is registered across FgHome instances
            // until onDestroy clears it, and that receiver stays bound to the FgHome that created
            // it.
            CertGlobalState.webSocketReceiver = WebSocketReceiver()
            // The filter's action is the package name, and it is not exported, so other apps
            // cannot send it.
            ReceiverCompat.registerReceiver(
                requireContext(),
                CertGlobalState.webSocketReceiver,
                IntentFilter(requireContext().packageName),
                ReceiverCompat.RECEIVER_NOT_EXPORTED
            )
        }
        return rootView
    }

    /**
     * These must be assigned before setTabStyle runs, which onCreateView reaches via switchTab; an
     * unset one throws UninitializedPropertyAccessException.
     */
    lateinit var firstIcon: ImageView
    lateinit var firstText: TextView
    lateinit var mineIcon: ImageView
    lateinit var mineText: TextView

    /**
     * Omitted arguments take their defaults, so styling one tab also resets the other tab to its
     * default icon and colour.
     */
    fun setTabStyle(
        firstIconRes: Int = R.mipmap.icon_shouye_mine,
        firstTextColorRes: Int = R.color.color_a5a7a8,
        mineIconRes: Int = R.mipmap.icon_wode_first,
        mineTextColorRes: Int = R.color.color_a5a7a8
    ) {
        firstIcon.setImageResource(firstIconRes)
        firstText.textColorResource = firstTextColorRes
        mineIcon.setImageResource(mineIconRes)
        mineText.textColorResource = mineTextColorRes
    }

    /**
     * Any type other than FG_FIRST and FG_MINE is styled as FG_FIRST.
     */
    fun applyTabStyle(pageType: PageType) {
        when (pageType) {
            PageType.FG_FIRST -> {
                setTabStyle(
                    firstIconRes = R.mipmap.icon_shouye_first,
                    firstTextColorRes = R.color.colorPrimary
                )
            }
            PageType.FG_MINE -> {
                setTabStyle(
                    mineIconRes = R.mipmap.icon_wode_mine,
                    mineTextColorRes = R.color.colorPrimary
                )
            }
            else -> {
                applyTabStyle(PageType.FG_FIRST)
            }
        }
    }

    /**
     * Null until the first switchTab call.
     */
    var currentFragment: BaseFragment? = null
    /**
     * Selecting the tab that is already shown returns early, which keeps the existing child
     * fragment.
     */
    fun switchTab(pageType: PageType) {
        when (pageType) {
            PageType.FG_FIRST -> {
                if (currentFragment is CertFragment) {
                    return
                }
                applyTabStyle(pageType)
                currentFragment = CertFragment()
            }
            PageType.FG_MINE -> {
                if (currentFragment is MineFragment) {
                    return
                }
                applyTabStyle(pageType)
                currentFragment = MineFragment()
            }
            else -> {
                // Other types always create a new CertFragment, even if one is already showing,
                // and leave the tab styles unchanged.
                currentFragment = CertFragment()
            }
        }
        // 103 为子页面容器的 id
        childFragmentManager.beginTransaction()
            .replace(103, currentFragment!!)
            .commit()
    }

    /**
     * With RESULT_OK the scan text goes to handleResult; other result codes are ignored without
     * any message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 扫码返回
        if (requestCode == 110) {
            // Only text starting with exactly "http" or "HTTP" is fetched as a URL, under a
            // loading dialog with QrCodeResultCallback; anything else, even "Http", goes to
            // QrCodeActionHandler.
            val handleResult: (result: String) -> Unit = {
                if (it.startsWith("http") || it.startsWith("HTTP")) {
                    val dialog = createLoadingDialog(requireContext())
                    HttpClient.get(
                        it,
                        map = null, logTag = "获取二维码格式",
                        dialog = dialog,
                        callback = QrCodeResultCallback(this)
                    )
                } else {
                    QrCodeActionHandler(this, it).handleActionCode()
                }
            }

            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val scan = data.getParcelableExtra<HmsScan>("SCAN_RESULT")
                    if (scan != null) {
                        // A null originalValue becomes the literal text "null", and a missing scan
                        // becomes a fixed message; both take the non-URL path.
                        handleResult(scan.originalValue ?: "null")
                    } else {
                        handleResult("扫码结果为空")
                    }
                } else {
                    showFragmentToast("扫码失败,data为null", 3)
                }
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // If unregistering fails, the exception is printed and logged, and the field keeps its old
        // value.
        if (CertGlobalState.webSocketReceiver != null)
            try {
                requireContext().unregisterReceiver(CertGlobalState.webSocketReceiver)
                CertGlobalState.webSocketReceiver = null
            } catch (e: Exception) {
                e.printStackTrace()
                val message = e.message
                GlobalScope.launch(Dispatchers.Default) { writeLog(this, message) }
            }
        // Runs even if unregistering failed, so a later onResume sees null and can start a new
        // job.
        CertGlobalState.pendingJob?.cancel()
        CertGlobalState.pendingJob = null
    }

    /**
     * Each block below calls requireLogin(this, false) again, and the final password check runs
     * whether the user is logged in or not.
     */
    override fun onResume() {
        super.onResume()
        //有login是true,没login是false
        val isLogin = requireLogin(this, false)
        if (isLogin && !ClientFlags.isAppSdk) {
            val actionCodeHandler = QrCodeActionHandler(this, null)
            // pollSignIn runs on every qualifying resume, separately from the pendingJob check
            // below.
            GlobalScope.launch(Dispatchers.Default) { pollSignIn(actionCodeHandler) }
            // Restarts unless the job is active and neither completed nor cancelled. For example,
            // a null pendingJob makes isActive null, and null != true is true, so a new job
            // starts.
            if (CertGlobalState.pendingJob?.isActive != true || CertGlobalState.pendingJob?.isCompleted != false || CertGlobalState.pendingJob?.isCancelled != false) {
                try {
                    CertGlobalState.pendingJob?.cancel()
                    CertGlobalState.pendingJob = null
                } catch (e: Exception) {
                    e.printStackTrace()
                    val message = e.message
                    GlobalScope.launch(Dispatchers.Default) { writeLog(this, message) }
                }
                // Stored in CertGlobalState so that onDestroy and later resumes can see and cancel
                // it.
                CertGlobalState.pendingJob = GlobalScope.launch(Dispatchers.Default) {
                    requestListCoroutine(this@FgHome, actionCodeHandler)
                }
                val tag = loggerTag
                if (Log.isLoggable(tag, Log.INFO)) {
                    Log.i(tag, "开启协程，请求登录列表${CertGlobalState.pendingJob}")
                }
            }
        }

        // While containerUniqId is 0, the certificate list is posted with the user token and sign
        // parameters, and CertSummaryCallback handles the reply.
        if (requireLogin(this, false) && AccountSession.accountInfo.containerUniqId == 0L) {
            val dataMap = HashMap<String, String>()
            putUserToken(dataMap)
            addSignParams(dataMap, null)
            val url = "${ServerUrls.userCertListUrl}/1/5?nodeId=${AccountSession.nodeId}"
            HttpClient.post(
                url,
                dataMap,
                "自动设置默认,查询证书列表",
                callback = CertSummaryCallback(this)
            )
        }
        // Needs a nonzero containerUniqId, a non-empty containerId and signCertSn, and
        // tryAcquireFlag() returning true.
        if (requireLogin(this, false) &&
            (AccountSession.accountInfo.containerUniqId != 0L && AccountSession.accountInfo.containerId != "" && AccountSession.accountInfo.signCertSn != "")
            && tryAcquireFlag()
        ) {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                // notAfter must parse as yyyy-MM-dd HH:mm:ss; otherwise parse throws, the catch
                // logs the full stack trace, and no query is sent.
                val notAfter = sdf.parse(AccountSession.accountInfo.notAfter)!!
                //如果在90天之内
                if (notAfter.time - Calendar.getInstance().timeInMillis < 90L * 24 * 60 * 60 * 1000) {
                    // Sent when notAfter minus now is under 7,776,000,000 ms. For example, 30 days
                    // left gives 2,592,000,000 and qualifies, and a date already past gives a
                    // negative value and qualifies too.
                    queryPendingCerts(
                        requireContext(),
                        "1",
                        AccountSession.accountInfo.containerId,
                        AccountSession.accountInfo.signCertSn,
                        RenewCertHandler(this)
                    )
                }
            } catch (e: Exception) {
                val stringWriter = StringWriter()
                val printWriter = PrintWriter(stringWriter)
                e.printStackTrace(printWriter)
                printWriter.flush()
                val message = stringWriter.toString()
                GlobalScope.launch(Dispatchers.Default) { writeLog(this, message) }
            }
        }
        val tag = loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "验证pwdcheckregular ${AccountSession.pwdCheckRegex}")
        }
        // An empty regex skips the check. While loginPassword does not match, the
        // alert shows on every resume.
        if (AccountSession.pwdCheckRegex.isNotEmpty() && !(AccountSession.loginPassword ?: "").matchesRegex(AccountSession.pwdCheckRegex)) {

            // pwdCheckMark is inserted into the message, and GoToPasswordModifyAction is passed as
            // the button action.
            showFragmentAlert(
                "提示",
                "您的密码复杂度不符合要求，${AccountSession.pwdCheckMark}，请及时修改密码",
                "",
                "去修改>>",
                btnAction = GoToPasswordModifyAction(this)
            )
        }

    }

    /**
     * Being an inner class, each receiver calls requireLogin, requireContext and startActivity on
     * the FgHome that created it.
     */
    inner class WebSocketReceiver : BroadcastReceiver(), AnkoLogger {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || context == null) {
                return
            }
            try {
                // The extra must be JSON with string fields code, msg and actionCode; a missing
                // field throws JSONException, which the outer handler catches.
                val websocketReturnStr = intent.getStringExtra("KeyWebSocketBroadcast")
                val jsonObject = JSONObject(websocketReturnStr)
                val code = jsonObject.getString("code")
                val msg = jsonObject.getString("msg")
                val actionCode = jsonObject.getString("actionCode")

                // When logged in, code 200 with actionCode 6 opens the sign-in request list and
                // 801 handles an expired login. When logged out, only code 200 with actionCode 3
                // in SDK mode acts, and non-200 codes are just logged.
                if (requireLogin(this@FgHome, false)) {
                    if (code == "200") {
                        when (actionCode) {
                            "6" -> {
                                try {
                                    val jsonArray = jsonObject.getJSONArray("data")
                                    // An empty data array does nothing; otherwise its JSON text
                                    // goes into a Bundle under KeySignInRequestList, and
                                    // OtherFunctionActivity opens on FG_SIGN_IN_REQUEST_LIST.
                                    if (jsonArray.length() > 0) {

                                        val bundle = Bundle()
                                        bundle.putString("KeySignInRequestList", jsonArray.toString())

                                        val intent1 = Intent(requireContext(), OtherFunctionActivity::class.java)
                                        intent1.putExtra("ToWitchFg", PageType.FG_SIGN_IN_REQUEST_LIST)
                                        intent1.putExtra("KeySignInRequestList", bundle)
                                        startActivity(intent1)
                                    }
                                } catch (e: Exception) {
                                    val tag = loggerTag
                                    if (Log.isLoggable(tag, Log.INFO)) {
                                        Log.i(tag, e.toString())
                                    }
                                    val message = e.message
                                    GlobalScope.launch(Dispatchers.Default) { writeLog(this, message) }
                                }

                            }
                        }
                    } else if (code == "801") {
                        // The toast gets a lambda that clears the login info and saves the cache.
                        this@FgHome.showFragmentToast("登录已经过期，请重新登录") {
                            AccountSession.clearLoginInfo()
                            AccountSession.saveLoginCache(requireContext())
                        }
                    }
                } else {
                    if (code == "200") {
                        when (actionCode) {
                            "3" -> {
                                if (ClientFlags.isAppSdk) {
                                    try {

                                        val dataObj = jsonObject.getJSONObject("data")
                                        val canSignIn = dataObj.getString("can_sign_in")
                                        // 101 stores the returned token, saves the cache and goes
                                        // back one screen; 102 shows a toast; other values do
                                        // nothing.
                                        if (canSignIn == "101") {
                                            //返回token 表示用户已登录
                                            AccountSession.token = dataObj.getString("token")
                                            AccountSession.saveLoginCache(requireContext())
                                            //返回上一页
                                            (activity as AppCompatActivity).onBackPressedDispatcher.onBackPressed()

                                        } else if (canSignIn == "102") {
                                            //禁止登录
                                            this@FgHome.showFragmentToast("禁止登录！")
                                        }
                                    } catch (e: Exception) {
                                        val tag = loggerTag
                                        if (Log.isLoggable(tag, Log.INFO)) {
                                            Log.i(tag, e.toString())
                                        }
                                        val message = e.message
                                        GlobalScope.launch(Dispatchers.Default) { writeLog(this, message) }
                                    }
                                }
                            }
                        }
                    } else {
                        val tag = loggerTag
                        if (Log.isLoggable(tag, Log.INFO)) {
                            Log.i(tag, "没登录状态websocket code=$code ,msg = $msg")
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches JSON errors and anything thrown by the branches above, logging the
                // message to Logcat at INFO and to writeLog.
                val tag = loggerTag
                if (Log.isLoggable(tag, Log.INFO)) {
                    Log.i(tag, e.toString())
                }
                val message = e.message
                GlobalScope.launch(Dispatchers.Default) { writeLog(this, message) }
            }
        }
    }


}
