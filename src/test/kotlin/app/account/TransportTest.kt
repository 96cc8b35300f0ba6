/*
 * Runs app.sign.HttpClient against a JDK HttpServer on a random loopback port. The first test
 * shows that putUserToken puts AccountSession.token in the form body, and that post returns the
 * status code and body as a pair, non-200 codes included. The second builds an SM2 key pair on
 * sm2p256v1, and the server decrypts the request with decryptForNew using the private key. The
 * server answers with user JSON that is SM4-encrypted under a shared key and sent inside
 * AgreementBackEnMsg, and postBytes must return that JSON decrypted.
 */
package app.account

import app.sign.CryptoUtils
import app.sign.EncryptUtils
import app.sign.HttpClient
import app.sign.putUserToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import org.bouncycastle.asn1.gm.GMNamedCurves
import org.bouncycastle.crypto.generators.ECKeyPairGenerator
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECKeyGenerationParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testsupport.await

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TransportTest {
    /**
     * Port 0 lets the system pick a free port; base reads the port back from the server's address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    /**
     * Splits a URL-encoded form body into fields and drops empty segments; only the values are
     * URL-decoded.
     */
    private fun form(body: String) = body.split("&").filter { it.isNotEmpty() }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    /**
     * The content length must be sent before the body is written. Closing the stream through use
     * completes the exchange.
     */
    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @Test
    fun tokenGoesInTheFormBodyAndTheStatusCodeComesBack() {
        server.createContext("/user/checkSignin") { ex ->
            val fields = form(ex.requestBody.readBytes().decodeToString())
            // Only the expected token gets 200, and any other token gets 813 with a plain-text
            // body.
            if (fields["token"] == "tok-9") reply(ex, 200, """{"isSignIn":true}""") else reply(ex, 813, "login expired")
        }
        var result: Pair<Int, String>? = null
        AccountSession.token = "tok-9"
        HttpClient.post("$base/user/checkSignin", HashMap<String, String>().apply { putUserToken(this) }, "t") { result = it }
        assertEquals(Pair(200, """{"isSignIn":true}"""), await { result })

        result = null
        AccountSession.token = "stale"
        HttpClient.post("$base/user/checkSignin", HashMap<String, String>().apply { putUserToken(this) }, "t") { result = it }
        assertEquals(Pair(813, "login expired"), await { result })
    }

    @Test
    fun challengeLoginSendsAnSm2BodyAndReadsTheSm4WrappedReply() {
        val curve = GMNamedCurves.getByName("sm2p256v1")
        val gen = ECKeyPairGenerator().apply {
            init(ECKeyGenerationParameters(ECDomainParameters(curve.curve, curve.g, curve.n, curve.h), SecureRandom()))
        }
        val keys = gen.generateKeyPair()
        val publicKey = (keys.public as ECPublicKeyParameters).q.getEncoded(false)
        // BigInteger.toByteArray gives the private scalar big-endian, with a leading zero byte
        // when its top bit is set.
        val privateKey = (keys.private as ECPrivateKeyParameters).d.toByteArray()
        val sharedKey = ByteArray(16).also { SecureRandom().nextBytes(it) }
        server.createContext("/user/signIn") { ex ->
            val cipher = CryptoUtils.base64Decode(ex.requestBody.readBytes().decodeToString())
            val fields = form(EncryptUtils.decryptForNew(privateKey, cipher).decodeToString())
            val user = JSONObject().put("user_name", fields["UserName"]).put("token", "t-" + fields["UserName"]).toString()
            val wrapped = CryptoUtils.base64Encode(CryptoUtils.sm4Process(user.toByteArray(), true, sharedKey))
            reply(ex, 200, JSONObject().put("AgreementBackEnMsg", wrapped).toString())
        }
        var result: Pair<Int, String>? = null
        HttpClient.postBytes("$base/user/signIn", mapOf("UserName" to "alice"), "登录", publicKey, sharedKey, 0, 1) { result = it }

        val (code, text) = await { result }
        assertEquals(200, code)
        assertEquals("t-alice", JSONObject(text).getString("token"))
    }
}
