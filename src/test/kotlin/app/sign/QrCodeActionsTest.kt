/*
 * Hands QR contents built by PlatformServer.createQr to QrCodeActionHandler on a blank fragment.
 * It then checks the answer the server received for the code's qr_id and the texts the dialogs
 * showed. Setup moves BouncyCastle to the front of the provider list, clears the login, points the
 * app at the server and opens a phone session for alice. Teardown reverses each of these steps.
 * Tests that sign, decrypt or send certificates first call certificate(), which binds the local
 * softkey service, sets a PIN and has the platform issue alice a certificate. tap and enter poll
 * until the wanted text or input field appears.
 */
package app.sign

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import app.account.AccountSession
import app.account.CertInfo
import app.account.ClientFlags
import app.account.ServerUrls
import app.account.clearLoginInfo
import app.account.loadLoginCache
import app.account2.LoginFragment
import app.ui.BaseActivity
import app.ui.BaseFragment
import app.ui.PageType
import app.ui.WebExplorerFragment
import app.websocket.WebsocketClient
import com.briralia.sclandroidclient.AkaiApplication
import com.briralia.sclandroidclient.softkeyServer.SoftkeyServerService
import java.io.IOException
import java.net.Socket
import java.security.Security
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import platform.Account
import platform.CertRecord
import platform.PlatformServer
import softkey2.SetCommonPin
import softkey2.SoftkeyApi
import testsupport.pointAt

