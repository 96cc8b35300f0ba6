/*
 * Starts SoftkeyServerService, binds it and passes the binder to AkaiApplication's
 * serviceConnection, then exercises the local server through SoftkeyApi and the coroutine helpers
 * against a PlatformServer that issues and stores certificates. Each test starts with a fresh
 * alice session token and a fresh service; many first call issue to set the common PIN and obtain
 * a certificate. Every asynchronous call goes through call, which pumps the main looper until the
 * callback answers or twenty seconds pass. Teardown unbinds, stops the platform and stops the
 * shared AsyncServer so the ports are free for the next test.
 */
package softkey2

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.util.Base64
import app.account.AccountSession
import app.http.HttpClient
import app.sign.CryptoUtils
import app.sign.SslHost
import com.briralia.sclandroidclient.AkaiApplication
import com.briralia.sclandroidclient.softkeyServer.SoftkeyServerService
import com.koushikdutta.async.AsyncServer
import java.io.File
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.bouncycastle.asn1.gm.GMNamedCurves
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.util.PublicKeyFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import platform.Account
import platform.CertRecord
import platform.PlatformServer
import testsupport.pointAt

/** The local softkey server, set up as AkaiApplication does, driven through the app's own softkey2 clients. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
// the platform stand-in's TLS (SunJSSE) cannot start under Robolectric's Conscrypt provider
@ConscryptMode(ConscryptMode.Mode.OFF)
class SoftkeyServerTest {
    private val platform = PlatformServer().start()
    private lateinit var service: SoftkeyServerService
    private lateinit var api: SoftkeyApi
    private lateinit var alice: Account
    /**
     * Set as the common PIN by issue and passed to every operation that must succeed; other values
     * are refused.
     */
    private val userPin = "246810"

    @Before
    fun start() {
        pointAt(platform)
        alice = account("alice")
        // a server an earlier test left would still answer the clients' kept-alive connections
        AsyncServer.getDefault().stop(true)
        // The first element of startSession's result carries the token; setting it before binding
        // gives the app a logged-in platform session, which the engine's own login test checks is
        // left as it was.
        AccountSession.token = platform.state.startSession(alice, "phone", "", "", true).first.token
        val binder = Robolectric.buildService(SoftkeyServerService::class.java).create().get().onBind(Intent())
        service = (binder as SoftkeyServerService.LocalBinder).service
        // the routes and listeners AkaiApplication sets up when the service is bound
        AkaiApplication().serviceConnection.onServiceConnected(ComponentName(service, SoftkeyServerService::class.java), binder)
        // Every request in the tests goes through this api, built on the service and its package
        // name.
        api = SoftkeyApi("YOUR_SOFTKEY_APP_KEY", service, service.packageName)
    }

    @After
    fun stop() {
        service.onUnbind(Intent())
        platform.stop()
        // ends the connections the clients keep alive too, and lets go of the ports at once
        AsyncServer.getDefault().stop(true)
    }

    /**
     * The phone number ends in the account count read before this account is stored, e.g. with one
     * account stored the next gets 13800000001; the account is kept under its name.
     */
    private fun account(name: String) = Account(platform.state.newId(), name, "", "1380000000${platform.state.accounts.size}", "1", "")
        .also { platform.state.accounts[name] = it }

    /**
     * Hands start a callback that records (code, msg), then idles the main looper every 10 ms;
     * after 20 s without an answer it throws AssertionError, so a lost callback fails instead of
     * hanging.
     */
    private fun call(start: ((Int, String) -> Unit) -> Unit): Pair<Int, String> {
        var result: Pair<Int, String>? = null
        start { code, msg -> result = code to msg }
        val end = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result ?: throw AssertionError("no answer")
    }

    /**
     * Plain HTTP on port 18188; readResponse gives the (status, body) pair the tests compare.
     */
    private fun get(path: String) = HttpClient("http://127.0.0.1:18188$path").run { readResponse(openConnection(address, "GET")) }

    private fun b64(s: String) = Base64.decode(s, Base64.NO_WRAP)

    /** The first-time path: common PIN, then a certificate issued by the platform into the local store. */
    private fun issue(): CertRecord {
        // SetCommonPin runs in a coroutine on Dispatchers.Main; the looper pumping in call is what
        // lets it run.
        assertEquals(200, call { cb -> GlobalScope.launch(Dispatchers.Main) { SetCommonPin(cb, api, userPin).invoke(this) } }.first)
        val (code, body) = call { cb -> api.certApply(userPin, "Alice", "dept", "1", "1", false, "0", "", cb) }
        assertEquals(body, 200, code)
        // single fails unless exactly one platform record has the container_uniq_id from the
        // response.
        return platform.state.certs.single { it.uniqId == JSONObject(body).getLong("container_uniq_id") }
    }

    @Test
    fun pingAnswersOnBothPorts() {
        assertEquals(200 to service.packageName, get("/ixsadex/softkey/ping"))
        assertEquals(200 to service.packageName, SslHost("https://127.0.0.1:18088/ixsadex/softkey/ping", arrayOf(), false, null).sendRequest(null, "GET"))
    }

    @Test
    fun setPinIssueSignAndVerify() {
        val rec = issue()
        // Issuing a certificate sets the fourth status character of alice to '1'.
        assertEquals('1', alice.status[3])
        assertEquals(alice, rec.owner)
        val data = "合同原文".toByteArray()

        // false gives a P1 signature plus the signing certificate; true gives a P7 signature,
        // which verifySign can check without a separate certificate or data.
        val p1 = JSONObject(call { cb -> api.signData(userPin, false, data, cb) }.second)
        val cert = platform.ca.ownCertificate(p1.getString("signCert"))
        assertEquals(rec.signCert, cert)
        assertTrue(platform.ca.verifyP1(cert, data, b64(p1.getString("signature"))))
        val p7 = JSONObject(call { cb -> api.signData(userPin, true, data, cb) }.second).getString("signature")
        assertTrue(platform.ca.verifyP7(cert, data, b64(p7)))

        assertEquals(200, call { cb -> api.verifySign(b64(p7), null, null, cb) }.first)
        assertEquals(200, call { cb -> api.verifySign(b64(p1.getString("signature")), p1.getString("signCert"), data, cb) }.first)
        // Data other than what was signed fails with 500.
        assertEquals(500 to "验签失败", call { cb -> api.verifySign(b64(p1.getString("signature")), null, "x".toByteArray(), cb) })
    }

    @Test
    fun aNoHashSignatureOfTheDigestIsAnSm2SignatureOfTheMessage() {
        val rec = issue()
        val msg = "message".toByteArray()
        val sm2 = GMNamedCurves.getByName("sm2p256v1")
        val q = (PublicKeyFactory.createKey(rec.signCert.subjectPublicKeyInfo) as ECPublicKeyParameters).q.normalize()
        val id = "1234567812345678".toByteArray()
        // Z is the SM3 hash of the ID's bit length as two bytes (16 bytes, so 0x00 0x80), the ID,
        // curve a and b, the generator's coordinates and the public key's coordinates; the message
        // digest is SM3(Z || msg).
        val z = CryptoUtils.digest(byteArrayOf(0, (id.size * 8).toByte()) + id + listOf(sm2.curve.a, sm2.curve.b,
            sm2.g.normalize().affineXCoord, sm2.g.normalize().affineYCoord, q.affineXCoord, q.affineYCoord).flatMap { it.encoded.toList() }, "SM3")
        val digest = CryptoUtils.digest(z + msg, "SM3")
        // With false the digest is signed as given, so verifyP1 against the plain message passes
        // only if no second hash was applied.
        val (code, body) = call { cb -> GlobalScope.launch(Dispatchers.Main) { api.doSignature(cb, userPin, false, digest) } }
        assertEquals(body, 200, code)
        assertTrue(platform.ca.verifyP1(rec.signCert, msg, b64(JSONObject(body).getString("signature"))))
    }

    @Test
    fun aLoginConfirmedOnThePhoneKeepsItsToken() {
        val data = JSONObject().put("can_sign_in", "101").put("token", "t-confirmed")
        // A broadcast in the websocket format sent directly; actionCode 3 with can_sign_in and
        // token in data must update AccountSession.
        service.sendBroadcast(Intent(service.packageName).putExtra("KeyWebSocketBroadcast",
            JSONObject().put("code", "200").put("msg", "").put("actionCode", "3").put("data", data).toString()))
        // Receivers run on the main looper, so it is idled before AccountSession is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("101" to "t-confirmed", AccountSession.canSignIn to AccountSession.token)
    }

    @Test
    fun aWrongPinSignsAndAppliesForNothingAndTheCommonPinIsSetOnce() {
        issue()
        // A wrong PIN is refused for signing and applying, a second SetCommonPin is refused
        // whatever its PIN, the platform keeps one certificate, and the correct PIN still signs
        // afterwards.
        assertEquals(500 to "PIN码错误", call { cb -> api.signData("000000", false, byteArrayOf(1), cb) })
        assertEquals(500 to "PIN码错误", call { cb -> api.certApply("000000", "Alice", "dept2", "1", "1", false, "0", "", cb) })
        assertEquals(500 to "PIN码已设置", call { cb -> GlobalScope.launch(Dispatchers.Main) { SetCommonPin(cb, api, "000000").invoke(this) } })
        assertEquals(1, platform.state.certs.size)
        assertEquals(200, call { cb -> api.signData(userPin, false, byteArrayOf(1), cb) }.first)
    }

    @Test
    fun theEnginesSessionLogsInAndOutApartFromTheApps() {
        val appToken = AccountSession.token
        // The digest is computed as the platform does, so loginCoroutine with the same password
        // succeeds.
        val bob = account("bob").apply { pwdDigest = platform.state.pwdDigest("bob", "pw-1") }
        val (code, body) = call { cb -> GlobalScope.launch(Dispatchers.Main) { loginCoroutine(cb, api, "bob", "pw-1", "") } }
        assertEquals(body, 200, code)
        fun sessionsOf(account: Account) = platform.state.sessions.filterValues { it.account == account }.keys
        assertEquals(1, sessionsOf(bob).size)
        assertEquals(200, call { cb -> GlobalScope.launch(Dispatchers.Main) { Logout(cb, api).invoke(this) } }.first)
        // After Logout bob has no session, alice still has only the app's token, and
        // AccountSession.token is unchanged.
        assertEquals(setOf<String>() to setOf(appToken), sessionsOf(bob) to sessionsOf(alice))
        assertEquals(appToken, AccountSession.token)
    }

    @Test
    fun twoCertificatesEachSignAndTheDefaultSwitchesBetweenThem() {
        val first = issue()
        val body = call { cb -> api.certApply(userPin, "Alice", "dept2", "1", "1", false, "0", "", cb) }.second
        val second = platform.state.certs.single { it.uniqId == JSONObject(body).getLong("container_uniq_id") }
        // With two certificates the list reports total 2 and puts second at index 0.
        val page = JSONObject(call { cb -> GlobalScope.launch(Dispatchers.Main) { certListCoroutine(cb, api, 2, 1) } }.second)
        assertEquals(2 to second.uniqId, page.getInt("total") to page.getJSONArray("certList").getJSONObject(0).getLong("container_uniq_id"))
        val data = "合同原文".toByteArray()
        for (rec in listOf(first, second)) {
            // After each switch, queryState(2) must return that record's signing certificate and
            // signData must sign with its key.
            val set = call { cb -> GlobalScope.launch(Dispatchers.Main) { setDefaultCertCoroutine(cb, api, JSONObject().put("ContainerUniqID", rec.uniqId).toString()) } }
            assertEquals(200, set.first)
            assertEquals(rec.signCert, platform.ca.ownCertificate(JSONObject(call { cb -> api.queryState(2, cb) }.second).getString("cert")))
            val p1 = JSONObject(call { cb -> api.signData(userPin, false, data, cb) }.second)
            assertTrue(platform.ca.verifyP1(rec.signCert, data, b64(p1.getString("signature"))))
        }
        // what the platform keeps of the applications holds no PIN
        assertTrue(platform.state.certs.none { userPin in "${it.containerId} ${it.appId} ${it.signCert.subject}" })
    }

    @Test
    fun sm2DecryptsWhatThePlatformEncryptsToEitherCertificate() {
        val rec = issue()
        for (enc in listOf(true, false)) for (c1c3c2 in listOf(true, false)) {
            val secret = "secret $enc $c1c3c2".toByteArray()
            // All four cases: encrypted to the encryption or the signing certificate, in C1C3C2 or
            // the other order; decryptData is given the same two choices.
            val cipher = platform.ca.encrypt(if (enc) rec.encCert!! else rec.signCert, secret, c1c3c2)
            val (code, body) = call { cb -> api.decryptData(userPin, cipher, enc, c1c3c2, cb) }
            assertEquals(body, 200, code)
            assertArrayEquals(secret, b64(JSONObject(body).getString("oriData")))
        }
        // Checks the server's own SM2 encryption against its decryption with the same flags.
        val own = JSONObject(call { cb -> api.encryptData("round trip".toByteArray(), true, true, cb) }.second).getString("encData")
        assertEquals("round trip", String(b64(JSONObject(call { cb -> api.decryptData(userPin, b64(own), true, true, cb) }.second).getString("oriData"))))
    }

    @Test
    fun sm4EncryptsAndDecryptsWithTheGivenKey() {
        val key = ByteArray(16) { it.toByte() }
        val pkcs7 = Cipher.getInstance("SM4/ECB/PKCS7Padding", BouncyCastleProvider()).apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "SM4")) }
        // The 23-byte text is padded with 9 bytes to one 16-byte block; the 32-byte text gets a
        // whole extra padding block, so both PKCS7 cases are compared with BouncyCastle's output.
        for (text in listOf("sm4 data, 23 bytes long", "sm4 data of 32 bytes, two blocks")) {
            val data = text.toByteArray()
            val enc = b64(JSONObject(call { cb -> api.sm4Encrypt(data, key, cb) }.second).getString("encData"))
            assertArrayEquals(pkcs7.doFinal(data), enc)
            assertArrayEquals(data, b64(JSONObject(call { cb -> api.sm4Decrypt(enc, key, cb) }.second).getString("oriData")))
        }
    }

    @Test
    fun selectCertReadsTheEncryptionOrSigningCertificate() {
        // Before issue, queryState(1) answers 500; after it, 1 reads the encryption certificate
        // and 2 the signing one.
        assertEquals(500 to "没有证书", call { cb -> api.queryState(1, cb) })
        val rec = issue()
        assertEquals(rec.encCert, platform.ca.ownCertificate(JSONObject(call { cb -> api.queryState(1, cb) }.second).getString("cert")))
        assertEquals(rec.signCert, platform.ca.ownCertificate(JSONObject(call { cb -> api.queryState(2, cb) }.second).getString("cert")))
    }

    @Test
    fun syncTakesTheRenewedCertificateOfTheOwnKeysOnly() {
        val rec = issue()
        val from = Date()
        // The platform's record gets a new signing certificate for the same key and subject, valid
        // one day (86,400,000 ms); queryByTime must replace the local copy.
        rec.signCert = platform.ca.issue(rec.signCert.subjectPublicKeyInfo, rec.signCert.subject, from, Date(from.time + 86_400_000), false)
        assertEquals(200, call { cb -> api.queryByTime(rec.uniqId, cb) }.first)
        assertEquals(rec.signCert, platform.ca.ownCertificate(JSONObject(call { cb -> api.queryState(2, cb) }.second).getString("cert")))

        // A certificate for a key made here rather than by the device; queryByTime refuses it, so
        // only certificates for locally held keys are taken.
        val elsewhere = KeyPairGenerator.getInstance("EC", BouncyCastleProvider()).apply { initialize(ECGenParameterSpec("sm2p256v1")) }.generateKeyPair()
        val other = CertRecord(platform.state.newId(), alice, "c2", "1", 0,
            platform.ca.issue(SubjectPublicKeyInfo.getInstance(elsewhere.public.encoded), rec.signCert.subject, from, from, false), null, "")
        platform.state.certs.add(other)
        assertEquals(500 to "本机没有该证书的密钥", call { cb -> api.queryByTime(other.uniqId, cb) })
    }

    @Test
    fun authorisingTheCertificateRecordsItOnThePlatform() {
        val rec = issue()
        val bob = account("bob")
        // Must record exactly one platform authorization linking rec, alice as issuer and bob as
        // subject.
        val (code, body) = call { cb -> api.changePin(userPin, bob.id.toString(), "Np-1", "2030-01-01 00:00:00", cb) }
        assertEquals(body, 200, code)
        val a = platform.state.authorizations.single()
        assertEquals(listOf(rec, alice, bob), listOf(a.cert, a.issuer, a.subject))
    }

    @Test
    fun logFilesAreServedButNothingAboveTheirFolder() {
        // One file in the external files folder and one in its parent: the route serves the first,
        // answers 404 for an absent name and 403 for a path that climbs out through ...
        File(service.getExternalFilesDir(null), "2024_01_01.logAKAI").writeText("log line")
        File(service.getExternalFilesDir(null)!!.parentFile, "secret").writeText("no")
        assertEquals(200 to "log line", get("/akaiLog/2024_01_01.logAKAI"))
        assertEquals(404, get("/akaiLog/none.logAKAI").first)
        assertEquals(403, get("/akaiLog/../secret").first)
    }
}
