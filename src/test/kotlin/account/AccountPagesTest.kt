/*
 * Drives the account setting pages in a Robolectric activity, with the app pointed at a
 * PlatformServer on loopback. Most tests first sign up and sign in through the server's HTTP API
 * and copy the reply into AccountSession. They then stack fragments in a Host activity, tap
 * visible text, and wait with await until the page or the server state shows the result. Buttons,
 * toasts and dialogs are found by scanning the TextViews of the activity window and of every
 * showing dialog. The main looper is drained after each step so queued UI work runs before the
 * next check, and server state is read under its lock.
 */
package account

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.account.AccountSession
import app.account.ClientFlags
import app.account.ServerUrls
import app.account.clearLoginInfo
import app.account.loadLoginCache
import app.sign.HttpClient
import app.sign.encodeBase64Utf8
import app.ui.BaseActivity
import app.ui.BaseFragment
import app.ui.PageType
import app.ui.WebExplorerFragment
import app.account2.LoginFragment
import app.websocket.WebsocketClient
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import platform.PlatformServer
import views.QmuiLoadingButton
import testsupport.pointAt
import testsupport.await

/** The account pages through the app's own fragments, against the platform stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountPagesTest {
    /**
     * Every page in these tests is placed in, and looked up under, container id 101.
     */
    class Host : BaseActivity() {
        override fun fragmentContainerId() = 101
    }

    /** The page the account pages are opened from (the home page in the app). */
    class Home : BaseFragment() {
        /**
         * Home has only an empty FrameLayout, because tests only check whether it is back on top
         * after a page closes.
         */
        override fun getTopBarOptions(): PageType = PageType.FG_HOME
        override fun createView(): View = FrameLayout(requireContext())
    }

    /**
     * JUnit builds a new instance for each test, so each test gets its own server with fresh
     * state; stop() shuts it down afterwards.
     */
    private val server = PlatformServer().start()

    /**
     * Runs before each test. It clears any login an earlier test left in AccountSession and
     * selects the non-SDK client, which shows every settings row. It then hands this test's server
     * to pointAt.
     */
    @Before
    fun pointTheAppAtTheStandIn() {
        clearLoginInfo()
        ClientFlags.isAppSdk = false
        pointAt(server)
    }

    /**
     * The websocket client and ClientFlags are process-wide objects, so they are closed or reset
     * here to keep one test's state from reaching the next.
     */
    @After
    fun stop() {
        WebsocketClient.client.close()
        ClientFlags.attemptCount = 0
        server.stop()
    }

    /**
     * Runs everything queued on the main looper: clicks, fragment transactions and callbacks
     * posted from network threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * HttpClient.post answers through a callback; await blocks the test until the callback has set
     * result, and its pair is returned.
     */
    private fun post(url: String, fields: Map<String, String>): Pair<Int, String> {
        var result: Pair<Int, String>? = null
        HttpClient.post(url, HashMap(fields), "test") { result = it }
        return await { result }
    }

    /** Registers an account and logs it in on [terminal]; the reply becomes the app's session. */
    private fun logIn(name: String = "amy01", phone: String = "13800000011", pwd: String = "Pwd-1234"): JSONObject {
        // Sign-up needs a phone code, so one is requested first and then read back from the server
        // with verifyCode. The password is sent under UserPwdHash as encodeBase64Utf8 of the plain
        // text.
        post("${ServerUrls.sendVerifyCodeUrl}/2", mapOf("TargetAddress" to phone))
        val form = mapOf("UserName" to name, "UserPwdHash" to encodeBase64Utf8(pwd), "Phone" to phone, "PhoneVerifyCode" to server.verifyCode(phone)!!)
        assertEquals(200, post("${ServerUrls.ApiBaseUrl}/user/signUp/1", form).first)
        // The reply to the phone sign-in is the user JSON; loading it into AccountSession gives
        // the pages under test a token.
        val user = JSONObject(logInOn("phone", name, pwd))
        AccountSession.updateFromJson(user)
        return user
    }

    /**
     * Each call opens another session for the same account under the given terminal name, and the
     * terminal list test counts these sessions.
     */
    private fun logInOn(terminal: String, name: String = "amy01", pwd: String = "Pwd-1234"): String {
        val reply = post("${ServerUrls.ApiBaseUrl}/user/signIn/$terminal", mapOf("UserName" to name, "UserPwdHash" to encodeBase64Utf8(pwd)))
        assertEquals(200, reply.first)
        return reply.second
    }

    /** Opens [pages] one over the other, the first on an empty activity. */
    private fun open(vararg pages: BaseFragment): Host {
        // setup() brings the activity to the resumed state. Each page replaces the previous one
        // and is added to the back stack, so closing pages uncovers the earlier ones. For example,
        // open(Home(), UserInfoFragment(), PhoneAuthFragment()) leaves PhoneAuthFragment on top
        // with two entries below it.
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        for (page in pages) {
            host.supportFragmentManager.beginTransaction().replace(101, page).addToBackStack(null).commit()
            idle()
        }
        return host
    }

    /**
     * The fragment in container 101 is the page the user currently sees.
     */
    private fun top(host: Host) = host.supportFragmentManager.findFragmentById(101)

    /**
     * Depth-first, in child order; buttons are included because they are TextViews.
     */
    private fun textViews(root: View): List<TextView> = when (root) {
        is TextView -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { textViews(root.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Only dialogs still showing count. Toasts are found in this list too, which closeToast relies
     * on.
     */
    private fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /**
     * The activity's decor view comes first, then the decor view of each showing dialog.
     */
    private fun windows(host: Host) = listOf(host.window.decorView) + dialogs().map { it.window!!.decorView }

    /**
     * A view matches only if its text is exactly equal and it is actually visible (isShown).
     */
    private fun shown(host: Host, text: String) = windows(host).flatMap { textViews(it) }.any { it.isShown && it.text.toString() == text }

    private fun waitFor(host: Host, text: String) = await { if (shown(host, text)) true else null }

    /** Taps the (clickable parent of the) text shown on the page or a dialog. */
    private fun tap(host: Host, text: String) {
        // first() fails the test if no visible view has the text. Labels are usually not clickable
        // themselves, so the loop climbs to the nearest clickable ancestor, such as a row or a
        // dialog button.
        var v: View = windows(host).flatMap { textViews(it) }.first { it.isShown && it.text.toString() == text }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    /** Closes the toast showing [text] (as its two seconds running out would). */
    private fun closeToast(text: String) {
        // The toast counts once a showing dialog contains the text, so this also asserts that the
        // toast appeared. Dismissing it lets the next step run at once.
        val toast = await { dialogs().firstOrNull { d -> textViews(d.window!!.decorView).any { it.text.toString() == text } } }
        toast.dismiss()
        idle()
    }

    private fun press(button: QmuiLoadingButton) {
        // The click goes to the button's first child view, not to the QmuiLoadingButton itself.
        button.getChildAt(0).performClick()
        idle()
    }

    /**
     * The server thread writes accounts while it answers requests, so the account record is read
     * under server.state.lock.
     */
    private fun account() = synchronized(server.state.lock) { server.state.accounts["amy01"]!! }

    /**
     * Lists the terminal names of sessions still marked active, to check which logins a forced
     * offline or a logout ended.
     */
    private fun activeTerminals() = synchronized(server.state.lock) { server.state.sessions.values.filter { it.active }.map { it.terminal } }

    @Test
    fun phoneAuthPageShowsBothSettingsAndTogglesTheAccountsOwn() {
        logIn()
        val host = open(PhoneAuthFragment())
        val page = top(host) as PhoneAuthFragment
        // The platform-wide setting loads from the server, so the test waits for its label before
        // reading the account's own switch text.
        await { if (page.sysConfShow.text == "已关闭") true else null }
        assertEquals("已关闭", page.switchText.text.toString())

        // Tapping the row opens a confirmation dialog. Only after the confirm tap does the change
        // go to the server and the switch flip.
        tap(host, "手机授权开关")
        assertTrue(shown(host, "将要\"开启\"账号在电脑和网页端的登录手机验证功能，是否继续?"))
        tap(host, "确定")
        closeToast("操作成功")
        assertTrue(page.switch.isChecked)
        assertEquals("已开启", page.switchText.text.toString())
        // The first character of the status string carries this setting, both in the client copy
        // and in the server's account record.
        assertEquals('1', AccountSession.accountStatus[0])
        assertEquals('1', account().status[0])

        // the refresh icon asks again: the platform has since turned phone login checks on for everyone
        server.state.phoneAuthGlobal = true
        // The view with id 109 is found and clicked directly, because it shows no text to tap.
        page.topBar.findViewById<View>(109).performClick()
        await { if (page.sysConfShow.text == "已开启") true else null }
    }

    @Test
    fun multiTerminalPageShowsBothSettingsAndTogglesTheAccountsOwn() {
        logIn()
        val host = open(MultiClientSigninFragment())
        val page = top(host) as MultiClientSigninFragment
        await { if (page.sysConfShow.text == "允许") true else null }
        assertEquals("禁止", page.switchText.text.toString())

        // a tap on the switch itself goes to its row, which asks first
        val at = IntArray(2).also { page.switch.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            host.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + page.switch.width / 2f, at[1] + page.switch.height / 2f, 0))
        idle()
        // The switch stays off while the confirmation is still open.
        assertFalse(page.switch.isChecked)
        tap(host, "确定")
        closeToast("操作成功")
        assertTrue(page.switch.isChecked)
        assertEquals("允许", page.switchText.text.toString())
        // This setting is stored in the first character of accountFlags in the client and of
        // other1 on the server.
        assertEquals('1', AccountSession.accountFlags[0])
        assertEquals('1', account().other1[0])
    }

    @Test
    fun terminalListShowsWhoIsOnlineAndForcesATerminalOffline() {
        logIn()
        // Together with the phone login from logIn, the account now has three sessions: phone, pc
        // and sdk.
        logInOn("pc")
        logInOn("sdk")
        val host = open(SignInStatusFragment())
        val page = top(host) as SignInStatusFragment
        // The web row shows offline because no web sign-in was made, while the pc and SDK rows
        // show online.
        await { if (page.switchTextWeb.text == "已下线" && page.switchTextPc.text == "在线" && page.switchTextOnlySdk.text == "在线") true else null }
        assertTrue(page.switchPc.isChecked)

        tap(host, "电脑客户端")
        tap(host, "确定")
        await { if (page.switchTextPc.text == "已下线") true else null }
        assertFalse(page.switchPc.isChecked)
        // After the pc session is forced offline, only phone and onlySdk remain active on the
        // server. The session opened with the name sdk is listed as onlySdk.
        assertEquals(listOf("phone", "onlySdk"), activeTerminals())
    }

    @Test
    fun userInfoShowsTheAccountAsThePlatformHasIt() {
        logIn()
        // The cached phone number is blanked, so the page can show the number only by fetching it
        // from the server.
        AccountSession.phone = ""
        val host = open(UserInfoFragment())
        val page = top(host) as UserInfoFragment
        await { if (page.userPhone.text == "13800000011") true else null }
        assertEquals("amy01", page.userName.text.toString())
        assertEquals("个人用户", page.userType.text.toString())
        // The page shows the server's insertTime with the T separator replaced by a space.
        assertEquals(account().insertTime.replace("T", " "), page.userRegisterTime.text.toString())
        assertEquals("正常", page.userStatus.text.toString())
        assertTrue(shown(host, "注销账号"))
    }

    @Test
    fun realNameInfoShowsThePersonsNameAndIdNumber() {
        logIn()
        // The real-name record is set on the server only, so the page must fetch it.
        server.setRealName("amy01", "张三", "110101199003071234")
        val host = open(RealNameInfoFragment())
        val page = top(host) as RealNameInfoFragment
        await { if (page.realName.text == "张三") true else null }
        assertEquals("110101199003071234", page.realIdNum.text.toString())
        assertTrue(shown(host, "姓名") && shown(host, "身份证号码"))
    }

    @Test
    fun cancelAccountNeedsAReasonOfAtMost60CharactersAndAConfirmation() {
        logIn()
        val host = open(CancelAccountFragment())
        val page = top(host) as CancelAccountFragment
        // Pressing submit with an empty reason only shows the field's error text.
        press(page.submitButton)
        assertTrue(page.inputCancelReason.errorText.isShown)
        page.inputCancelReason.setText("x".repeat(61))
        press(page.submitButton)
        // A 61-character reason, one over the limit, opens no dialog, so nothing is submitted.
        assertTrue(dialogs().isEmpty())

        page.inputCancelReason.setText("不再使用")
        // A valid reason opens the irreversible-cancellation warning. Confirming it replaces the
        // page with CancelAccountResultFragment.
        press(page.submitButton)
        assertTrue(shown(host, "您的账号一旦被注销成功将不可恢复，您将无法再使用本账号或找回您绑定的任何本账号内容或信息，请您慎重决定是否确认继续注销本账号"))
        tap(host, "确定")
        assertTrue(top(host) is CancelAccountResultFragment)
        assertTrue(shown(host, "您的账号注销申请已提交，审核结果在24小时内通过短信告知，请注意查收短信"))
    }

    @Test
    fun anExpiredLoginIsClearedAndTheSettingPagesClose() {
        logIn()
        // The two settings pages are stacked over Home, so the test can check that an expired
        // login closes both of them.
        val host = open(Home(), UserInfoFragment(), PhoneAuthFragment())
        val page = top(host) as PhoneAuthFragment
        await { if (page.sysConfShow.text == "已关闭") true else null }
        // the platform ends the session (another device changed the password)
        synchronized(server.state.lock) { server.state.endSessions { true } }

        tap(host, "手机授权开关")
        tap(host, "确定")
        closeToast("登录已经过期，请重新登录")
        // Every session was ended before the toggle request, so the server refused it. The login
        // is then cleared from memory and from the saved cache, and the account status stays '0'.
        assertTrue(top(host) is Home)
        assertEquals("", AccountSession.token)
        assertFalse(loadLoginCache(RuntimeEnvironment.getApplication()))
        assertEquals('0', account().status[0])
    }

    @Test
    fun anExpiredLoginOnTheTerminalListIsClearedButThePageStays() {
        logIn()
        // The sessions end before the page opens, so the page's first requests already get the
        // expired-login answer.
        synchronized(server.state.lock) { server.state.endSessions { true } }
        val host = open(Home(), SignInStatusFragment())
        // the last of the four answers tells it, once
        closeToast("登录已经过期，请重新登录")
        assertEquals("", AccountSession.token)
        // Unlike the phone authorization page, this page clears the login but remains on top.
        assertTrue(top(host) is SignInStatusFragment)
    }

    @Test
    fun logOutSignsOutAtThePlatformClosesTheLinkAndLeavesTheSettings() {
        logIn()
        // The websocket client needs a context before it connects; connectAndWait returns true
        // once the link is open.
        WebsocketClient.context = RuntimeEnvironment.getApplication()
        assertTrue(WebsocketClient.connectAndWait())
        val host = open(Home(), MineSettingFragment())
        tap(host, "退出登录")
        closeToast("已退出")
        assertTrue(top(host) is Home)
        assertEquals("", AccountSession.token)
        assertFalse(loadLoginCache(RuntimeEnvironment.getApplication()))
        await { if (WebsocketClient.client.isClosed) true else null }
        // Logging out ends every session of the account on the server, not just the phone one.
        assertEquals(emptyList<String>(), activeTerminals())
    }

    @Test
    fun settingRowsOpenOnlyWhenLoggedInAndAreHiddenInThePadBuild() {
        val host = open(Home(), MineSettingFragment())
        // With no login, a protected row shows a toast and the settings page stays on top.
        tap(host, "终端登录管理")
        closeToast("请先登录")
        assertTrue(top(host) is MineSettingFragment)

        // When isAppSdk is true, a newly opened settings page hides the password, phone
        // authorization and terminal rows but keeps logout.
        ClientFlags.isAppSdk = true
        val pad = open(MineSettingFragment())
        assertFalse(shown(pad, "修改密码") || shown(pad, "手机登录授权管理") || shown(pad, "终端登录管理") || shown(pad, "多端登录管理"))
        assertTrue(shown(pad, "退出登录"))
    }

    @Test
    fun passwordChangeEndsTheLoginAndOffersTheLoginPage() {
        logIn()
        val host = open(Home(), MineSettingFragment())
        tap(host, "修改密码")
        val page = top(host) as PasswordModifyFragment
        page.inputOldPwd.setText("Pwd-1234")
        page.inputPwd.setText("New-5678")
        page.inputPwdAgain.setText("New-5678")
        press(page.commitBtn)
        waitFor(host, "操作成功，请重新登录")
        assertEquals("", AccountSession.token)
        tap(host, "去登录>>")
        assertTrue(top(host) is LoginFragment)
        // The server now takes the new password with 200 and answers 801 to the old one.
        assertEquals(200, post(ServerUrls.signInUrl, mapOf("UserName" to "amy01", "UserPwdHash" to encodeBase64Utf8("New-5678"))).first)
        assertEquals(801, post(ServerUrls.signInUrl, mapOf("UserName" to "amy01", "UserPwdHash" to encodeBase64Utf8("Pwd-1234"))).first)
    }

    @Test
    fun passwordChangeRefusesAShortOrUnconfirmedNewPasswordAndAWrongOldOne() {
        logIn()
        val host = open(PasswordModifyFragment())
        val page = top(host) as PasswordModifyFragment
        page.inputOldPwd.setText("Pwd-1234")
        page.inputPwd.setText("abc")
        page.inputPwdAgain.setText("abc")
        press(page.commitBtn)
        // A three-character new password sets the field's mode to 2. A confirmation that differs
        // then does the same to the second field, and no dialog opens.
        assertEquals(2, page.inputPwd.mode)
        page.inputPwd.setText("New-5678")
        page.inputPwdAgain.setText("New-5679")
        press(page.commitBtn)
        assertEquals(2, page.inputPwdAgain.mode)
        assertTrue(dialogs().isEmpty())

        // With a valid new password and a wrong old one, the request reaches the server. It is
        // refused with a toast, and both the token and the old password stay valid.
        page.inputOldPwd.setText("Old-0000")
        page.inputPwdAgain.setText("New-5678")
        press(page.commitBtn)
        closeToast("原密码错误")
        assertTrue(AccountSession.token.isNotEmpty())
        assertEquals(200, post(ServerUrls.signInUrl, mapOf("UserName" to "amy01", "UserPwdHash" to encodeBase64Utf8("Pwd-1234"))).first)
    }

    @Test
    fun versionCheckOffersANewerClientAndDownloadsIt() {
        val host = open(AboutUsFragment())
        // A published client whose version name is the same as the app's, 1.0, is reported as
        // already current.
        server.publishClient(1, "1.0", "无", "client-1.0.apk", false, ByteArray(8))
        tap(host, "检查新版本")
        closeToast("当前1.0已经是最新版本")

        // The 40,000 bytes follow a repeating byte pattern, so the downloaded file can be compared
        // byte for byte.
        val apk = ByteArray(40_000) { it.toByte() }
        server.publishClient(99, "9.9", "修复问题", "client-9.9.apk", false, apk)
        tap(host, "检查新版本")
        waitFor(host, "当前1.0,有新版本9.9")
        tap(host, "下载新版本")
        // The download ends by starting an install activity with the APK MIME type, and the file
        // saved under the external Download folder must equal the published bytes.
        val install = await { shadowOf(host).nextStartedActivity }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertArrayEquals(apk, File(host.getExternalFilesDir("Download"), "client-9.9.apk").readBytes())
    }

    @Test
    fun aboutLinksOpenTheInAppBrowser() {
        val host = open(AboutUsFragment())
        tap(host, "服务协议")
        val web = top(host) as WebExplorerFragment
        // The service agreement opens a bundled asset page, shows the tapped title and keeps the
        // top bar visible; the official website link opens with the top bar hidden.
        assertEquals("file:///android_asset/indexAPP/ServiceAgreement.html", web.requireArguments().getString("EXTRA_URL"))
        assertEquals("服务协议", web.topBar.topBar.titleView!!.text.toString())
        assertEquals(View.VISIBLE, web.topBar.visibility)
        host.onBackPressedDispatcher.onBackPressed()
        idle()
        tap(host, "官方网站")
        assertEquals(View.GONE, (top(host) as WebExplorerFragment).topBar.visibility)
    }

    @Test
    fun theTestPageEntryAppearsAfterMoreThan20TapsAndWantsItsPassword() {
        val host = open(Home(), AboutUsFragment())
        // 21 taps are more than the threshold of 20, but the entry appears only after the page
        // comes back to the front. The test therefore pushes Home over the page and presses back.
        repeat(21) { tap(host, "软盾密钥协同系统（Andorid密码模块）：v1.0.0") }
        assertFalse(shown(host, "进入测试页面"))
        // shown once the page comes back to the front
        (top(host) as AboutUsFragment).startFragment(Home())
        idle()
        host.onBackPressedDispatcher.onBackPressed()
        idle()
        tap(host, "进入测试页面")
        // Confirming with the password field left empty shows the wrong-password toast, and the
        // page stays.
        tap(host, "确定")
        closeToast("密码错误")
        assertTrue(top(host) is AboutUsFragment)
    }
}