/**
 * The QR-code actions as the home page hands a scanned text to QrCodeActionHandler: codes made by the
 * platform stand-in, the answers posted back to it, keys and certificates in the local softkey server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
// the platform stand-in's TLS (SunJSSE) cannot start under Robolectric's Conscrypt provider
@ConscryptMode(ConscryptMode.Mode.OFF)
class QrCodeActionsTest {
    /**
     * Bare activity whose container 101 holds the test page, and later any page a scan opens.
     */
    class Host : BaseActivity() {
        override fun fragmentContainerId() = 101
    }

    /**
     * Empty page for the handler to act on. createView stores its view in rootView as well as
     * returning it.
     */
    class Page : BaseFragment() {
        override fun getTopBarOptions() = PageType.FG_MINE_USERINFO
        override fun createView(): View = FrameLayout(requireContext()).also { rootView = it }
    }

    /**
     * Started as each test instance is built, so every test gets a fresh server, which stop()
     * shuts down.
     */
    private val server = PlatformServer().start()
    private val userPin = "246810"
    private lateinit var host: Host
    private val page = Page()
    private lateinit var alice: Account
    /**
     * Stays null unless certificate() ran, so stop() unbinds a service only when one was bound.
     */
    private var softkey: SoftkeyServerService? = null

    @Before
    fun logInOnThePhone() {
        // the JVM's own X.509 parser knows no SM2 curve (Android's reads these certificates)
        Security.removeProvider("BC")
        Security.insertProviderAt(BouncyCastleProvider(), 1)
        clearLoginInfo()
        ClientFlags.isAppSdk = false
        pointAt(server)
        alice = account("alice")
        AccountSession.accountId = alice.id
        // The token comes from a session opened directly in the server state, so no login screen
        // is involved. The first item of the pair is the session.
        AccountSession.token = server.state.startSession(alice, "phone", "", "", true).first.token
        host = Robolectric.buildActivity(Host::class.java).setup().get()
        // The page is committed into container 101 and the looper is drained, so the page is
        // attached before any scan.
        host.supportFragmentManager.beginTransaction().add(101, page).addToBackStack(null).commit()
        idle()
    }

    @After
    fun stop() {
        Security.removeProvider("BC")
        // Puts BC back at the end of the provider list, undoing the move to the front.
        Security.addProvider(BouncyCastleProvider())
        softkey?.onUnbind(Intent())
        com.koushikdutta.async.AsyncServer.getDefault().stop(true)
        if (WebsocketClient.client.isOpen) WebsocketClient.client.close()
        server.stop()
    }

    /**
     * Each account gets a fresh id and a phone number ending in the current account count. For
     * example, the first account added to an empty map gets 13900000000 and the next gets
     * 13900000001, so numbers never collide.
     */
    private fun account(name: String) = Account(server.state.newId(), name, "", "1390000000${server.state.accounts.size}", "1", "")
        .also { server.state.accounts[name] = it }

    /** The local softkey server with a PIN and a certificate of alice issued by the platform (the session's current one). */
    private fun certificate(): CertRecord {
        // Built and bound through Robolectric, so the binder is the service's LocalBinder and the
        // service object can be reached directly.
        val binder = Robolectric.buildService(SoftkeyServerService::class.java).create().get().onBind(Intent())
        val service = (binder as SoftkeyServerService.LocalBinder).service.also { softkey = it }
        // the last test's server lets go of the port a moment after it stops
        await { if (softkeyListening()) null else true }
        // the routes and listeners AkaiApplication sets up when the service is bound
        AkaiApplication().serviceConnection.onServiceConnected(ComponentName(service, SoftkeyServerService::class.java), binder)
        // Then it waits for the opposite: the freshly bound service accepting connections on that
        // port.
        await { if (softkeyListening()) true else null }
        val api = SoftkeyApi("", host, host.packageName)
        // SetCommonPin runs inside a coroutine on the main dispatcher. call blocks until its
        // callback fires, and only the status code is checked.
        assertEquals(200, call { cb -> GlobalScope.launch(Dispatchers.Main) { SetCommonPin(cb, api, userPin).invoke(this) } }.first)
        val (code, body) = call { cb -> api.certApply(userPin, "Alice", "dept", "1", "1", false, "0", "", cb) }
        // body is the assertion message, so a failed apply shows the softkey's reply.
        assertEquals(body, 200, code)
        // The container_uniq_id in the softkey's reply picks out the one record the platform
        // stored for this certificate.
        val rec = server.state.certs.single { it.uniqId == JSONObject(body).getLong("container_uniq_id") }
        // The serial is stored in upper-case hex (serial 255 becomes FF), which marks this
        // certificate as the session's current one.
        AccountSession.accountInfo = CertInfo(signCertSn = rec.signCert.serialNumber.toString(16).uppercase())
        return rec
    }

    /**
     * A TCP connect that succeeds means the softkey server is listening. The probe socket is
     * closed at once.
     */
    private fun softkeyListening() = try { Socket("127.0.0.1", 18188).close(); true } catch (e: IOException) { false }

    /**
     * Turns an API that reports through a (code, message) callback into a blocking call. The
     * callback stores the pair, and await polls until it is set.
     */
    private fun call(start: ((Int, String) -> Unit) -> Unit): Pair<Int, String> {
        var result: Pair<Int, String>? = null
        start { code, msg -> result = code to msg }
        return await { result }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Every wait in this class gives up after 15 000 ms. A null result means keep waiting.
     */
    private fun <T> await(result: () -> T?): T = testsupport.await(15_000, result)

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Only dialogs still showing, in the order ShadowDialog recorded them, so the last one is the
     * newest.
     */
    private fun showing() = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    /** Every text a dialog or toast has shown so far. */
    private fun texts() = ShadowDialog.getShownDialogs().flatMap { views(it.window!!.decorView) }.filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Because texts() includes dismissed dialogs and toasts, a message that has already closed
     * still matches.
     */
    private fun awaitText(part: String) = await { texts().firstOrNull { it.contains(part) } }

    /** Taps [text] on the topmost dialog that shows it. */
    private fun tap(text: String, within: () -> List<View> = ::showing) {
        // reversed puts the newest dialog first, so the topmost match wins. The wait covers
        // dialogs that open a moment after the action that caused them.
        var v = await { within().reversed().flatMap { views(it) }.firstOrNull { it is TextView && it.text.toString() == text } }
        // Climbs to the nearest clickable ancestor, since the label itself may not take clicks.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    /** Types into the topmost dialog's input and confirms it. */
    private fun enter(text: String) {
        // Waits for the newest showing dialog that has an input field.
        val dialog = await { showing().lastOrNull { d -> views(d).any { it is EditText } } }
        views(dialog).filterIsInstance<EditText>().first().setText(text)
        // The confirm button is searched only inside that dialog, so another dialog's confirm is
        // never pressed.
        tap("确定") { listOf(dialog) }
    }

    private fun qr(vararg fields: Pair<String, String>): Pair<String, String> {
        // createQr returns the task as a map, holding the qr_id to look up the answer and the
        // content to scan.
        val task = server.createQr(mapOf(*fields))
        return task["qr_id"] as String to task["content"] as String
    }

    private fun scan(content: String) {
        // Each scan uses a new handler on the same page, then drains the main looper so dialogs
        // are posted.
        QrCodeActionHandler(page, content).handleActionCode()
        idle()
    }

    /**
     * Polls the server until it has an answer for this qr_id.
     */
    private fun result(qrId: String) = await { server.qrResult(qrId) }

    /**
     * Values arrive base64 encoded without line wraps.
     */
    private fun b64(s: Any?) = Base64.decode(s as String, Base64.NO_WRAP)

    @Test
    fun scanLoginLogsTheWebPageInWithThePhonesAccount() {
        WebsocketClient.context = host.application
        // The websocket is connected before the login code is scanned.
        assertTrue(WebsocketClient.connectAndWait())
        val (qrId, content) = qr("action_code" to "4", "terminal" to "web")
        scan(content)
        val login = result(qrId)
        assertEquals("alice", login["user_name"])
        // The token the server received must belong to an active session on the web terminal.
        assertTrue(server.state.activeSession(login["token"] as String, null)!!.terminal == "web")
    }

    @Test
    fun signActionSignsTheDataAndSendsBothCertificates() {
        val rec = certificate()
        // Action 11 carries a message. The answer must be a p7 signature that the platform
        // verifies with alice's signing certificate, sent with the encryption certificate and its
        // serial.
        val (qrId, content) = qr("action_code" to "11", "message" to "合同原文")
        scan(content)
        // The PIN dialog comes after the scan. The PIN set in certificate() unlocks the key.
        enter(userPin)
        val sent = result(qrId)
        assertEquals("p7", sent["signType"])
        assertTrue(server.ca.verifyP7(rec.signCert, "合同原文".toByteArray(), b64(sent["signature"])))
        assertEquals(rec.encCert, server.ca.ownCertificate(sent["encCert"] as String))
        // Here the serial is lower-case hex, unlike the upper-case form kept in the account info.
        assertEquals(rec.encCert!!.serialNumber.toString(16), sent["encCertSN"])
        awaitText("签名验证通过")
    }

    @Test
    fun noHashSignActionSignsTheGivenDigest() {
        val rec = certificate()
        // A 32-byte digest holding 0, 1, … 31, which action 15 must sign as given, answering with
        // a p1 signature.
        val digest = ByteArray(32) { it.toByte() }
        val (qrId, content) = qr("action_code" to "15", "ori_data" to Base64.encodeToString(digest, Base64.NO_WRAP))
        scan(content)
        enter(userPin)
        val sent = result(qrId)
        assertEquals("p1", sent["signType"])
        assertEquals(rec.signCert, server.ca.ownCertificate(sent["signCert"] as String))
        awaitText("签名验证通过")
    }

    @Test
    fun certificateActionsSendTheSigningOrTheEncryptionCertificate() {
        val rec = certificate()
        // Actions 17 and 18 ask for no PIN. Each answer carries only the requested certificate.
        val (signQr, signContent) = qr("action_code" to "17")
        scan(signContent)
        assertEquals(rec.signCert, server.ca.ownCertificate(result(signQr)["signCert"] as String))
        val (encQr, encContent) = qr("action_code" to "18")
        scan(encContent)
        assertEquals(rec.encCert, server.ca.ownCertificate(result(encQr)["encCert"] as String))
    }

    @Test
    fun decryptActionSendsBackThePlaintext() {
        certificate()
        // The decrypted text returns base64 encoded in oriMsg, with isEnc set to false.
        val (qrId, content) = qr("action_code" to "21", "user_name" to "alice", "message" to "机密文件")
        scan(content)
        enter(userPin)
        val sent = result(qrId)
        assertEquals("机密文件", String(b64(sent["oriMsg"])))
        assertEquals("false", sent["isEnc"])
        await { texts().firstOrNull { it == "解密成功" } }
    }

    @Test
    fun cloudSignAuthorizationHandsTheCertificateToTheServiceAccount() {
        val rec = certificate()
        // The service account named in the code must exist on the server before the scan.
        val service = account("cloudsign")
        val (qrId, content) = qr("action_code" to "19", "service_name" to "cloudsign")
        scan(content)
        enter(userPin)
        // After the PIN, a second input dialog asks for a value, and 2 is entered.
        enter("2")
        val sent = result(qrId)
        val granted = server.state.authorizations.single()
        // The single authorization must link rec, issued by alice, to the service account.
        assertEquals(listOf(rec, alice, service), listOf(granted.cert, granted.issuer, granted.subject))
        assertEquals(granted.id, sent["NewOneToOneId"])
        awaitText("云签授权成功")
    }

    @Test
    fun aLiveCloudSignAuthorizationIsCancelledBeforeTheNewOne() {
        certificate()
        account("cloudsign")
        val (firstQr, first) = qr("action_code" to "19", "service_name" to "cloudsign")
        scan(first)
        enter(userPin)
        enter("1")
        // The first authorization's id is kept, so the test can show that the second one replaces
        // it.
        val old = result(firstQr)["NewOneToOneId"]

        val (qrId, content) = qr("action_code" to "19", "service_name" to "cloudsign")
        scan(content)
        // Scanning again while that authorization is still live brings this warning instead of the
        // PIN prompt. The chosen option cancels the old authorization and runs the flow again.
        awaitText("该证书的云签功能授权尚未过期")
        tap("取消原授权并重新授权")
        enter(userPin)
        enter("3")
        val sent = result(qrId)
        // single shows the old authorization is gone, not merely joined by a new one.
        val renewed = server.state.authorizations.single()
        assertEquals(renewed.id, sent["NewOneToOneId"])
        assertTrue(renewed.id != old)
    }

    @Test
    fun taskSignAndDecryptAnswerTheTaskWithTheirResult() {
        val rec = certificate()
        // Task 50 of type 1 signs its message. The first confirm accepts the task, and the PIN
        // comes after it.
        val (signQr, sign) = qr("action_code" to "50", "type" to "1", "title" to "合同签署", "message" to "同意")
        scan(sign)
        tap("确定")
        enter(userPin)
        val signed = result(signQr)
        // status must be 2 here, while a cancelled task answers 3. value must be a p1 signature
        // over the message bytes.
        assertEquals("2", signed["status"])
        assertTrue(server.ca.verifyP1(rec.signCert, "同意".toByteArray(), b64(signed["value"])))

        val secret = "解密内容".toByteArray()
        // The cipher is made by the platform CA for rec's encryption certificate and sent as a
        // type 3 task.
        val cipher = Base64.encodeToString(server.ca.encrypt(rec.encCert!!, secret, true), Base64.NO_WRAP)
        val (decQr, dec) = qr("action_code" to "50", "type" to "3", "title" to "文件解密", "message" to cipher)
        scan(dec)
        tap("确定")
        enter(userPin)
        val decrypted = result(decQr)
        // the plaintext travels SM4-encrypted under the task key
        assertArrayEquals(secret, CryptoUtils.sm4Process(b64(decrypted["value"]), false, b64("F23jvA3IGJH/JkWkSg9lAN==")))
        // extMessage carries the encryption certificate that decrypted the value.
        assertEquals(rec.encCert, server.ca.ownCertificate(decrypted["extMessage"] as String))
    }

    @Test
    fun taskEncryptSendsTheCipherForTheUsersEncryptionKey() {
        certificate()
        // Type 2 asks for no PIN. The cipher sent back is checked by decrypting it through the
        // softkey with the PIN.
        val (qrId, content) = qr("action_code" to "50", "type" to "2", "title" to "加密", "message" to "明文")
        scan(content)
        tap("确定")
        val sent = result(qrId)
        val api = SoftkeyApi("", host, host.packageName)
        val (_, body) = call { cb -> api.decryptData(userPin, b64(sent["value"]), true, true, cb) }
        assertEquals("明文", String(b64(JSONObject(body).getString("oriData"))))
    }

    @Test
    fun aWrongPinOrAnExpiredCertificateSignsNothing() {
        val rec = certificate()
        val (qrId, content) = qr("action_code" to "12", "message" to "x")
        scan(content)
        // A wrong PIN must end with the failure message and post nothing.
        enter("000000")
        awaitText("签名失败，失败原因：PIN码错误")

        // past is one day ago. The reissued certificate keeps the key and subject but was valid
        // only from two days ago until then.
        val past = Date(System.currentTimeMillis() - 86_400_000)
        rec.signCert = server.ca.issue(rec.signCert.subjectPublicKeyInfo, rec.signCert.subject, Date(past.time - 86_400_000), past, false)
        // The softkey queries rec by its uniqId, which must succeed before the same code is
        // scanned again with the right PIN.
        assertEquals(200, call { cb -> SoftkeyApi("", host, host.packageName).queryByTime(rec.uniqId, cb) }.first)
        scan(content)
        enter(userPin)
        awaitText("证书已经过期")
        // Neither attempt left an answer for the code.
        assertNull(server.qrResult(qrId))
    }

    @Test
    fun switchServerPointsTheAppAtTheProjectAndAsksForALogin() {
        // The config lists, separated by commas: host, web port, api port, cert port and project
        // name.
        val conf = "127.0.0.1,${server.webPort},${server.apiPort},${server.certPort},示范项目".toByteArray()
        // The config is XORed with the repeating key and then base64 encoded, the form
        // default_conf is read in.
        val defaultConf = Base64.encodeToString(xorRepeated(conf, "uq2rYGKDkEB4RWq1zcMMGKJvBYQOqIie".toByteArray()), Base64.NO_WRAP)
        // Host and api port are blanked, so the checks below pass only if the switch wrote them.
        AccountSession.host = ""
        ServerUrls.apiPort = ""
        scan(JSONObject().put("action_code", "20").put("default_conf", defaultConf).toString())
        awaitText("<示范项目>")
        tap("切换")
        val ports = listOf(server.apiPort, server.certPort, server.webPort).map { it.toString() }
        assertEquals(ports, listOf(ServerUrls.apiPort, ServerUrls.certPort, ServerUrls.webPort))
        assertEquals("示范项目", AccountSession.companyName)
        // Switching servers clears the login token.
        assertEquals("", AccountSession.token)
        // saved with the (cleared) login
        AccountSession.host = ""
        // Reloading the cache with a blank host shows that the new host and ports were saved.
        loadLoginCache(host)
        assertEquals("127.0.0.1", AccountSession.host)
        assertEquals(ports, listOf(AccountSession.apiPort, AccountSession.certPort, AccountSession.webPort))
        // The login offer opens LoginFragment in container 101.
        tap("登录")
        assertTrue(host.supportFragmentManager.findFragmentById(101) is LoginFragment)
    }

    @Test
    fun linkActionsOpenTheBrowserOrTheAppsWebPage() {
        // Codes 25 to 27 are literal JSON, with no task on the server. 25 shows a dialog text, 26
        // starts an activity with the callback URL, and 27 opens the URL in WebExplorerFragment.
        scan("""{"action_code":"25"}""")
        awaitText("SafeSign-Token")
        scan("""{"action_code":"26","callback_url":"https://example.com/help"}""")
        assertEquals("https://example.com/help", shadowOf(host).nextStartedActivity.dataString)
        scan("""{"action_code":"27","callback_url":"http://127.0.0.1:${server.webPort}/web/qr/none"}""")
        val web = host.supportFragmentManager.findFragmentById(101) as WebExplorerFragment
        assertEquals("http://127.0.0.1:${server.webPort}/web/qr/none", web.arguments!!.getString("EXTRA_URL"))
        // A URL without a scheme gets an error message and starts no activity.
        scan("""{"action_code":"26","callback_url":"ftp.example.com"}""")
        awaitText("网址不正确")
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun refusedUnknownAndLoggedOutScansDoNothing() {
        // An unknown code gets the unsupported message.
        scan("""{"action_code":"99"}""")
        awaitText("尚未支持该操作")
        // With isAppSdk set, the login code is refused. Once the login is cleared, the same code
        // asks the user to log in instead.
        ClientFlags.isAppSdk = true
        val (qrId, content) = qr("action_code" to "4", "terminal" to "web")
        scan(content)
        awaitText("公共环境客户端不支持该操作")
        ClientFlags.isAppSdk = false
        clearLoginInfo()
        scan(content)
        awaitText("请先登录")
        // Plain base64 of a,b, not XORed, must fail to parse as a project config.
        scan("""{"action_code":"20","default_conf":"${Base64.encodeToString("a,b".toByteArray(), Base64.NO_WRAP)}"}""")
        awaitText("项目配置解析失败")
        // None of these scans answered the code.
        assertNull(server.qrResult(qrId))
    }

    @Test
    fun aTaskNeedsItsFieldsAndCanBeRefused() {
        // A task without a guid is rejected first. With a guid but no message, it is rejected for
        // the missing original text.
        scan("""{"action_code":"50","type":"1","title":"t","callback":"x"}""")
        awaitText("未获取到任务主键")
        scan("""{"action_code":"50","guid":"g","type":"1","title":"t","callback":"x"}""")
        awaitText("未获取到待签名原文")
        val (qrId, content) = qr("action_code" to "50", "type" to "1", "title" to "签署", "message" to "m")
        scan(content)
        // Cancelling answers the task with status 3.
        tap("取消")
        assertEquals("3", result(qrId)["status"])
        awaitText("已取消")
        // A type 4 task whose callback URL the server does not serve. Cancelling it ends in a
        // callback failure message.
        scan("""{"action_code":"50","guid":"g","type":"4","title":"t","message":"m","callback":"http://127.0.0.1:${server.webPort}/web/none"}""")
        tap("取消")
        awaitText("结果回调失败")
    }
}
