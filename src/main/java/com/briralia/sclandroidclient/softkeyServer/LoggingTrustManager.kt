/*
 * An X509TrustManager that logs each check under the tag "https---" and then hands it to the
 * platform's default trust manager. Whether a certificate is accepted is therefore decided by the
 * platform. The delegate is created lazily on first use.
 */
package com.briralia.sclandroidclient.softkeyServer

import android.util.Log
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal class LoggingTrustManager : X509TrustManager {

    private val platformTrustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Passing a null KeyStore makes the factory use the system's default trusted certificate
        // authorities.
        factory.init(null as KeyStore?)
        // first() throws NoSuchElementException if the factory offers no X509TrustManager.
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {
        Log.i("https---", "----htts-----checkClientTrusted()----htts-----")
        platformTrustManager.checkClientTrusted(certs, authType)
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(certificates: Array<X509Certificate>?, authType: String) {
        Log.i("https---", "----htts-----checkServerTrusted()----htts-----")
        // A null or empty chain fails here, before it reaches the delegate, whose parameter cannot
        // be null.
        if (certificates == null || certificates.isEmpty()) {
            throw CertificateException("No server certificate")
        }
        platformTrustManager.checkServerTrusted(certificates, authType)
    }
    override fun getAcceptedIssuers(): Array<X509Certificate>? {
        Log.i("https---", "----server-----getAcceptedIssuers()----server-----")
        return platformTrustManager.acceptedIssuers
    }
}
