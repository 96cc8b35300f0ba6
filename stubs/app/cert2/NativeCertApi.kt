// Stand-in for the native certificate library's API (app.cert2, not served by any registry here): its algorithm
// self-test, done with BouncyCastle against the published SM3, SM4 and SM2 test vectors and a sign/verify round.
package app.cert2

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SM3Digest
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.util.encoders.Hex

object NativeCertApi {
    /** The self-test: first is null when every algorithm answers right, else the name of the one that failed; second is the config's server. */
    fun algTest(config: AppConfig, clientType: String, flags: Int): Pair<String?, String> {
        val bc = BouncyCastleProvider()
        val sm3 = ByteArray(32).also { SM3Digest().run { update("abc".toByteArray(), 0, 3); doFinal(it, 0) } }
        if (Hex.toHexString(sm3) != "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0") return "SM3" to config.serverIp
        val key = Hex.decode("0123456789abcdeffedcba9876543210")
        val sm4 = Cipher.getInstance("SM4/ECB/NoPadding", bc).run { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "SM4")); doFinal(key) }
        if (Hex.toHexString(sm4) != "681edf34d206965e86b3e94f536e4246") return "SM4" to config.serverIp
        val keys = KeyPairGenerator.getInstance("EC", bc).apply { initialize(ECGenParameterSpec("sm2p256v1")) }.generateKeyPair()
        val data = "$clientType:${config.serverIp}:${config.serverPort}".toByteArray()
        val sig = Signature.getInstance("SM3withSM2", bc).run { initSign(keys.private); update(data); sign() }
        val ok = Signature.getInstance("SM3withSM2", bc).run { initVerify(keys.public); update(data); verify(sig) }
        return (if (ok) null else "SM2") to config.serverIp
    }
}
