/*
 * Drives LoginFragment and the sign-up and password reset pages in a Robolectric Host activity
 * against a PlatformServer on loopback. Phone codes are read back from the server. Tests fill
 * input fields, tap shown text or press loading buttons, and use await to wait for toasts, page
 * changes or the activity finishing. Setup clears the login and sets isAppSdk true, and the
 * phone-client tests turn it off to bring up the websocket link. Teardown resets the flag, closes
 * the link, cancels the shared countdown job and restores SecurityConfig.defaultTimeout to 120,
 * because these objects span the whole process.
 */
package app.account2

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountSession
import app.account.ClientFlags
import app.account.SecurityConfig
import app.account.ServerUrls
import app.account.clearLoginInfo
import app.account.loadLoginCache
import app.sign.HttpClient
import app.sign.encodeBase64Utf8
import app.ui.BaseActivity
import app.ui.BaseFragment
import app.ui2.CountdownState
import app.websocket.WebsocketClient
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

/** Login, sign-up and password reset through the app's own pages, against the platform stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginPagesTest {
    /**
     * Pages are added to and looked up in container id 101.
     */
    class Host : BaseActivity() {
        override fun fragmentContainerId() = 101
    }

    /**
     * Each test instance starts its own server, and stop() shuts it down.
     */
    private val server = PlatformServer().start()

    @Before
    fun pointTheAppAtTheStandIn() {
        clearLoginInfo()
        ClientFlags.isAppSdk = true
        pointAt(server)
    }

    @After
    fun stop() {
        ClientFlags.isAppSdk = true
        WebsocketClient.client.close()
        CountdownState.countdownJob?.cancel()
        SecurityConfig.defaultTimeout = 120
        server.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The page is the only entry on the back stack, so once it closes the activity finishes, which
     * the tests detect with isFinishing.
     */
    private fun open(page: BaseFragment): Host {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(101, page).addToBackStack(null).commit()
        idle()
        return host
    }

    private fun top(host: Host) = host.supportFragmentManager.findFragmentById(101)

    private fun textViews(root: View): List<TextView> = when (root) {
        is TextView -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { textViews(root.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The activity's decor view comes first, then those of all showing dialogs.
     */
    private fun windows(host: Host) = listOf(host.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    /** Taps the (clickable parent of the) text shown on the page or a dialog. */
    private fun tap(host: Host, text: String) {
        var v: View = windows(host).flatMap { textViews(it) }.first { it.isShown && it.text.toString() == text }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    /**
     * This check does not test isShown, so a hidden view with the text also counts.
     */
    private fun shown(host: Host, text: String) = windows(host).flatMap { textViews(it) }.any { it.text.toString() == text }

    private fun press(button: QmuiLoadingButton) {
        button.getChildAt(0).performClick()
        idle()
    }

    private fun post(url: String, fields: Map<String, String>): Pair<Int, String> {
        var result: Pair<Int, String>? = null
        HttpClient.post(url, HashMap(fields), "test") { result = it }
        return await { result }
    }

    /**
     * Signs up over HTTP with a code fetched from the server, so tests can start from an existing
     * account; any reply but 200 fails the test.
     */
    private fun signUp(name: String, phone: String, pwd: String) {
        post("${ServerUrls.sendVerifyCodeUrl}/2", mapOf("TargetAddress" to phone))
        val fields = mapOf("UserName" to name, "UserPwdHash" to encodeBase64Utf8(pwd), "Phone" to phone, "PhoneVerifyCode" to server.verifyCode(phone)!!)
        assertEquals(200, post("${ServerUrls.ApiBaseUrl}/user/signUp/1", fields).first)
    }

    /**
     * Needs LoginFragment on top. It fills the name and password and presses the commit button.
     */
    private fun logIn(host: Host, name: String, pwd: String) {
        val login = top(host) as LoginFragment
        login.inputUserName.setText(name)
        login.inputPwd.setText(pwd)
        press(login.commitBtn)
    }

    @Test
    fun personalSignUpThenLogInOnThePickedAccountSource() {
        val host = open(LoginFragment())
        tap(host, "注册账号")
        tap(host, "个人注册")
        val page = top(host) as RegisterPersonFragment
        page.inputUserName.setText("alice01")
        page.inputPwd.setText("Pwd-1234")
        page.inputPwdAgain.setText("Pwd-1234")
        page.inputPhone.setText("13800000001")
        tap(host, "获取验证码")
        // The code field is filled from the server's record once the code request has arrived.
        page.inputCode.setText(await { server.verifyCode("13800000001") })
        press(page.commitBtn)
        // the success toast, then back past the type chooser to the login page
        assertTrue(await { if (shown(host, "注册成功")) true else null })
        await { top(host) as? LoginFragment }

        val login = top(host) as LoginFragment
        login.selectAccountSource.selectTv.performClick()
        await { if (shown(host, "示例企业")) true else null }
        tap(host, "示例企业")
        logIn(host, "alice01", "Pwd-1234")
        // logged in: the login page closes (here the last page, so the activity finishes)
        await { if (host.isFinishing) true else null }
        assertEquals("alice01", AccountSession.userName)
        // Picking the account source from the list sets nodeId and nodeName. Reloading the cache
        // after clearLoginInfo shows that the login was also saved.
        assertEquals("1", AccountSession.nodeId)
        assertEquals("示例企业", AccountSession.nodeName)
        clearLoginInfo()
        assertTrue(loadLoginCache(RuntimeEnvironment.getApplication()))
        assertEquals("alice01", AccountSession.userName)
    }

    @Test
    fun passwordResetByPhoneCodeReplacesThePassword() {
        signUp("bob01", "13800000002", "Old-1234")
        val host = open(LoginFragment())
        tap(host, "忘记密码")
        val page = top(host) as PasswordResetFragment
        page.inputPhone.setText("13800000002")
        tap(host, "获取验证码")
        page.inputCode.setText(await { server.verifyCode("13800000002") })
        page.newPasswordInput.setText("New-5678")
        page.confirmPasswordInput.setText("New-5678")
        press(page.commitBtn)
        assertTrue(await { if (shown(host, "操作成功")) true else null })
        // after the toast the reset and the login page close
        await { if (host.isFinishing) true else null }
        val signIn = mapOf("UserName" to "bob01", "UserPwdHash" to encodeBase64Utf8("New-5678"))
        assertEquals(200, post(ServerUrls.signInUrl, signIn).first)
        // Adding a pair with the same key replaces UserPwdHash, so this is the same name with the
        // old password, and it gets 801.
        assertEquals(801, post(ServerUrls.signInUrl, signIn + ("UserPwdHash" to encodeBase64Utf8("Old-1234"))).first)
    }

    @Test
    fun wrongPasswordAndAMissingAccountSourceDoNotLogIn() {
        signUp("carol01", "13800000003", "Pwd-1234")
        // The account source is preset, so the login with the wrong password is sent and the
        // server refuses it.
        AccountSession.nodeId = "1"
        AccountSession.nodeName = "示例企业"
        val host = open(LoginFragment())
        logIn(host, "carol01", "Wrong-000")
        assertTrue(await { if (shown(host, "账户名或者密码错误")) true else null })
        assertEquals("", AccountSession.token)

        // with no account source picked the login is not sent
        val login = top(host) as LoginFragment
        // With the account source field emptied, pressing commit shows that field's error, and no
        // token is set.
        login.selectAccountSource.setText("")
        login.inputPwd.setText("Pwd-1234")
        press(login.commitBtn)
        await { if (login.selectAccountSource.errorText.isShown) true else null }
        assertEquals("", AccountSession.token)
    }

    @Test
    fun signUpRefusesAnInvalidFormATakenNameAndABadCode() {
        signUp("dave01", "13800000004", "Pwd-1234")
        val host = open(RegisterTypeFragment())
        tap(host, "企业注册")
        val page = top(host) as RegisterFragment
        // a bad phone gets no code, and a second password that differs stops the form
        page.inputPhone.setText("12345")
        tap(host, "获取验证码")
        // A five-digit phone number sets the phone field's mode to 2, and no code is requested.
        assertEquals(2, page.inputPhone.mode)
        page.inputPwd.setText("Pwd-1234")
        page.inputPwdAgain.setText("Pwd-9999")
        assertFalse(page.inputPwdAgain.validate())

        page.inputUserName.setText("dave01")
        page.inputPwdAgain.setText("Pwd-1234")
        page.inputPhone.setText("13800000005")
        tap(host, "获取验证码")
        val code = await { server.verifyCode("13800000005") }
        page.inputCode.setText(code)
        press(page.commitBtn)
        // The form is valid, but the name was already registered by signUp above, so the server
        // refuses it.
        assertTrue(await { if (shown(host, "用户名已存在")) true else null })

        page.inputUserName.setText("erin01")
        // Uses a code that cannot be the real one: 111111 if the server sent 000000, otherwise
        // 000000.
        page.inputCode.setText(if (code == "000000") "111111" else "000000")
        press(page.commitBtn)
        assertTrue(await { if (shown(host, "验证码错误")) true else null })
        // After both refusals the sign-up page is still open.
        assertTrue(page.isAdded)
    }

    /**
     * Signs up, switches to the phone client and preselects the account source, so a login can be
     * sent and the websocket link opened.
     */
    private fun openPhoneLogin(name: String, phone: String): Host {
        signUp(name, phone, "Pwd-1234")
        ClientFlags.isAppSdk = false
        AccountSession.nodeId = "1"
        AccountSession.nodeName = "示例企业"
        return open(LoginFragment())
    }

    @Test
    fun aPhoneClientLoginOpensThePlatformLink() {
        val host = openPhoneLogin("frank01", "13800000006")
        logIn(host, "frank01", "Pwd-1234")
        await { if (host.isFinishing) true else null }
        assertTrue(AccountSession.token.isNotEmpty())
        // A phone client login also opens the websocket link to the platform.
        assertTrue(WebsocketClient.client.isOpen)
    }

    @Test
    fun leavingTheLoginPageWhileThePlatformLinkOpensKeepsTheLoginAndTheApp() {
        val host = openPhoneLogin("henry01", "13800000008")
        val login = top(host) as LoginFragment
        logIn(host, "henry01", "Pwd-1234")
        // Waits for the link's loading dialog, then removes the login page while the link is still
        // connecting.
        await { if (ShadowDialog.getShownDialogs().any { it.isShowing }) true else null }
        host.supportFragmentManager.beginTransaction().remove(login).commitNow()
        // the link's loading dialog closes once the tries end
        await { if (ShadowDialog.getShownDialogs().none { it.isShowing }) true else null }
        // The activity stays open, the login is kept and the link ends up open, even though the
        // page that started it is gone.
        assertFalse(host.isFinishing)
        assertTrue(AccountSession.token.isNotEmpty())
        assertTrue(WebsocketClient.client.isOpen)
    }

    @Test
    fun aPublicClientLoginWaitingForThePhoneShowsTheCodeAndAsksThePhone() {
        signUp("grace01", "13800000007", "Pwd-1234")
        // With the global phone check on, the login waits for the phone. The page shows a login
        // check code, and no token is set yet.
        server.state.phoneAuthGlobal = true
        AccountSession.nodeId = "1"
        AccountSession.nodeName = "示例企业"
        val host = open(LoginFragment())
        logIn(host, "grace01", "Pwd-1234")
        val shownCode = await { windows(host).flatMap { textViews(it) }.map { it.text.toString() }.firstOrNull { it.startsWith("登录校验码：") } }
        assertEquals("", AccountSession.token)
        val asked = await { synchronized(server.state.lock) { server.state.signInRequests.firstOrNull()?.random } }
        // The code on the page, without its label, must equal the random value of the first
        // sign-in request the server recorded.
        assertEquals(shownCode.removePrefix("登录校验码："), asked)
        assertFalse(host.isFinishing)
    }
}
