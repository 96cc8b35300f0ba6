/*
 * Exercises FgHome, the home page, inside a Host. The tests switch its two tabs, use the first
 * tab's menu and run the certificate application flow with its common PIN and project choice. They
 * also check what the page does on resume: adopting a default certificate, warning of a weak
 * password and extending a certificate near its end. Other tests send websocket broadcasts to it,
 * start HomeActivity to meet its signing check, and feed scan results back. Container 101 holds
 * the top page in Host and 103 holds FgHome's child for the current tab.
 */
package app.cert

import account.AboutUsFragment
import account.PasswordModifyFragment
import android.app.Application
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import com.huawei.hms.hmsscankit.ScanKitActivity
import com.huawei.hms.ml.scan.HmsScan
import app.account.AccountSession
import app.account2.LoginFragment
import app.websocket.WebsocketClient
import app.account.CertInfo
import app.cert.list.CertListFragment
import com.briralia.sclandroidclient.pages.OtherFunctionActivity
import org.json.JSONArray
import org.json.JSONObject
import android.widget.TextView
import app.account.ClientFlags
import app.account.loadLoginCache
import app.account.saveLoginCache
import com.briralia.sclandroidclient.pages.HomeActivity
import java.util.Date
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import platform.PlatformState
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home page (FgHome): its two tabs, the first tab's menu with the certificate application, and what it does on resume. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeTest : CertTestBase() {

    @Before
    fun freshHome() {
        // Stops a job and drops a receiver that an earlier test's FgHome may have left in this
        // static state.
        CertGlobalState.pendingJob?.cancel()
        CertGlobalState.webSocketReceiver = null
    }

    private fun top(host: Host) = host.supportFragmentManager.findFragmentById(101)

    /**
     * The tab page inside FgHome's own container 103.
     */
    private fun child(host: Host) = (top(host) as FgHome).childFragmentManager.findFragmentById(103)

    /** Logs alice in on the login page with [pwd]; the page closes when the login is done. */
    private fun logInAs(pwd: String) {
        // Stores the digest of pwd for alice on the platform, so the login page's request is
        // accepted with it.
        alice.pwdDigest = platform.state.pwdDigest("alice", pwd)
        AccountSession.nodeName = platform.state.nodeName
        val host = open(LoginFragment())
        (top(host) as LoginFragment).run {
            inputUserName.setText("alice")
            inputPwd.setText(pwd)
            commitBtn.getChildAt(0).performClick()
        }
        // The login page finishes its activity once the login completes.
        await { host.isFinishing.takeIf { it } }
        WebsocketClient.client.close()
    }

    @Test
    fun tabsSwitchAndTheMenuOpensItsPages() {
        val host = open(FgHome())
        // The first tab's page is shown by default.
        assertEquals(CertFragment::class, child(host)!!::class)
        tap(host, "我的")
        assertEquals(MineFragment::class, child(host)!!::class)
        tap(host, "首页")
        assertEquals(CertFragment::class, child(host)!!::class)
        // Each menu entry opens its page on top in container 101; popping the back stack returns
        // to FgHome before the next entry.
        for ((item, page) in listOf("证书列表" to CertListFragment::class, "关于我们" to AboutUsFragment::class)) {
            tap(host, item)
            assertEquals(page, top(host)!!::class)
            host.supportFragmentManager.popBackStackImmediate()
            idle()
        }
    }

    @Test
    fun firstApplicationSetsTheCommonPinThenAppliesInThePickedProject() {
        // The real name and ID number end up in the certificate's subject and container id.
        platform.setRealName("alice", "爱丽丝", "110101199001011234")
        val host = open(FgHome())
        tap(host, "证书申请")
        tap(host, "设置通用证书PIN码")
        // The same PIN twice sets the common PIN, after which the project list appears.
        fill(host, "确定", pin, pin)
        await { shown(host, "示例项目").takeIf { it } }
        tap(host, "示例项目")
        await { shown(host, "证书申请成功").takeIf { it } }
        // The fourth status character becomes 1 both in the session and on the platform; in the
        // cancelled case below it stays 0.
        assertEquals("0001" to '1', AccountSession.accountStatus to alice.status[3])
        val cert = platform.state.certs.single()
        assertEquals(listOf(alice, "1", "110101199001011234"), listOf(cert.owner, cert.appId, cert.containerId))
        assertTrue(cert.signCert.subject.toString().contains("CN=爱丽丝"))
    }

    @Test
    fun anAccountOfTheDownloadListDownloadsItsWaitingCertificate() {
        softkeyCert()
        // A waiting download for alice, registered before she logs in through the login page.
        val threeId = platform.addWaitingDownload("alice", "CN=Alice,OU=dept", "1")
        logInAs("Alice-2024")
        // The password login marks the account as new-version. Application then asks for the PIN
        // and downloads, with no project to pick.
        assertEquals("true", AccountSession.isNewVersionAccount)
        val host = open(FgHome())
        tap(host, "证书申请")
        await { shown(host, "输入证书PIN码").takeIf { it } }
        fill(host, "确定", pin)
        await { shown(host, "证书下载成功").takeIf { it } }
        assertTrue(platform.state.waitingDownloads.single { it.threeId == threeId }.downloaded)
        // The softkeyCert record plus the downloaded one.
        assertEquals(2, platform.state.certs.size)
    }

    @Test
    fun theFirstCertificateBecomesTheDefaultOnResume() {
        val rec = softkeyCert()
        // Without a session certificate, resuming FgHome adopts alice's first one.
        AccountSession.accountInfo = CertInfo()
        open(FgHome())
        await { AccountSession.accountInfo.containerUniqId.takeIf { it == rec.uniqId } }
    }

    @Test
    fun aWebsocketListOfRequestsOpensTheRequestPage() {
        val host = open(FgHome())
        // A request list under action code 6; the broadcast action is the package name and the
        // JSON travels in KeyWebSocketBroadcast.
        val data = JSONArray().put(JSONObject().put("action_code", "3").put("guid", "g").put("random", "123456"))
        host.sendBroadcast(Intent(host.packageName).putExtra("KeyWebSocketBroadcast",
            JSONObject().put("code", "200").put("msg", "").put("actionCode", "6").put("data", data).toString()))
        idle()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The page starts OtherFunctionActivity and passes the data array on unchanged inside a
        // bundle extra.
        assertEquals(OtherFunctionActivity::class.java.name, started.component!!.className)
        assertEquals(data.toString(), started.getBundleExtra("KeySignInRequestList")!!.getString("KeySignInRequestList"))
    }

    @Test
    fun aWeakPasswordIsToldOnResumeAndLeadsToItsChange() {
        // abc123 has six characters, under the eight the warning asks for.
        logInAs("abc123")
        val host = open(FgHome())
        assertTrue(shown(host, "您的密码复杂度不符合要求，至少8位且含字母和数字，请及时修改密码"))
        // The warning's link opens the password change page.
        tap(host, "去修改>>")
        assertEquals(PasswordModifyFragment::class, top(host)!!::class)
    }

    @Test
    fun theCommonPinMustBeGivenTwiceAlike() {
        val host = open(FgHome())
        tap(host, "证书申请")
        tap(host, "设置通用证书PIN码")
        // Empty PINs are refused first, then a mismatched repetition, each shown at once.
        fill(host, "确定", "", "")
        assertTrue(shown(host, "证书PIN码不能为空"))
        fill(host, "确定", pin, "135")
        assertTrue(shown(host, "两次输入的证书PIN码不一致"))
        val dialogs = ShadowDialog.getShownDialogs().size
        // Cancelling closes the PIN dialog without opening another, and the status keeps 0 in its
        // fourth place.
        tap(host, "取消")
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertEquals("0000" to '0', AccountSession.accountStatus to alice.status[3])
    }

    @Test
    fun applicationStopsWithoutRealNameAndForAProjectThatHasACertificate() {
        // The account has no real name yet, so the first application stops there.
        softkeyCert()
        val host = open(FgHome())
        tap(host, "证书申请")
        await { shown(host, "示例项目").takeIf { it } }
        tap(host, "示例项目")
        await { shown(host, "该帐号尚未实名，无法申请证书").takeIf { it } }
        tap(host, "知道了")
        // With a real name the same project is refused because softkeyCert already applied in it,
        // and no second certificate is made.
        platform.setRealName("alice", "Alice", "110101")
        tap(host, "证书申请")
        await { shown(host, "示例项目").takeIf { it } }
        tap(host, "示例项目")
        await { shown(host, "该项目已经申请过证书，请在证书列表中查看").takeIf { it } }
        assertEquals(1, platform.state.certs.size)
    }

    @Test
    fun anAccountStatusOfAnotherShapeEndsTheLogin() {
        // Two characters instead of the four the status has elsewhere; starting an application
        // then clears the token and asks for a new login.
        AccountSession.accountStatus = "01"
        val host = open(FgHome())
        tap(host, "证书申请")
        assertEquals("", AccountSession.token)
        assertTrue(shown(host, "登录已经过期，请重新登录"))
    }

    /**
     * Sends a websocket message the same way as the request-list test: code, empty msg, actionCode
     * and data as one JSON string.
     */
    private fun broadcast(host: Host, code: String, actionCode: String, data: Any) =
        host.sendBroadcast(Intent(host.packageName).putExtra("KeyWebSocketBroadcast",
            JSONObject().put("code", code).put("msg", "").put("actionCode", actionCode).put("data", data).toString()))

    @Test
    fun websocketExpiryEndsTheLoginAndALoggedOutAppSdkTakesItsConfirmedToken() {
        val host = open(FgHome())
        // Code 801 clears the session token.
        broadcast(host, "801", "0", JSONObject())
        await { AccountSession.token.takeIf { it.isEmpty() } }
        // In app-sdk mode, action 3 answers a sign-in. A can_sign_in of 102 shows a refusal; 101
        // with a token installs that token and finishes the host.
        ClientFlags.isAppSdk = true
        broadcast(host, "200", "3", JSONObject().put("can_sign_in", "102"))
        await { shown(host, "禁止登录！").takeIf { it } }
        broadcast(host, "200", "3", JSONObject().put("can_sign_in", "101").put("token", "t-confirmed"))
        await { AccountSession.token.takeIf { it == "t-confirmed" } }
        assertTrue(host.isFinishing)
    }

    @Test
    fun aCertificateNearItsEndIsExtendedOnResume() {
        val rec = softkeyCert()
        AccountSession.isNewVersionAccount = "true"
        val now = Date()
        // Reissued to end in 30 days: 30 * 86_400_000 is 2_592_000_000 ms, beyond Int range, hence
        // the Long literal. The session's end and its serial, in upper-case hex, are set to match.
        rec.signCert = platform.ca.issue(rec.signCert.subjectPublicKeyInfo, rec.signCert.subject, now, Date(now.time + 30 * 86_400_000L), false)
        AccountSession.accountInfo.notAfter = PlatformState.now(date = rec.signCert.notAfter)
        AccountSession.accountInfo.signCertSn = rec.signCert.serialNumber.toString(16).uppercase()
        open(FgHome())
        // The extended certificate runs more than 300 days from now, and the session takes its new
        // end.
        await { rec.signCert.takeIf { it.notAfter.time - now.time > 300 * 86_400_000L } }
        await { AccountSession.accountInfo.notAfter.takeIf { it == PlatformState.now(date = rec.signCert.notAfter) } }
    }

    @Test
    fun theSigningCheckRefusesThisBuildAndEndsTheLogin() {
        // The login is saved first, so the cleared token can be read back from the cache after the
        // check fails.
        saveLoginCache(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Starting HomeActivity runs the signing check, which refuses here and shows its dialog.
        await { ShadowDialog.getShownDialogs().firstOrNull { d -> views(d.window!!.decorView).any { it is TextView && it.text.contains("滨海软盾疑似被篡改，无法正常使用，即将退出应用") } } }
        loadLoginCache(RuntimeEnvironment.getApplication())
        assertEquals("", AccountSession.token)
        // Dismissing the dialog finishes the activity.
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aScannedPlatformLinkIsFetchedAndItsActionDone() {
        val rec = softkeyCert()
        // Camera and media permissions are granted so scanning starts without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO")
        // A platform QR whose action code is 17; the map gives its url and qr_id.
        val qr = platform.createQr(mapOf("action_code" to "17"))
        val host = open(FgHome())
        // Taps the page's last clickable FrameLayout and returns the intent it started for a
        // result.
        val scan = {
            views(top(host)!!.requireView()).filterIsInstance<FrameLayout>().last { it.isClickable }.performClick()
            idle()
            shadowOf(host).nextStartedActivityForResult.intent
        }
        val first = scan()
        // the scanner the app starts is the one its manifest declares
        assertEquals(ScanKitActivity::class.java.name, host.packageManager.resolveActivity(first, 0)!!.activityInfo.name)
        // The scan result carries the QR's url; the page fetches it and sends back the softkey's
        // signing certificate.
        shadowOf(host).receiveResult(first, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", HmsScan(qr["url"] as String)))
        val sent = await { platform.qrResult(qr["qr_id"] as String) }
        assertEquals(rec.signCert, platform.ca.ownCertificate(sent["signCert"] as String))
        // A successful result with no data intent ends in the failure message.
        shadowOf(host).receiveResult(scan(), Activity.RESULT_OK, null)
        await { shown(host, "扫码失败,data为null").takeIf { it } }
    }
}
