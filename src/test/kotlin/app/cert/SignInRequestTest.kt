/*
 * Adds two waiting sign-in requests for alice to the PlatformServer state, then opens
 * OtherFunctionActivity on the sign-in request list with those rows as JSON. The test allows one
 * request and refuses the other. The allowed session must become active and the refused session
 * must be gone. The request list must end up empty, and the activity must finish only after both
 * requests are answered. The websocket is connected before the page opens, and it is closed after
 * each test because the client belongs to an object shared across tests.
 */
package app.cert

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import app.ui.PageType
import app.websocket.WebsocketClient
import com.briralia.sclandroidclient.pages.OtherFunctionActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import platform.Session
import platform.SignInRequest

/** The sign-in request page the websocket opens: each waiting login of the account is allowed or refused here. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignInRequestTest : CertTestBase() {

    @After
    fun closeLink() = WebsocketClient.client.close()

    /** A login of [device] waiting for this phone, as the platform lists it. */
    private fun waiting(device: String, random: String): Pair<Session, JSONObject> {
        // Only the session is kept from the pair that startSession returns. It belongs to alice,
        // on a device named after device.
        val s = platform.state.startSession(alice, "appSdk", "digest-$device", device, false).first
        val r = SignInRequest(platform.state.randomHex(16), random, s)
        platform.state.signInRequests.add(r)
        // The row carries what the page reads: action code 3, the request's guid and random, the
        // account id and the device fields. can_sign_in is left empty.
        return s to JSONObject().put("action_code", "3").put("guid", r.guid).put("random", random).put("user_account_id", alice.id)
            .put("device_name", device).put("device_digest", s.deviceDigest).put("can_sign_in", "")
    }

    @Test
    fun allowedAndRefusedLoginsAreAnsweredAndThePageCloses() {
        WebsocketClient.context = RuntimeEnvironment.getApplication()
        assertTrue(WebsocketClient.connectAndWait())
        val (web, webRow) = waiting("web_chrome", "111111")
        // This random holds a double quote, so the text check below also covers a value that JSON
        // has to escape.
        val (sdk, sdkRow) = waiting("appSdk_pad", "22\"2222")
        val intent = Intent(RuntimeEnvironment.getApplication(), OtherFunctionActivity::class.java)
            .putExtra("ToWitchFg", PageType.FG_SIGN_IN_REQUEST_LIST)
            .putExtra("KeySignInRequestList", Bundle().apply { putString("KeySignInRequestList", JSONArray().put(webRow).put(sdkRow).toString()) })
        val activity = Robolectric.buildActivity(OtherFunctionActivity::class.java, intent).setup().get()
        idle()
        val page = activity.window.decorView
        val rows = { views(page).filterIsInstance<android.widget.TextView>().map { it.text.toString() } }
        assertTrue(rows().containsAll(listOf("网页web_chrome", "111111", "公共客户端appSdk_pad", "22\"2222")))

        views(page).filterIsInstance<android.widget.TextView>().first { it.text == "允许登录" }.performClick()
        // takeIf turns false into null, so await keeps polling until the allowed session turns
        // active.
        await { web.active.takeIf { it } }
        assertTrue(rows().contains("已同意"))
        // the answered row, reused for the other request, shows that one as waiting
        val list = views(page).filterIsInstance<ListView>().single()
        // Passing the answered row as convertView makes the adapter rebind it to position 1, the
        // request still waiting. The new status must replace the old one.
        val reused = list.adapter.getView(1, list.getChildAt(0), list)
        assertEquals("请求登录", views(reused).filterIsInstance<android.widget.TextView>().map { it.text.toString() }.single { it in listOf("请求登录", "已同意") })
        list.adapter.getView(0, reused, list)
        // One answer alone must not close the page while another request is still waiting.
        assertFalse(activity.isFinishing)
        // last picks the refuse control lower in the list, on the row that is still waiting.
        views(page).filterIsInstance<android.widget.TextView>().last { it.text == "拒绝" }.performClick()
        await { (sdk.token !in platform.state.sessions).takeIf { it } }
        assertEquals(emptyList<SignInRequest>(), platform.state.signInRequests)
        await { activity.isFinishing.takeIf { it } }
    }
}
