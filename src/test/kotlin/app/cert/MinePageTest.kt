/*
 * Opens MineFragment in a host and checks where each tap leads, using the fragment found in
 * container 101 as the page on top. AccountSession is global state, so each test sets the one
 * field it relies on before opening the page. The first test sets a nickname and taps every row.
 * The second clears the token, so the header offers a login and tapping an account row leaves the
 * mine page on top.
 */
package app.cert

import account.AboutUsFragment
import account.MineSettingFragment
import account.RealNameInfoFragment
import account.UserInfoFragment
import android.app.Application
import app.account.AccountSession
import app.account2.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The mine page: the account's name, and its menu of account, real-name, settings and about pages. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MinePageTest : CertTestBase() {

    /**
     * The fragment now in container 101 is the page on top. The callers' !! fails the test if the
     * container is empty.
     */
    private fun top(host: Host) = host.supportFragmentManager.findFragmentById(101)

    @Test
    fun eachRowOpensItsPageOverTheMinePage() {
        AccountSession.nickname = "小爱"
        val host = open(MineFragment())
        assertTrue(shown(host, "小爱"))
        for ((row, page) in listOf("账号信息" to UserInfoFragment::class, "账号实名信息" to RealNameInfoFragment::class,
                "设置" to MineSettingFragment::class, "关于我们" to AboutUsFragment::class, "小爱" to LoginFragment::class)) {
            tap(host, row)
            // The row text is the assertion message, so a failure names the row that opened the
            // wrong page.
            assertEquals(row, page, top(host)!!::class)
            host.supportFragmentManager.popBackStackImmediate()
            idle()
        }
    }

    @Test
    fun loggedOutTheAccountRowsStayAndTheHeaderAsksToLogIn() {
        AccountSession.token = ""
        val host = open(MineFragment())
        assertTrue(shown(host, "登 录"))
        tap(host, "账号信息")
        tap(host, "账号实名信息")
        assertEquals(MineFragment::class, top(host)!!::class)
        assertTrue(shown(host, "请先登录"))
    }
}
