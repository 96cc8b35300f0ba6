// Stand-in for the app's platform server, which cannot be had: its HTTP endpoints (API, certificate and
// web hosts), each reply computed from the request and the state. Status codes as the app reads them:
// 200 done, 801 wrong user name or password, 808 user exists, 813 login expired, 815 not found.
package platform

import java.net.URLDecoder
import java.util.Base64
import java.util.Date
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils
import org.bouncycastle.cert.X509CertificateHolder
import org.json.JSONException
import org.json.JSONObject

class Request(val path: String, val params: Map<String, String>)

class Reply(val status: Int, val body: ByteArray, val contentType: String) {
    companion object {
        fun text(status: Int, text: String) = Reply(status, text.toByteArray(), "text/plain;charset=UTF-8")
        fun json(v: Any?, status: Int = 200) = Reply(status, JSONObject.wrap(v).toString().toByteArray(), "application/json;charset=UTF-8")
    }
}

class ApiRoutes(
    private val state: PlatformState,
    private val ca: CertAuthority,
    /** The web host as the QR codes name it, e.g. http://127.0.0.1:48080. */
    private val webBase: () -> String,
    /** Sends a websocket message to the links of these tokens. */
    private val push: (List<String>, String) -> Unit,
) {
    private class Route(val pattern: Regex, val handle: (Request, List<String>) -> Reply)

    private val routes = ArrayList<Route>()
    private fun on(pattern: String, handle: (Request, List<String>) -> Reply) { routes.add(Route(Regex(pattern), handle)) }

    fun handle(req: Request): Reply {
        for (r in routes) {
            val m = r.pattern.matchEntire(req.path) ?: continue
            return try {
                synchronized(state.lock) { r.handle(req, m.groupValues.drop(1)) }
            } catch (e: IllegalArgumentException) {
                Reply.text(400, e.message ?: e.toString())
            }
        }
        return Reply.text(404, "没有该接口: ${req.path}")
    }

    private fun expired() = Reply.text(813, "登录已经过期，请重新登录")
    private fun notFound(msg: String) = Reply.text(815, msg)
    private fun Request.session() = state.activeSession(params["token"], params["user_account_id"])
    private fun terminal(s: String) = if (s == "sdk") "onlySdk" else s
    private fun pwd(b64: String?): String = String(Base64.getMimeDecoder().decode(b64 ?: ""), Charsets.UTF_8)

    private fun kick(tokens: List<String>) {
        if (tokens.isNotEmpty()) push(tokens, expiredMessage)
    }

    private fun userJson(a: Account, token: String) = linkedMapOf(
        "user_account_id" to a.id, "user_name" to a.userName, "phone" to a.phone, "account_type" to a.type,
        "account_status" to a.status, "user_nickname" to "", "user_head_pic" to "", "token" to token,
        "insert_time" to a.insertTime, "other1" to a.other1, "other2" to state.nodeId, "other3" to state.nodeName,
        "pwd_check_regular" to state.pwdRegex, "pwd_check_regular_mark" to state.pwdRegexMark,
    )

    private fun rdn(c: X509CertificateHolder, oid: ASN1ObjectIdentifier) =
        c.subject.getRDNs(oid).firstOrNull()?.first?.let { IETFUtils.valueToString(it.value) } ?: ""

    private fun sn(c: X509CertificateHolder) = c.serialNumber.toString(16).uppercase()
    private fun b64(c: X509CertificateHolder?) = c?.let { Base64.getEncoder().encodeToString(it.encoded) } ?: ""

    private fun certJson(c: CertRecord) = linkedMapOf<String, Any?>(
        "get_type" to "1", "insert_time" to c.insertTime, "container_uniq_id" to c.uniqId,
        "cert_cn" to rdn(c.signCert, BCStyle.CN), "cert_ou" to rdn(c.signCert, BCStyle.OU),
        "sign_cert_sn" to sn(c.signCert), "enc_cert_sn" to (c.encCert?.let { sn(it) } ?: ""),
        "is_independent_pin" to c.isIndependentPin, "independent_pin_enc_hash" to "", "prikey_status" to 1,
        "user_account_id" to c.owner.id, "not_after" to PlatformState.now(date = c.signCert.notAfter),
        "not_befor" to PlatformState.now(date = c.signCert.notBefore), "application_id" to c.appId,
        "container_id" to c.containerId, "public_area" to "",
    )

    private fun certWithFiles(c: CertRecord) = certJson(c).apply { put("sign_cert", b64(c.signCert)); put("enc_cert", b64(c.encCert)) }

    private fun authorizationJson(a: Authorization) = certJson(a.cert).apply {
        put("issuer_user_name", a.issuer.userName); put("issuer_account_id", a.issuer.id)
        put("authorization_notafter", a.notAfter); put("subject_account_id", a.subject.id)
        put("subject_user_name", a.subject.userName); put("new_one_to_one_id", a.id)
        put("subject_account_type", a.subject.type)
    }

    private fun <T> page(list: List<T>, page: String, size: String): List<T> {
        val p = page.toInt().coerceAtLeast(1); val s = size.toInt().coerceAtLeast(1)
        return list.drop((p - 1) * s).take(s)
    }

    private fun ownCert(s: Session, params: Map<String, String>): CertRecord? {
        val uniq = params["ContainerUniqID"].orEmpty()
        val sn = params["SignCertSn"].orEmpty()
        return state.certs.firstOrNull {
            it.owner === s.account && (uniq.isEmpty() || it.uniqId.toString() == uniq) && (sn.isEmpty() || sn(it.signCert) == sn) &&
                (uniq.isNotEmpty() || sn.isNotEmpty() || it.containerId == params["ContainerId"])
        }
    }

    init {
        // ---- API host ----
        on("/user/signIn/([^/]+)") { req, (ct) ->
            val p = req.params
            if (p["UserName"].isNullOrEmpty()) throw IllegalArgumentException("无法解析登录请求（只收明文登录）")
            if (p["RandomCiper"].orEmpty().isNotEmpty()) throw IllegalArgumentException("不支持加密登录")
            val a = state.accounts[p["UserName"]]
            if (a == null || a.pwdDigest != state.pwdDigest(a.userName, pwd(p["UserPwdHash"]))) return@on Reply.text(801, "账户名或者密码错误")
            // Public-environment and other non-phone logins wait for the phone when phone-auth is on.
            val needPhone = ct != "phone" && (state.phoneAuthGlobal || a.status.startsWith("1"))
            val (s, kicked) = state.startSession(a, terminal(ct), p["DeviceDigest"].orEmpty(), p["DeviceName"].orEmpty(), !needPhone)
            kick(kicked)
            Reply.json(userJson(a, if (s.active) s.token else ""))
        }
        // The login challenge needs the private key of the app's fixed SM2 key, which the stand-in cannot match:
        // refused, so the app logs in with the plain form.
        on("/user/getRandom/([^/]+)") { _, _ -> Reply.text(404, "不支持加密登录") }
        on("/common/selectNodeList(/[^/]+)?") { _, _ ->
            Reply.json(listOf(linkedMapOf(
                "node_id" to state.nodeId, "node_name" to state.nodeName,
                "node_cert" to Base64.getEncoder().encodeToString(ca.tlsCertDer), "node_ip_port" to webBase().substringAfter("://"),
                "node_type" to "1", "insert_time" to PlatformState.now(),
            )))
        }
        on("/common/sendVerifyCode/([^/]+)(/[^/]+)?") { req, _ ->
            val phone = req.params["TargetAddress"].orEmpty()
            if (!Regex("^0?1[3-9][0-9]\\d{8}$").matches(phone)) throw IllegalArgumentException("手机号不正确")
            val code = state.randomDigits(6)
            state.verifyCodes[phone] = code
            println("[platform] 验证码 $phone: $code")
            Reply.text(200, "验证码已发送")
        }
        on("/user/signUp/([12])") { req, (type) ->
            val p = req.params
            val name = p["UserName"].orEmpty(); val phone = p["Phone"].orEmpty(); val pwd = pwd(p["UserPwdHash"])
            if (name.isEmpty() || pwd.isEmpty()) throw IllegalArgumentException("用户名和密码不能为空")
            if (state.accounts.containsKey(name)) return@on Reply.text(808, "用户名已存在")
            val code = state.verifyCodes[phone]
            if (code == null || code != p["PhoneVerifyCode"]) throw IllegalArgumentException("验证码错误")
            state.verifyCodes.remove(phone)
            state.accounts[name] = Account(state.newId(), name, state.pwdDigest(name, pwd), phone, type, PlatformState.now("yyyy-MM-dd'T'HH:mm:ss"))
            Reply.text(200, "注册成功")
        }
        on("/user/signOut/([^/]+)") { req, _ ->
            val s = req.session() ?: return@on expired()
            val platform = terminal(req.params["platform"].orEmpty())
            if (platform.isEmpty()) state.endSessions { it === s }
            else kick(state.endSessions { it.account === s.account && it.terminal == platform })
            Reply.text(200, "操作成功")
        }
        on("/user/selectAccountIdByAccountName/([^/]+)") { req, _ ->
            req.session() ?: return@on expired()
            val a = state.accounts[req.params["destUserName"].orEmpty()] ?: return@on notFound("用户名不正确")
            Reply.json(mapOf("accountId" to a.id))
        }
        on("/user/getBindingAppIdOfUserIdList/([^/]+)") { req, _ ->
            req.session() ?: return@on expired()
            Reply.json(state.projects.map { (id, name) -> mapOf("application_id" to id, "application_name" to name) })
        }
        on("/user/accountInfo/get/([^/]+)") { req, _ ->
            val s = req.session() ?: return@on expired()
            Reply.json(userJson(s.account, s.token))
        }
        on("/user/accountSafeInfo/get/([^/]+)") { req, _ ->
            val a = (req.session() ?: return@on expired()).account
            val person = a.type == "1"
            Reply.json(mapOf("accountSafeData" to linkedMapOf(
                "person_real_name" to (if (person) a.realName else ""), "person_id_card_num" to (if (person) a.realNumber else ""),
                "company_name" to (if (person) "" else a.realName), "socia_unified_credit_code" to (if (person) "" else a.realNumber),
            )))
        }
        on("/user/accountInfo/set/([^/]+)") { req, _ ->
            val p = req.params
            when (p["toDoWhat"]) {
                // password change
                "0" -> {
                    val s = req.session() ?: return@on expired()
                    val a = s.account
                    if (a.pwdDigest != state.pwdDigest(a.userName, pwd(p["UserPwdHash"]))) throw IllegalArgumentException("原密码错误")
                    val newPwd = pwd(p["NewUserPwdHash"])
                    if (newPwd.isEmpty()) throw IllegalArgumentException("新密码不能为空")
                    a.pwdDigest = state.pwdDigest(a.userName, newPwd)
                    state.endSessions { it === s }
                    kick(state.endSessions { it.account === a })
                }
                // password reset by phone verify code
                "1" -> {
                    val phone = p["Phone"].orEmpty()
                    val a = state.accounts.values.firstOrNull { it.phone == phone && (p["UserName"].isNullOrEmpty() || it.userName == p["UserName"]) }
                        ?: return@on notFound("该手机号未注册")
                    val code = state.verifyCodes[phone]
                    if (code == null || code != p["PhoneVerifyCode"]) throw IllegalArgumentException("验证码错误")
                    state.verifyCodes.remove(phone)
                    val newPwd = pwd(p["NewUserPwdHash"])
                    if (newPwd.isEmpty()) throw IllegalArgumentException("新密码不能为空")
                    a.pwdDigest = state.pwdDigest(a.userName, newPwd)
                    kick(state.endSessions { it.account === a })
                }
                // the account's common certificate PIN is now set
                "2" -> {
                    val a = (req.session() ?: return@on expired()).account
                    a.status = a.status.replaceRange(3, 4, "1")
                }
                else -> throw IllegalArgumentException("toDoWhat 不正确")
            }
            Reply.text(200, "操作成功")
        }
        on("/user/checkSignin/([^/]+)/([^/]+)") { req, (_, which) ->
            val s = req.session() ?: return@on expired()
            val t = terminal(which)
            Reply.json(mapOf("isSignIn" to state.sessions.values.any { it.active && it.account === s.account && it.terminal == t }))
        }
        on("/user/updateIsAllowSamePlatformMultipleLogin/([^/]+)/([01])") { req, (_, flag) ->
            val a = (req.session() ?: return@on expired()).account
            a.other1 = a.other1.replaceRange(0, 1, flag)
            Reply.text(200, "操作成功")
        }
        on("/user/updateIsNeedPhoneAuthorSignin/([^/]+)/([01])") { req, (_, flag) ->
            val a = (req.session() ?: return@on expired()).account
            a.status = a.status.replaceRange(0, 1, flag)
            Reply.text(200, "操作成功")
        }
        on("/prj/isAllowSamePlatformLoginAtSameTimeAtGlobal") { _, _ -> Reply.json(mapOf("isAllow" to state.allowMultiLoginGlobal)) }
        on("/prj/isSysConfigPhoneAuthor") { _, _ -> Reply.json(mapOf("isNeed" to state.phoneAuthGlobal)) }

        // ---- certificate host ----
        on("/certSelect/([^/]+)/getUserCertListSummaryInfo/(\\d+)/(\\d+)") { req, (_, p, n) ->
            val s = req.session() ?: return@on expired()
            val mine = state.certs.filter { it.owner === s.account }
            Reply.json(mapOf("summaryList" to page(mine, p, n).map { certJson(it) }, "total" to mine.size))
        }
        on("/certSelect/([^/]+)/getAuthorizedCertListSummaryInfo/(out|in)/(\\d+)/(\\d+)") { req, (_, dir, p, n) ->
            val s = req.session() ?: return@on expired()
            val list = state.authorizations.filter { if (dir == "out") it.issuer === s.account else it.subject === s.account }
            Reply.json(mapOf("authorizedSlice" to page(list, p, n).map { authorizationJson(it) }, "total" to list.size))
        }
        on("/certSelect/([^/]+)/getWaitingDownloadCertList") { req, _ ->
            val s = req.session() ?: return@on expired()
            val app = req.params["AppId"].orEmpty()
            Reply.json(state.waitingDownloads.filter { it.owner === s.account && !it.downloaded && (app.isEmpty() || app == "0" || it.appId == app) }.map {
                linkedMapOf(
                    "auto_add_id" to it.id, "UserName" to it.owner.userName, "dn" to it.dn, "dnHash" to state.pwdDigest("", it.dn),
                    "Start" to "", "End" to "", "uuid" to it.id.toString(), "download_type" to "1", "ThreeId" to it.threeId,
                    "is_already_download" to "0", "insert_time" to it.insertTime, "last_update_time" to it.lastUpdate, "cert_sn" to "",
                    "casupplier" to it.caSupplier, "appid" to it.appId, "ca_download_cert_info" to "", "cert_type" to it.certType, "card_id" to it.cardId,
                )
            })
        }
        // Issue (or, with OldContainerUniqID, renew) a signing certificate from SignP10 and an encryption one from EncP10.
        on("/certApply/([^/]+)") { req, _ ->
            val s = req.session() ?: return@on expired()
            val p = req.params
            val signKey = ca.publicKeyOfRequest(p["SignP10"] ?: throw IllegalArgumentException("缺少 SignP10"))
            val encKey = p["EncP10"]?.takeIf { it.isNotEmpty() }?.let { ca.publicKeyOfRequest(it) }
            val threeId = p["ThreeId"].orEmpty()
            val waiting = if (threeId.isEmpty()) null else
                state.waitingDownloads.firstOrNull { it.owner === s.account && it.threeId == threeId && !it.downloaded } ?: return@on notFound("未找到待下载的证书")
            val subject = if (waiting != null) X500Name(waiting.dn) else X500NameBuilder(BCStyle.INSTANCE).apply {
                addRDN(BCStyle.CN, p["cn"].orEmpty().ifEmpty { s.account.realName.ifEmpty { s.account.userName } })
                p["ou"]?.takeIf { it.isNotEmpty() }?.let { addRDN(BCStyle.OU, it) }
            }.build()
            val from = Date(System.currentTimeMillis() - 60_000)
            val to = Date(from.time + 365L * 86_400_000)
            val signCert = ca.issue(signKey, subject, from, to, false)
            val encCert = encKey?.let { ca.issue(it, subject, from, to, true) }
            val old = p["OldContainerUniqID"].orEmpty().takeIf { it.isNotEmpty() && it != "0" }
            val rec = if (old != null) {
                (state.certs.firstOrNull { it.owner === s.account && it.uniqId.toString() == old } ?: return@on notFound("原证书不存在"))
                    .apply { this.signCert = signCert; this.encCert = encCert }
            } else CertRecord(state.newId(), s.account, p["containerId"] ?: p["ou"].orEmpty(), waiting?.appId ?: p["AppId"].orEmpty(),
                if (p["HasUnicalPin"] == "1") 1 else 0, signCert, encCert, PlatformState.now()).also { state.certs.add(it) }
            waiting?.apply { downloaded = true; lastUpdate = PlatformState.now() }
            Reply.json(certWithFiles(rec))
        }
        // Extend: the same keys certified again, one year past the later of now and the old end.
        on("/certDelay/([^/]+)") { req, _ ->
            val s = req.session() ?: return@on expired()
            val rec = ownCert(s, req.params) ?: return@on notFound("证书不存在或已更新")
            val from = Date(System.currentTimeMillis() - 60_000)
            val to = Date(maxOf(from.time, rec.signCert.notAfter.time) + 365L * 86_400_000)
            rec.signCert = ca.issue(rec.signCert.subjectPublicKeyInfo, rec.signCert.subject, from, to, false)
            rec.encCert = rec.encCert?.let { ca.issue(it.subjectPublicKeyInfo, it.subject, from, to, true) }
            Reply.json(certWithFiles(rec))
        }
        on("/certDownload/([^/]+)") { req, _ ->
            val s = req.session() ?: return@on expired()
            Reply.json(certWithFiles(ownCert(s, req.params) ?: return@on notFound("证书不存在")))
        }
        on("/collaborative/([^/]+)/authorizeCert") { req, _ ->
            val s = req.session() ?: return@on expired()
            val rec = ownCert(s, req.params) ?: return@on notFound("证书不存在")
            val dest = state.accountById(req.params["descUserId"]?.toLongOrNull() ?: 0) ?: return@on notFound("用户不存在")
            val notAfter = req.params["notAfter"].orEmpty()
            if (!Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}").matches(notAfter)) throw IllegalArgumentException("notAfter 格式应为 yyyy-MM-dd HH:mm:ss")
            val a = Authorization(state.newId(), rec, s.account, dest, notAfter)
            state.authorizations.add(a)
            Reply.json(mapOf("new_one_to_one_id" to a.id, "authorization_notafter" to notAfter))
        }
        on("/collaborative/([^/]+)/cancelAuthorizedCert") { req, _ ->
            val s = req.session() ?: return@on expired()
            val ids = req.params["One2OneIdStrs"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            val found = ids.map { id -> state.authorizations.firstOrNull { it.id.toString() == id && it.issuer === s.account } }
            if (ids.isEmpty() || found.any { it == null }) return@on notFound("未找到对应的授权信息")
            state.authorizations.removeAll(found.toSet())
            Reply.text(200, "操作成功")
        }

        // ---- web host ----
        on("/web/action/selectLastClientInfo/android") { _, _ ->
            val r = state.release ?: return@on notFound("暂无客户端版本")
            Reply.json(linkedMapOf("version_code" to r.versionCode, "version_name" to r.versionName, "change_list" to r.changeList,
                "client_name" to r.clientName, "is_forcibly" to r.isForcibly))
        }
        on("/web/clientDownload/(.+)") { _, (name) ->
            val r = state.release?.takeIf { it.clientName == name } ?: return@on notFound("没有该客户端")
            Reply(200, r.apk, "application/vnd.android.package-archive")
        }
        on("/web/qr/([^/]+)") { _, (id) -> Reply.json(state.qrTasks[id]?.fields ?: return@on notFound("二维码不存在")) }
        on("/web/qr/callback/([^/]+)") { req, (id) -> Reply.json(qrCallback(id, req.params)) }
        on("/extra/common/uploadNewOne2OneId") { req, _ ->
            val s = req.session() ?: return@on expired()
            val task = state.qrTasks[req.params["QrId"].orEmpty()]?.takeIf { it.fields["action_code"] == "19" } ?: return@on notFound("未找到该二维码对应的信息")
            val a = state.authorizations.firstOrNull { it.id.toString() == req.params["NewOneToOneId"] && it.issuer === s.account && it.subject === task.account }
                ?: return@on notFound("未找到该二维码对应的信息")
            task.result = mapOf("NewOneToOneId" to a.id, "AuthorAfter" to req.params["AuthorAfter"], "NewPin" to req.params["NewPin"])
            Reply.text(200, "云签授权成功")
        }
    }

    /**
     * A QR task, as a platform page would show it. Fields by action_code: "4" terminal (web|pc); "11".."16" ori_data
     * (base64) or message; "19" service_name (an account name); "21".."24" user_name, message (encrypted to that user's
     * latest certificate: 21/23 the encryption one, 22/24 the signing one; 21/22 C1C3C2, 23/24 C1C2C3); "50" type,
     * title, message. The reply names the task's URL, the text a QR code of it carries.
     */
    fun createQr(p: Map<String, String>): Map<String, Any?> {
        val code = p["action_code"].orEmpty()
        val id = state.randomHex(16)
        val callback = "${webBase()}/web/qr/callback/$id"
        var account: Account? = null
        var expected: ByteArray? = null
        val message = p["message"].orEmpty()
        val fields: Map<String, Any?> = when (code) {
            "4" -> linkedMapOf("action_code" to code, "guid" to id, "random" to state.randomDigits(6), "terminal" to p["terminal"].orEmpty().ifEmpty { "web" })
            "11", "12", "13", "14", "15", "16" -> {
                expected = p["ori_data"]?.let { Base64.getMimeDecoder().decode(it) } ?: message.toByteArray()
                linkedMapOf("action_code" to code, "qr_id" to id, "ori_data" to Base64.getEncoder().encodeToString(expected), "callback_url" to callback)
            }
            "17", "18" -> linkedMapOf("action_code" to code, "qr_id" to id, "callback_url" to callback)
            "19" -> {
                account = state.accounts[p["service_name"].orEmpty()] ?: throw IllegalArgumentException("没有该云签服务帐号")
                linkedMapOf("action_code" to code, "qr_id" to id, "service_id" to Base64.getEncoder().encodeToString(xor(account.userName.toByteArray())),
                    "callback_url" to webBase())
            }
            "21", "22", "23", "24" -> {
                account = state.accounts[p["user_name"].orEmpty()] ?: throw IllegalArgumentException("没有该用户")
                val enc = code == "21" || code == "23"
                val rec = state.certs.lastOrNull { it.owner === account && (!enc || it.encCert != null) } ?: throw IllegalArgumentException("该用户没有证书")
                val cert = if (enc) rec.encCert!! else rec.signCert
                expected = message.toByteArray()
                linkedMapOf("action_code" to code, "qr_id" to id,
                    "enc_data" to Base64.getEncoder().encodeToString(ca.encrypt(cert, expected, code == "21" || code == "22")), "callback_url" to callback)
            }
            "50" -> linkedMapOf("action_code" to code, "guid" to id, "title" to p["title"].orEmpty(), "type" to p["type"].orEmpty(),
                "message" to message, "callback" to callback)
            else -> throw IllegalArgumentException("不支持的 action_code: $code")
        }
        state.qrTasks[id] = QrTask(id, fields, account, expected)
        return mapOf("qr_id" to id, "url" to "${webBase()}/web/qr/$id", "content" to JSONObject(fields).toString())
    }

    private fun xor(b: ByteArray): ByteArray { val k = QR_KEY.toByteArray(); return ByteArray(b.size) { (b[it].toInt() xor k[it % k.size].toInt()).toByte() } }

    private fun result(code: String, msg: String) = mapOf("code" to code, "msg" to msg)

    /** What an app posts to a QR task's callback: checked against the task, kept, answered {code, msg} (code "0" = done, "200" for a decryption). */
    private fun qrCallback(id: String, p: Map<String, String>): Map<String, String> {
        val task = state.qrTasks[id] ?: return result("815", "二维码已失效")
        val code = task.fields["action_code"]
        fun cert(b64: String?) = try { ca.ownCertificate(b64 ?: "") } catch (e: Exception) { null }
        fun bytes(b64: String?) = try { Base64.getMimeDecoder().decode(b64 ?: "") } catch (e: Exception) { null }
        val reply = when (code) {
            "11", "12", "13", "14", "15", "16" -> {
                val c = cert(p["signCert"]); val sig = bytes(p["signature"])
                when {
                    c == null || sig == null || sig.isEmpty() -> result("1", "签名证书或签名值无效")
                    (if (code == "15" || code == "16") ca.verifyNoHash(c, task.expected!!, sig)
                        else if (p["signType"] == "p7") ca.verifyP7(c, task.expected!!, sig) else ca.verifyP1(c, task.expected!!, sig)) -> result("0", "签名验证通过")
                    else -> result("1", "签名验证失败")
                }
            }
            "17", "18" -> if (cert(p["signCert"] ?: p["encCert"]) != null) result("0", "证书获取成功") else result("1", "证书无效")
            "21", "22", "23", "24" ->
                if (bytes(p["oriMsg"])?.contentEquals(task.expected!!) == true) result("200", "解密成功") else result("1", "解密结果不一致")
            "50" -> when {
                p["guid"] != id -> result("1", "任务主键不一致")
                p["status"] == "3" -> result("0", "已取消")
                // signing and login tasks: the signature of the task's message by the certificate sent with it
                p["status"] == "2" && task.fields["type"].let { it == "1" || it == "4" } ->
                    if (cert(p["extMessage"])?.let { c -> ca.verifyP1(c, task.fields["message"].toString().toByteArray(), bytes(p["value"]) ?: ByteArray(0)) } == true)
                        result("0", "签名验证通过") else result("1", "签名验证失败")
                p["status"] == "2" && !p["value"].isNullOrEmpty() -> result("0", "操作结果已接收")
                else -> result("1", "操作结果不完整")
            }
            else -> result("1", "该二维码不接收回传")
        }
        if (reply["code"] == "0" || reply["code"] == "200") task.result = p
        return reply
    }

    companion object {
        const val QR_KEY = "uq2rYGKDkEB4RWq1zcMMGKJvBYQOqIie"
        val expiredMessage: String = JSONObject(linkedMapOf("code" to "801", "msg" to "登录已经过期，请重新登录", "actionCode" to "0", "data" to emptyMap<String, Any>())).toString()

        /** A JSON object's fields as text (null as ""). */
        fun fields(o: JSONObject): Map<String, String> = o.keys().asSequence().associateWith { if (o.isNull(it)) "" else o.getString(it) }

        /** The form (or JSON object) of a body, with the query's fields under it. */
        fun params(query: String?, body: ByteArray, contentType: String?): Map<String, String> {
            val m = LinkedHashMap<String, String>()
            fun form(s: String) = s.split('&').filter { it.isNotEmpty() }.forEach {
                val k = it.substringBefore('='); val v = it.substringAfter('=', "")
                try { m[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(v, "UTF-8") } catch (e: IllegalArgumentException) { }
            }
            query?.let { form(it) }
            val text = String(body, Charsets.UTF_8)
            if (contentType.orEmpty().contains("json") || text.trimStart().startsWith("{")) {
                try { m.putAll(fields(JSONObject(text))) } catch (e: JSONException) { }
            } else form(text)
            return m
        }
    }
}
