/*
 * Drives the app's HttpClient and WebsocketClient against a PlatformServer on loopback: accounts
 * are registered and logged in over HTTP, and messages sent on the websocket come back as
 * broadcasts addressed to the app's package. Each test gets its own server from the field
 * initializer, points the app at it in @Before, and closes the socket client and server in @After.
 * Callback and broadcast results are read through await, which waits until its block yields a
 * non-null value.
 */
package app.websocket

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.account.AccountSession
import app.account.ConfigUtils
import app.account.ServerUrls
import app.sign.HttpClient
import app.sign.encodeBase64Utf8
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import platform.PlatformServer
import testsupport.pointAt
import testsupport.await

/** The app's own HTTP client and websocket link against the platform stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlatformLinkTest {
    private val server = PlatformServer().start()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pointTheAppAtTheStandIn() {
        pointAt(server)
        // Set before any test calls connectAndWait or sendMessage.
        WebsocketClient.context = app
    }

    @After
    fun stop() {
        WebsocketClient.client.close()
        server.stop()
    }

    private fun post(url: String, fields: Map<String, String>): Pair<Int, String> {
        var result: Pair<Int, String>? = null
        // The callback stores the (status, body) pair; await returns once result is no longer
        // null.
        HttpClient.post(url, HashMap(fields), "test") { result = it }
        return await { result }
    }

    /** Registers [name] through the app's client and logs it in on the phone at [on]; returns the login token. */
    private fun registerAndLogIn(name: String, phone: String, on: PlatformServer = server): String {
        // The code must be requested first so that on.verifyCode(phone) has one to put into the
        // sign-up fields; the password is sent UTF-8 Base64 encoded in both sign-up and login.
        assertEquals(200, post("${ServerUrls.sendVerifyCodeUrl}/2", mapOf("TargetAddress" to phone)).first)
        val signUp = mapOf("UserName" to name, "Phone" to phone, "UserPwdHash" to encodeBase64Utf8("Pwd-1234"),
            "PhoneVerifyCode" to on.verifyCode(phone)!!)
        assertEquals(Pair(200, "注册成功"), post("${ServerUrls.ApiBaseUrl}/user/signUp/1", signUp))
        val login = post(ServerUrls.signInUrl, mapOf("UserName" to name, "UserPwdHash" to encodeBase64Utf8("Pwd-1234")))
        assertEquals(200, login.first)
        return JSONObject(login.second).getString("token")
    }

    /**
     * Collects the KeyWebSocketBroadcast extra of each broadcast whose action is the package name,
     * in arrival order; a null extra throws in the receiver.
     */
    private fun broadcasts() = ArrayList<String>().also { received ->
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent.getStringExtra("KeyWebSocketBroadcast")!!)
            }
        }, IntentFilter(app.packageName), Context.RECEIVER_NOT_EXPORTED)
    }

    @Test
    fun aMessageSentOnTheLinkComesBackAsTheAppsBroadcast() {
        val token = registerAndLogIn("bob", "13800000002")
        val received = broadcasts()

        // With no connection yet, sendMessage returns false; the token is set only afterwards,
        // before connectAndWait opens the link.
        assertFalse(WebsocketClient.sendMessage("{}", app))
        AccountSession.token = token
        assertTrue(WebsocketClient.connectAndWait())
        assertTrue(WebsocketClient.client.session != null)
        assertTrue(WebsocketClient.sendMessage(JSONObject().put("action_code", "6").put("phone_token", token).toString(), app))
        val pushed = JSONObject(await { received.firstOrNull() })
        assertEquals("200", pushed.getString("code"))
        assertEquals("6", pushed.getString("actionCode"))

        // Closing with code 1000 clears the client's session, which the next line checks.
        WebsocketClient.client.socket.close(1000, "", false)
        assertTrue(WebsocketClient.client.session == null)
    }

    @Test
    fun afterAServerSwitchTheLinkTalksToTheNewServer() {
        assertTrue(WebsocketClient.connectAndWait())
        val other = PlatformServer().start()
        try {
            // The port is switched before registering, so registerAndLogIn's HTTP calls reach
            // other, whose verify code it is told to read.
            AccountSession.apiPort = other.apiPort.toString()
            ConfigUtils.applyServerConfig()
            AccountSession.token = registerAndLogIn("dora", "13800000004", other)
            val received = broadcasts()
            assertTrue(WebsocketClient.connectAndWait())
            val message = JSONObject().put("action_code", "6").put("phone_token", AccountSession.token)
            assertTrue(WebsocketClient.sendMessage(message.toString(), app))
            // the old server does not know the token (801); the new one answers it
            assertEquals("200", JSONObject(await { received.firstOrNull() }).getString("code"))
        } finally {
            // In finally so a failed assertion does not leave the second server running.
            other.stop()
        }
    }
}
