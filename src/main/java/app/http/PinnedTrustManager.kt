/*
 * Decides which TLS server certificates HttpClient accepts. With doTrustSelfSigned set, the chain
 * must have as many entries as the client has pinned certificates. Each entry must be within its
 * validity period and must verify against the public key of the pinned certificate at the same
 * index. Any failure becomes a CertificateException. Otherwise the check goes to the platform's
 * default X509 trust manager, and client certificates are only logged.
 */
package app.http

import android.util.Log
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class PinnedTrustManager(val client: HttpClient) : X509TrustManager {
    // Platform trust manager, used when the client does not pin certificates
    private val systemTrustManager: X509TrustManager by lazy {
        // Built on first use with the default algorithm and a null KeyStore, which loads the
        // platform's system trust anchors; the first X509TrustManager the factory returns is used.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {
        Log.i("https---", "----htts-----checkClientTrusted()----htts-----${client.address}")
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String) {
        Log.i("https---", "----htts-----checkServerTrusted()----htts-----${client.address}")
        if (client.doTrustSelfSigned){
            if (chain == null) {
                throw CertificateException("Server certs is empty or null")
            }
            // Advanced once per chain entry, so chain[0] verifies against pinnedCerts[0], chain[1]
            // against pinnedCerts[1].
            var i = 0
            if (chain.isEmpty())  throw CertificateException("Server certs is empty or null")
             // A two-certificate chain checked against one pinned certificate fails here, before
             // any signature check.
             if (chain.size != client.pinnedCerts.size) {
                throw CertificateException("Server certs size=${chain.size} unequal to local certs size=${client.pinnedCerts.size}")
            }
            for (cert in chain) {
                // The expiry and not-yet-valid exceptions are CertificateExceptions, so they pass
                // straight out.
                cert.checkValidity()
                try {
                    val pinned = client.pinnedCerts[i++]?.publicKey
                    cert.verify(pinned)
                } catch (e: InvalidKeyException) {
                    e.printStackTrace()
                    throw CertificateException(e.message)
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                    throw CertificateException(e.message)
                } catch (e: NoSuchProviderException) {
                    e.printStackTrace()
                    throw CertificateException(e.message)
                } catch (e: SignatureException) {
                    e.printStackTrace()
                    throw CertificateException(e.message)
                }
            }
        } else {
            if (chain.isNullOrEmpty()) {
                throw CertificateException("Server certs is empty or null")
            }
            systemTrustManager.checkServerTrusted(chain, authType)
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate?>? {
        Log.i("https---", "----htts-----getAcceptedIssuers()----htts-----${client.address}")
        return if (client.doTrustSelfSigned) client.pinnedCerts else null
    }
}
