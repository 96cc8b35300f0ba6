package app.sign

import android.app.Dialog
import android.content.Context
import app.account.AccountSession
import app.account.CertInfo
import app.account.DownloadCertInfo
import app.account.ClientFlags
import app.account.ServerUrls
import app.account.clearLoginInfo
import app.account.saveLoginCache
import app.cert2.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import softkey2.SoftkeyApi
import softkey2.certApplyCoroutine2

/** The platform the native library's self-test names: this app's server setting. */
fun initAppConfig(config: AppConfig) {
    config.serverIp = ServerUrls.Host
    config.serverPort = ServerUrls.CertPortSuffix.removePrefix(":")
}

/** The account's certificates come from its download list (set at login as "IsNewVersionAccount"), not from a project application. */
fun tryAcquireFlag(): Boolean = AccountSession.isNewVersionAccount == "true"

/** An alert with [msg] and one button, 知道了. */
fun Context.notice(msg: String) = showAlert(msg = msg, btnLeft = "", btnRight = "知道了") { d, _ -> d.dismiss() }

/** A logged-in request's form: [fields], the session token and the client's sign field. */
fun tokenParams(ctx: Context, vararg fields: Pair<String, String>) = hashMapOf(*fields).also {
    putUserToken(it)
    addSignParams(it, ctx)
}

/** The account's certificates waiting for download in project [appId] ("0": any); [callback] gets the first. */
fun queryDownloadList(ctx: Context, appId: String, dialog: Dialog? = createLoadingDialog(ctx), callback: (DownloadCertInfo) -> Unit) {
    val params = tokenParams(ctx, "AppId" to appId)
    HttpClient.post("${ServerUrls.WaitingDownloadCertListUrl}?nodeId=${AccountSession.nodeId}", params, "待下载证书列表", dialog) {
        when (it.first) {
            200 -> try {
                val list = JSONArray(it.second)
                if (list.length() == 0) ctx.notice("没有查询到待下载的证书") else callback(DownloadCertInfo().fromJson(list.getJSONObject(0)))
            } catch (e: Exception) {
                ctx.notice("解析结果出错")
            }
            813 -> {
                clearLoginInfo()
                saveLoginCache(ctx)
                ctx.notice("登录已经过期，请重新登录")
            }
            else -> ctx.notice(it.second)
        }
    }
}

fun Context.queryDownloadListWithDefaults(appId: String, callback: (DownloadCertInfo) -> Unit) = queryDownloadList(this, appId, callback = callback)

/**
 * Downloads the certificate [info] into the softkey under [pin]; it replaces container [oldContainerUniqId]
 * unless that is "0". Without [onError] a failure is shown; [onSuccess] runs after the success notice.
 */
fun Context.changeCertPin(
    hasUniquePin: Boolean, oldContainerUniqId: String, pin: String, info: DownloadCertInfo,
    onError: ((Int, String) -> Unit)? = null, onSuccess: (() -> Unit)? = null
) {
    val dialog = createLoadingDialog(this)
    dialog.show()
    val api = SoftkeyApi("YOUR_SOFTKEY_APP_KEY", this, packageName)
    val result: (Int, String) -> Unit = { code, msg ->
        dialog.dismiss()
        when {
            code == 200 -> {
                notice("证书下载成功")
                onSuccess?.invoke()
            }
            onError != null -> onError(code, msg)
            else -> notice("证书下载失败$code:$msg")
        }
    }
    GlobalScope.launch(Dispatchers.Main) {
        certApplyCoroutine2(result, api, pin, info.privKeyId.ifEmpty { info.threeId }, info.appId,
            if (oldContainerUniqId == "0") "1" else "2", hasUniquePin, oldContainerUniqId, info.threeId, info.certType, info.caSupplier)
    }
}

@JvmName("changeCertPinOf")
fun changeCertPin(ctx: Context, hasUniquePin: Boolean, oldContainerUniqId: String, pin: String, info: DownloadCertInfo) =
    ctx.changeCertPin(hasUniquePin, oldContainerUniqId, pin, info)

/**
 * Extends the certificate [containerId] / [signCertSn] at the platform ([type] "1": by a year), then syncs it into
 * the softkey and, when it is the account's default, into the session; [callback] gets the failure or the sync's answer.
 */
fun queryPendingCerts(ctx: Context, type: String, containerId: String, signCertSn: String, callback: (Int, String) -> Unit) {
    val params = tokenParams(ctx, "DelayType" to type, "ContainerId" to containerId, "SignCertSn" to signCertSn)
    val url = "${ServerUrls.CertBaseUrl}/certDelay/${ClientFlags.getClientType()}?nodeId=${AccountSession.nodeId}"
    HttpClient.post(url, params, "证书延期") {
        if (it.first != 200) return@post callback(it.first, it.second)
        val cert = CertInfo().fromJson(JSONObject(it.second))
        if (cert.containerUniqId == AccountSession.accountInfo.containerUniqId) {
            AccountSession.accountInfo = cert
            saveLoginCache(ctx)
        }
        SoftkeyApi("YOUR_APP_KEY", ctx, ctx.packageName).queryByTime(cert.containerUniqId, callback)
    }
}
