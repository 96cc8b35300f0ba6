/*
 * Sends form-encoded requests to one fixed address and returns the status code with the response
 * text as a pair. The constructor decodes Base64 certificate strings into pinned X.509
 * certificates and builds an SSLContext around a PinnedTrustManager that reads them back through
 * this client. post calls openConnection, which applies the TLS settings only to HTTPS addresses,
 * then writes the body and hands the connection to readResponse. Failures in post reach the caller
 * as a pair whose second value is an error text, not as a thrown exception.
 */
package app.http

import android.util.Base64
import android.util.Log
import app.sign.LoggingHostnameVerifier
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

/** Sends URL-encoded form data to [address] over HTTP or HTTPS */
class HttpClient(
        @JvmField val address: String,
        val certStrings: Array<String> = arrayOf(),
        val doTrustSelfSigned: Boolean = false,
        val headers: MutableMap<String, String>? = null
) {
    /**
     * Same size and order as certStrings; a slot stays null if the factory rejects its bytes, so
     * indices still line up with chain positions in PinnedTrustManager.
     */
    val pinnedCerts: Array<X509Certificate?>
    lateinit var sslContext: SSLContext
    var hostnameVerifier: HostnameVerifier

    init {
        pinnedCerts = arrayOfNulls(certStrings.size)
        for (i in certStrings.indices) {
            val bytes = certStrings[i].toByteArray()
            val inputStream = ByteArrayInputStream(Base64.decode(bytes, Base64.NO_WRAP))
            try {
                val certFactory = CertificateFactory.getInstance("X.509")
                pinnedCerts[i] = certFactory.generateCertificate(inputStream) as X509Certificate
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: CertificateException) {
                e.printStackTrace()
            }
        }

        // Trust manager that checks the server chain against the pinned certificates
        val trustManagers = arrayOf<TrustManager>(PinnedTrustManager(this))
        try {
            sslContext = SSLContext.getInstance("SSL")
            // A null key manager means no client certificate is offered, and the given trust
            // manager array replaces the platform default.
            sslContext.init(null, trustManagers, SecureRandom())
        } catch (e: GeneralSecurityException) {
            // the failure surfaces when an HTTPS connection is opened
        }

        hostnameVerifier = LoggingHostnameVerifier(this)
    }

    /**
     * Each close sits in its own try, so a failing reader close still lets the stream close; null
     * arguments are skipped.
     */
    fun closeQuietly(reader: BufferedReader?, stream: OutputStream?) {
        try {
            reader?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            stream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    fun closeReader(reader: BufferedReader?) {
        closeQuietly(reader, null)
    }

    /**
     * A 200 status reads inputStream, and any other status reads errorStream. Lines are joined
     * with no separator, because readLine drops line endings. If getResponseCode throws, status
     * keeps 700, so the result is (700, message).
     */
    fun readResponse(connection: HttpURLConnection): Pair<Int, String> {
        var status=700

        var reader: BufferedReader? = null
        try {
            status= connection.getResponseCode()
            Log.i("server_status>>>",""+status)
            if ( status== 200 ) {//check if everything was ok
                reader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
            } else {
                reader = BufferedReader(InputStreamReader(connection.errorStream, "UTF-8"))
            }
            val total = StringBuilder()//Read output string
            while (true) {
                val line = reader!!.readLine() ?: break
                total.append(line)
            }
            return Pair(status, total.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            // Carries the status already read, so a 404 whose error body cannot be read still
            // reports 404.
            return Pair(status, e.message.toString())
        } finally {
            closeReader(reader)
        }
    }

    /**
     * Writes each entry as encoded key, '=', encoded value, '&', so {q: "a b"} sends q=a+b&. Any
     * exception, including one from openConnection, returns (700, exception text).
     */
    fun post(data: MutableMap<String, String>?, method: String): Pair<Int, String> {

        var stream: OutputStream? = null
        var connection: HttpURLConnection
        try {
            connection = openConnection(address, method)
            // Getting outputStream requires doOutput, which openConnection sets for every method
            // except GET.
            stream = connection.outputStream//write content
            if (data != null) {
                for ((key, value) in data) {
                    try {
                        stream!!.write(URLEncoder.encode(key, "UTF-8").toByteArray())
                        stream.write("=".toByteArray())
                        stream.write(URLEncoder.encode(value, "UTF-8").toByteArray())
                        stream.write("&".toByteArray())
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                }
            }
            return readResponse(connection)
        } catch (e: Exception) {
            e.printStackTrace()
            return Pair(700, e.toString())

        } finally {
            // Only the request stream is closed here, because readResponse has already closed its
            // reader.
            closeQuietly(null, stream)
        }
    }

    fun openConnection(urlString: String, method: String): HttpURLConnection {
        val connection: HttpURLConnection

        val url = URL(urlString)
        if (urlString.uppercase().startsWith("HTTPS://")) {
            val httpsConnection = url.openConnection() as HttpsURLConnection
            httpsConnection.sslSocketFactory = sslContext.socketFactory
            httpsConnection.hostnameVerifier = hostnameVerifier
            connection = httpsConnection
        } else {
            connection = url.openConnection() as HttpURLConnection
        }
        connection.requestMethod = method
        if (headers != null) {
            for ((key, value) in headers) {
                connection.setRequestProperty(key, value)
            }
        }
        connection.connectTimeout = 10000
        if (method != "GET") connection.doOutput = true//connection setup
        return connection
    }

}
