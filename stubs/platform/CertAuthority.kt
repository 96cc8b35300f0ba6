// Stand-in for the app's platform server, which cannot be had: its keys and certificates, done with
// BouncyCastle. A TLS certificate for 127.0.0.1/localhost (EC P-256, what the JDK's TLS serves), and an SM2
// certificate authority that issues the users' SM2 certificates from their PKCS#10 requests and checks
// what the app sends back (SM2 signatures, certificates) and encrypts to a user's certificate.
package platform

import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.crypto.engines.SM2Engine
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.ParametersWithRandom
import org.bouncycastle.crypto.signers.SM2Signer
import org.bouncycastle.crypto.util.PublicKeyFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest

class CertAuthority {
    private val bc = BouncyCastleProvider()
    private val random = SecureRandom()

    /** The TLS context of the https ports (wss too, see TlsFront); made at start, never saved. */
    val tlsContext: SSLContext
    /** DER of the TLS certificate (also given out as the node certificate). */
    val tlsCertDer: ByteArray

    private val caKeys: KeyPair
    val caCert: X509CertificateHolder

    init {
        val ec = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val name = X500Name("CN=127.0.0.1,OU=platform stand-in,O=SCL.Server")
        val now = System.currentTimeMillis()
        val tls = JcaX509v3CertificateBuilder(name, serial(), Date(now - 3_600_000), Date(now + 365L * 86_400_000), name, ec.public)
            .addExtension(Extension.subjectAlternativeName, false, GeneralNames(arrayOf(
                GeneralName(GeneralName.iPAddress, "127.0.0.1"), GeneralName(GeneralName.dNSName, "localhost"))))
            .build(JcaContentSignerBuilder("SHA256withECDSA").build(ec.private))
        tlsCertDer = tls.encoded
        val x509 = JcaX509CertificateConverter().getCertificate(tls)
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("tls", ec.private, PASS, arrayOf(x509)) }
        // SunJSSE by name, so a provider put first by the host (Conscrypt under Robolectric) does not serve it.
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, PASS) }
        tlsContext = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, random) }

        caKeys = sm2KeyPair()
        val caName = X500Name("CN=PLATFORM_SM2_CA,OU=platform stand-in,O=SCL.Server")
        caCert = JcaX509v3CertificateBuilder(caName, serial(), Date(now - 3_600_000), Date(now + 10 * 365L * 86_400_000), caName, caKeys.public)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(true))
            .addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
            .build(JcaContentSignerBuilder("SM3withSM2").setProvider(bc).build(caKeys.private))
    }

    private fun serial() = BigInteger(63, random).add(BigInteger.ONE)

    private fun sm2KeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC", bc).apply { initialize(ECGenParameterSpec("sm2p256v1"), random) }.generateKeyPair()

    /** The public key of a base64 DER PKCS#10 request, after checking the request's own signature. */
    fun publicKeyOfRequest(p10Base64: String): SubjectPublicKeyInfo {
        val req = PKCS10CertificationRequest(Base64.getMimeDecoder().decode(p10Base64))
        require(req.isSignatureValid(JcaContentVerifierProviderBuilder().setProvider(bc).build(req.subjectPublicKeyInfo))) { "证书请求签名无效" }
        return req.subjectPublicKeyInfo
    }

    /** An SM2 certificate for [key], signed by the stand-in CA; [forEncryption] picks the key usage. */
    fun issue(key: SubjectPublicKeyInfo, subject: X500Name, notBefore: Date, notAfter: Date, forEncryption: Boolean): X509CertificateHolder =
        X509v3CertificateBuilder(caCert.subject, serial(), notBefore, notAfter, subject, key)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(false))
            .addExtension(Extension.keyUsage, true, KeyUsage(
                if (forEncryption) KeyUsage.keyEncipherment or KeyUsage.dataEncipherment or KeyUsage.keyAgreement
                else KeyUsage.digitalSignature or KeyUsage.nonRepudiation))
            .build(JcaContentSignerBuilder("SM3withSM2").setProvider(bc).build(caKeys.private))

    /** A base64 DER certificate, accepted only when this CA signed it. */
    fun ownCertificate(base64: String): X509CertificateHolder {
        val holder = X509CertificateHolder(Base64.getMimeDecoder().decode(base64))
        require(holder.isSignatureValid(JcaContentVerifierProviderBuilder().setProvider(bc).build(caCert))) { "证书不是本平台签发" }
        return holder
    }

    /** A plain SM2 signature (SM3withSM2, default user id, DER r/s) of [data] by [cert]'s key. */
    fun verifyP1(cert: X509CertificateHolder, data: ByteArray, signature: ByteArray): Boolean = try {
        Signature.getInstance("SM3withSM2", bc).run {
            initVerify(JcaX509CertificateConverter().setProvider(bc).getCertificate(cert).publicKey)
            update(data); verify(signature)
        }
    } catch (e: Exception) { false }

    /** A plain SM2 signature (DER r/s) made without hashing: [digest] is taken as e itself. */
    fun verifyNoHash(cert: X509CertificateHolder, digest: ByteArray, signature: ByteArray): Boolean = try {
        object : SM2Signer() {
            override fun calculateE(n: BigInteger, message: ByteArray) = BigInteger(1, digest)
        }.run {
            init(false, PublicKeyFactory.createKey(cert.subjectPublicKeyInfo))
            verifySignature(signature)
        }
    } catch (e: Exception) { false }

    /** A CMS SignedData over [data] (attached or detached) whose signer is [cert]. */
    fun verifyP7(cert: X509CertificateHolder, data: ByteArray, p7: ByteArray): Boolean = try {
        val signed = CMSSignedData(CMSProcessableByteArray(data), p7)
        val verifier = JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(cert)
        signed.signerInfos.signers.isNotEmpty() && signed.signerInfos.signers.all { it.verify(verifier) }
    } catch (e: Exception) { false }

    /** SM2 encryption of [data] to [cert]'s key, raw BouncyCastle SM2Engine output (04|x|y, then C3C2 or C2C3). */
    fun encrypt(cert: X509CertificateHolder, data: ByteArray, c1c3c2: Boolean): ByteArray {
        val key = PublicKeyFactory.createKey(cert.subjectPublicKeyInfo) as ECPublicKeyParameters
        val engine = SM2Engine(if (c1c3c2) SM2Engine.Mode.C1C3C2 else SM2Engine.Mode.C1C2C3)
        engine.init(true, ParametersWithRandom(key, random))
        return engine.processBlock(data, 0, data.size)
    }

    companion object {
        private val PASS = "platform".toCharArray()
        val loopback: InetAddress = InetAddress.getLoopbackAddress()
    }
}
