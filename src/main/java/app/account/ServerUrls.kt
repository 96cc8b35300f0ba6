/*
 * Builds every server URL on demand from the host and port fields, so a change to them takes
 * effect on the next read of any URL property. Empty fields fall back to fixed defaults. The API
 * and websocket URLs use the API port, and the certificate endpoints use the cert port. Each path
 * includes ClientFlags.getClientType(), and several append AccountSession.nodeId as a query
 * parameter.
 */
package app.account

import ui.LogUtils
import org.jetbrains.anko.AnkoLogger

/**
 * 服务端接口地址
 */
object ServerUrls : AnkoLogger {

    // ===== 服务器地址配置 =====

    @kotlin.jvm.JvmField
    var host: String = ""
    @kotlin.jvm.JvmField
    var apiPort: String = ""
    @kotlin.jvm.JvmField
    var certPort: String = ""
    @kotlin.jvm.JvmField
    var webPort: String = ""
    @kotlin.jvm.JvmField
    var reservePort: String = ""

    //默认地址
    val Host: String get() = if (host.length > 0) host else "203.0.113.11";
    val ApiBaseUrl: String get() = "https://${Host}${ApiSuffix}"
    val CertBaseUrl: String get() = "https://${Host}${CertPortSuffix}"
    val baseUrl: String
        get() {
            // https is chosen only when the web and cert suffixes are equal. With both ports
            // empty, ":48080" differs from ":48088", so the result uses http. With webPort "48088"
            // and certPort empty, the suffixes match and the result uses https.
            val protocol = if (WebPortSuffix == CertPortSuffix) "https://" else "http://";
            return "${protocol}${Host}${WebPortSuffix}"
        }
    /**
     * With apiPort empty this yields ":48086". With "9000" it yields ":9000".
     */
    val ApiSuffix: String get() = if (apiPort.length > 0) ":${apiPort}" else ":48086";
    /**
     * An empty certPort falls back to ":48088", and an empty webPort on the next line falls back
     * to ":48080".
     */
    val CertPortSuffix: String get() = if (certPort.length > 0) ":${certPort}" else ":48088";
    val WebPortSuffix: String get() = if (webPort.length > 0) ":${webPort}" else ":48080";
    override val loggerTag: String get() = LogUtils.loggerTagOf(ServerUrls::class.java);

    /**
     * 登出
     */
    val SignOutUrl: String get() = "${ApiBaseUrl}/user/signOut/${ClientFlags.getClientType()}?nodeId=${AccountSession.nodeId}"

    /**
     * 取消授权证书
     */
    val cancelAuthorizedCertUrl: String get() = "${CertBaseUrl}/collaborative/${ClientFlags.getClientType()}/cancelAuthorizedCert?nodeId=${AccountSession.nodeId}"

    /**
     * 获取用户证书列表
     */
    val userCertListUrl: String get() = "${CertBaseUrl}/certSelect/${ClientFlags.getClientType()}/getUserCertListSummaryInfo"

    /**
     * 获取被授权证书列表
     */
    val authorizedCertListUrl: String get() = "${CertBaseUrl}/certSelect/${ClientFlags.getClientType()}/getAuthorizedCertListSummaryInfo/out"

    /**
     * 获取待下载证书列表
     */
    val WaitingDownloadCertListUrl: String get() = "${CertBaseUrl}/certSelect/${ClientFlags.getClientType()}/getWaitingDownloadCertList"

    /**
     * 获取用户绑定的 appId
     */
    val BindingAppIdUrl: String get() = "${ApiBaseUrl}/user/getBindingAppIdOfUserIdList/${ClientFlags.getClientType()}?nodeId=${AccountSession.nodeId}"

    /**
     * 发送验证码
     */
    val sendVerifyCodeUrl: String get() = "${ApiBaseUrl}/common/sendVerifyCode/${ClientFlags.getClientType()}"

    /**
     * 通过账号名查询账号Id
     */
    val selectAccountIdUrl: String get() = "${ApiBaseUrl}/user/selectAccountIdByAccountName/${ClientFlags.getClientType()}?nodeId=${AccountSession.nodeId}"

    /**
     * 登陆
     */
    val signInUrl: String get() = "${ApiBaseUrl}/user/signIn/${ClientFlags.getClientType()}?nodeId=${AccountSession.nodeId}"

    /**
     * 消息推送 (websocket), on the API host
     */
    val WebsocketUrl: String get() = "wss://${Host}${ApiSuffix}/websocket"
}
