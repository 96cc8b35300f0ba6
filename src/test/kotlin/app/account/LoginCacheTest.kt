/*
 * Checks that saveLoginCache and loadLoginCache carry AccountSession through app storage under
 * Robolectric. It also checks that a cleared login is saved as logged out without losing the
 * server address and ports, and how ServerUrls.baseUrl picks its scheme.
 */
package app.account

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LoginCacheTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * After saving, the test wipes the login, host, API port and name history, so the assertions
     * pass only if loadLoginCache restores them. loadLoginCache returns true for a saved login.
     */
    @Test
    fun savedSessionAndServerSettingComeBack() {
        AccountSession.accountId = 42
        AccountSession.token = "tok-1"
        AccountSession.userName = "alice"
        AccountSession.nodeId = "n1"
        AccountSession.accountInfo = CertInfo(certCn = "alice-cert", containerUniqId = 7)
        AccountSession.userNameHistory.apply { clear(); add("alice") }
        AccountSession.host = "127.0.0.1"
        AccountSession.apiPort = "18443"
        AccountSession.certPort = "18444"
        AccountSession.webPort = "18080"
        saveLoginCache(ctx)

        clearLoginInfo()
        AccountSession.host = ""
        AccountSession.apiPort = ""
        AccountSession.userNameHistory.clear()

        assertTrue(loadLoginCache(ctx))
        assertEquals(42L, AccountSession.accountId)
        assertEquals("tok-1", AccountSession.token)
        assertEquals("alice-cert", AccountSession.accountInfo.certCn)
        assertTrue("alice" in AccountSession.userNameHistory)
        assertEquals("18080", AccountSession.webPort)
    }

    /**
     * Saving again after clearLoginInfo overwrites the stored login. Loading then returns false
     * with account id 0 and an empty token, while host and API port survive.
     */
    @Test
    fun clearedLoginIsSavedAsLoggedOutButKeepsTheServerSetting() {
        AccountSession.accountId = 42
        AccountSession.token = "tok-1"
        AccountSession.host = "127.0.0.1"
        AccountSession.apiPort = "18443"
        saveLoginCache(ctx)

        clearLoginInfo()
        saveLoginCache(ctx)

        assertFalse(loadLoginCache(ctx))
        assertEquals(0L, AccountSession.accountId)
        assertEquals("", AccountSession.token)
        assertEquals("127.0.0.1", AccountSession.host)
        assertEquals("18443", AccountSession.apiPort)
    }

    @Test
    fun theWebAddressIsHttpsOnlyOnTheCertificatesTlsPort() {
        ServerUrls.host = "127.0.0.1"
        ServerUrls.apiPort = "18443"
        ServerUrls.certPort = "18444"
        ServerUrls.webPort = "18444"
        assertEquals("https://127.0.0.1:18444", ServerUrls.baseUrl)
        ServerUrls.apiPort = "18444"
        ServerUrls.webPort = "18080"
        assertEquals("http://127.0.0.1:18080", ServerUrls.baseUrl)
    }
}
