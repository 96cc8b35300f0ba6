/*
 * Shared fixture for the page tests. Each test instance starts its own platform server and logs
 * alice in by writing AccountSession directly with a session token from that server. It then binds
 * the softkey service the way the app does. logIn runs before each test and stop after it; JUnit
 * creates a fresh instance per test method, and static session state is reset explicitly. The
 * helpers open a fragment in Host, collect visible text from the activity and any showing dialog,
 * tap or fill by text, and block on callbacks or conditions with a polling await.
 */
package app.cert

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.account.AccountSession
import app.account.CertInfo
import app.account.ClientFlags
import app.account.clearLoginInfo
import app.ui.BaseActivity
import app.ui.BaseFragment
import com.briralia.sclandroidclient.AkaiApplication
import com.briralia.sclandroidclient.softkeyServer.SoftkeyServerService
import com.koushikdutta.async.AsyncServer
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import platform.Account
import platform.CertRecord
import platform.PlatformServer
import softkey2.SetCommonPin
import softkey2.SoftkeyApi
import testsupport.pointAt

/** A logged-in account on the platform stand-in and the local softkey server, and the pages' host. */
abstract class CertTestBase {
    /**
     * Its container id 101 is where open adds pages.
     */
    class Host : BaseActivity() {
        override fun fragmentContainerId() = 101
    }

    /**
     * Started at construction, so each test method gets a new server.
     */
    val platform = PlatformServer().start()
    lateinit var service: SoftkeyServerService
    lateinit var alice: Account
    val pin = "246810"

    @Before
    fun logIn() {
        // AccountSession and ClientFlags are static, so the previous test's values are cleared
        // first.
        clearLoginInfo()
        AccountSession.pwdCheckRegex = ""
        AccountSession.loginPassword = null
        ClientFlags.isAppSdk = false
        pointAt(platform)
        alice = account("alice")
        AccountSession.accountId = alice.id
        AccountSession.userName = alice.userName
        AccountSession.accountType = "1"
        AccountSession.accountStatus = alice.status
        AccountSession.nodeId = platform.state.nodeId
        // A real platform session, so requests carrying this token are accepted.
        AccountSession.token = platform.state.startSession(alice, "phone", "", "", true).first.token
        // Robolectric creates the service; its binder is the in-process LocalBinder that exposes
        // the instance.
        val binder = Robolectric.buildService(SoftkeyServerService::class.java).create().get().onBind(Intent())
        service = (binder as SoftkeyServerService.LocalBinder).service
        // the last test's listener may hold the port a moment longer
        val end = System.currentTimeMillis() + 5_000
        // Probes port 18188 every 20 ms for up to 5 s; opening a ServerSocket succeeds only while
        // nothing else listens there. After the deadline setup goes on regardless.
        while (runCatching { ServerSocket(18188).close() }.isFailure && System.currentTimeMillis() < end) Thread.sleep(20)
        // the routes and listeners AkaiApplication sets up when the service is bound
        AkaiApplication().serviceConnection.onServiceConnected(ComponentName(service, SoftkeyServerService::class.java), binder)
    }

    @After
    fun stop() {
        // Unbinds the service first, then stops the client connections, then the platform server.
        service.onUnbind(Intent())
        // also ends the connections the app's client keeps alive, which would reach this test's server next time
        AsyncServer.getDefault().stop()
        platform.stop()
    }

    /**
     * Registers the account by name, replacing any of the same name. The phone number ends in the
     * current account count: with two accounts stored, the next gets 13800000002.
     */
    fun account(name: String) = Account(platform.state.newId(), name, "", "1380000000${platform.state.accounts.size}", "1", "")
        .also { platform.state.accounts[name] = it }

    /**
     * One SM2 key generator from BouncyCastle, shared by every platformCert call.
     */
    private val sm2 = KeyPairGenerator.getInstance("EC", BouncyCastleProvider()).apply { initialize(ECGenParameterSpec("sm2p256v1")) }

    /** A certificate of [owner] on the platform only (its key is nowhere else). */
    fun platformCert(owner: Account, cn: String): CertRecord {
        val key = sm2.generateKeyPair()
        val now = Date()
        // Valid for one day from now, with CN and OU both set to cn.
        val cert = platform.ca.issue(SubjectPublicKeyInfo.getInstance(key.public.encoded), X500Name("CN=$cn,OU=$cn"), now, Date(now.time + 86_400_000), false)
        return CertRecord(platform.state.newId(), owner, cn, "1", 0, cert, null, "").also { platform.state.certs.add(it) }
    }

    /**
     * A fresh client on each access, bound in-process to this test's service.
     */
    val api get() = SoftkeyApi("YOUR_SOFTKEY_APP_KEY", service, service.packageName)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls result until it returns non-null, for at most 15 s; callers pass takeIf { it } to wait
     * for a Boolean to become true.
     */
    fun <T> await(result: () -> T?): T = testsupport.await(15_000, result)

    /**
     * Turns a callback API into a blocking call: the callback records code and message, and await
     * returns them once set.
     */
    fun call(start: ((Int, String) -> Unit) -> Unit): Pair<Int, String> {
        var result: Pair<Int, String>? = null
        start { code, msg -> result = code to msg }
        return await { result }
    }

    /** The common PIN and a certificate issued into the softkey, made the account's default as after a login. */
    fun softkeyCert(): CertRecord {
        // SetCommonPin runs as a coroutine on the main dispatcher and reports through the same
        // callback.
        call { cb -> GlobalScope.launch(Dispatchers.Main) { SetCommonPin(cb, api, pin).invoke(this) } }
        val (code, body) = call { cb -> api.certApply(pin, "Alice", "110101", "1", "1", false, "0", "", cb) }
        check(code == 200) { body }
        // The response body becomes the session's certificate, as a login would set it; the
        // account status is then reread from the platform's account.
        AccountSession.accountInfo = CertInfo().fromJson(JSONObject(body))
        AccountSession.accountStatus = alice.status
        // Exactly one platform record must match the session's container.
        return platform.state.certs.single { it.uniqId == AccountSession.accountInfo.containerUniqId }
    }

    fun open(page: BaseFragment): Host {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // Added to the back stack, so a page can be popped back to the one below.
        host.supportFragmentManager.beginTransaction().add(101, page).addToBackStack(null).commit()
        idle()
        return host
    }

    /**
     * Pre-order list of root and all its descendants.
     */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * getShownDialogs also keeps dismissed dialogs, so only those still showing count.
     */
    fun windows(host: Host) = listOf(host.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    fun texts(host: Host) = windows(host).flatMap { views(it) }.filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    fun shown(host: Host, text: String) = texts(host).any { it.contains(text) }

    /** Taps the (clickable parent of the) text shown on the page or a dialog. */
    fun tap(host: Host, text: String) {
        // Takes the last visible TextView with exactly this text; dialog windows come after the
        // activity, so a dialog's match wins. Its nearest clickable ancestor receives the click.
        var v: View = windows(host).flatMap { views(it) }.filterIsInstance<TextView>().last { it.isShown && it.text.toString() == text }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    /** Types [values] into the fields of the topmost dialog that has fields, then taps [button]. */
    fun fill(host: Host, button: String, vararg values: String) {
        // Waits for the last showing dialog that has fields, then sets them in view-tree order;
        // fields beyond values keep their text.
        val fields = await { ShadowDialog.getShownDialogs().filter { it.isShowing }.map { views(it.window!!.decorView).filterIsInstance<EditText>() }.lastOrNull { it.isNotEmpty() } }
        values.forEachIndexed { i, v -> fields[i].setText(v) }
        tap(host, button)
    }
}
