package app.sign

import java.math.BigInteger
import java.security.SecureRandom
import org.bouncycastle.asn1.gm.GMNamedCurves
import org.bouncycastle.crypto.engines.SM2Engine
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.ParametersWithRandom

/**
 * SM2 on the sm2p256v1 curve, with the ciphertext in the C1C3C2 order of the newer GM/T 0003 text
 * ("ForNew"); C1 keeps its 04 prefix. SimpleHttpRequestCoroutine uses it for the login body.
 */
object EncryptUtils {
    private val curve = GMNamedCurves.getByName("sm2p256v1")
    private val domain = ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)

    /** Encrypts data to the public key (04||X||Y, 65 bytes) and returns the ciphertext as hex. */
    fun encryptForNew(publicKey: ByteArray, data: ByteArray): String {
        val engine = SM2Engine(SM2Engine.Mode.C1C3C2)
        engine.init(true, ParametersWithRandom(ECPublicKeyParameters(curve.curve.decodePoint(publicKey), domain), SecureRandom()))
        return HexUtil.toHexString2(engine.processBlock(data, 0, data.size))
    }

    /** Decrypts a ciphertext made by [encryptForNew] with the private key d (32 bytes). */
    fun decryptForNew(privateKey: ByteArray, data: ByteArray): ByteArray {
        val engine = SM2Engine(SM2Engine.Mode.C1C3C2)
        engine.init(false, ECPrivateKeyParameters(BigInteger(1, privateKey), domain))
        return engine.processBlock(data, 0, data.size)
    }
}
