/*
 * Binds one address to its own TLS trust. Base64 certificate strings are parsed into X.509
 * certificates at construction, and an SSLContext with a custom trust manager serves both HTTPS
 * connections and socketFactory. sendRequest opens a connection through openConnection, writes
 * params as a form body for non-GET methods, then readResponse returns the status and body text.
 * Failures are not thrown; they come back as a Pair holding 700 when no status was read, along
 * with the exception text.
 */
package app.sign

import android.util.Log
import app.sign.CryptoUtils.base64Decode
import org.jetbrains.anko.AnkoLogger
import ui.loggerTagOf
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SecureRandom
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class SslHost(private val addr: String, private var certStrings: Array<String>, private val verifyPeer: Boolean, private val headers: Map<String, String>?) : AnkoLogger {
    override val loggerTag: String
        get() = loggerTagOf(SslHost::class.java)
    /** The address this host talks to (read by LoggingHostnameVerifier). */
    @JvmField val url: String = addr
    /**
     * Filled slot by slot from certStrings, so a string that fails to parse leaves its slot null;
     * the order matters because server chains are compared by position.
     */
    private val certificates: Array<X509Certificate?> = arrayOfNulls(certStrings.size)
    private lateinit var sslContext: SSLContext
    /** Sockets with this host's trust (the websocket link uses it). */
    val socketFactory: javax.net.ssl.SSLSocketFactory get() = sslContext.socketFactory
    /**
     * Built from this instance at the end of init and set on every HTTPS connection.
     */
    private var hostnameVerifier: HostnameVerifier? = null

    init {
        // A parse error is logged and leaves that slot null instead of stopping construction.
        for (index in certStrings.indices) {
            val inputStream: InputStream = ByteArrayInputStream(certStrings[index].base64Decode())
            // 用来将其它的一些表示成X.509格式的证书，Certificate就可以把它们变成Java能够认识的Java中的标准证书
            // X509是一个标准的证书存储格式。
            try {
                val certificateFactory = CertificateFactory.getInstance("X.509")
                // 获取证书对象
                certificates[index] = certificateFactory.generateCertificate(inputStream) as X509Certificate
            } catch (e: IOException) {
                e.printStackTrace()
                TextLogUtil.info(e.message)
            } catch (e: CertificateException) {
                e.printStackTrace()
                TextLogUtil.info(e.message)
            }
        }
        val trustManagers: Array<TrustManager> = arrayOf(object : X509TrustManager {
            @Throws(CertificateException::class)
            override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {
                Log.i("https---", "----htts-----checkClientTrusted()----htts-----$addr")
            }

            @Throws(CertificateException::class)
            override fun checkServerTrusted(x509Certificates: Array<X509Certificate>?, authType: String) {
                Log.i("https---", "----htts-----checkServerTrusted()----htts-----$addr")
                // With verifyPeer set, the server chain must be non-empty and exactly as long as
                // the local list; for example, a two-certificate chain against three local
                // certificates fails with a size mismatch.
                if (verifyPeer) {
                    if (x509Certificates.isNullOrEmpty()) throw CertificateException("Server certs is empty or null")
                    if (x509Certificates.size == certificates.size) {
                        // Each server certificate must be inside its validity period and verify
                        // against the public key of the local certificate at the same index. Any
                        // verify error is rethrown as CertificateException so the handshake fails.
                        for ((index, value) in x509Certificates.withIndex()) {
                            value.checkValidity()
                            try {
                                value.verify(certificates[index]?.publicKey)
                            } catch (e: InvalidKeyException) {
                                e.printStackTrace()
                                TextLogUtil.info(e.message)
                                throw CertificateException(e.message)
                            } catch (e: NoSuchAlgorithmException) {
                                e.printStackTrace()
                                TextLogUtil.info(e.message)
                                throw CertificateException(e.message)
                            } catch (e: NoSuchProviderException) {
                                e.printStackTrace()
                                TextLogUtil.info(e.message)
                                throw CertificateException(e.message)
                            } catch (e: SignatureException) {
                                e.printStackTrace()
                                TextLogUtil.info(e.message)
                                throw CertificateException(e.message)
                            }
                        }
                    } else
                        throw  CertificateException("Server certs size=${x509Certificates.size} unequal to local certs size=${certificates.size}")
                }
            }

            override fun getAcceptedIssuers(): Array<X509Certificate?>? {
                Log.i("https---", "----htts-----getAcceptedIssuers()----htts-----$addr")
                // Local certificates are offered as accepted issuers only when verifyPeer is set.
                return if (verifyPeer) certificates else null
            }
        })
        try {
            // If getInstance or init throws, the error is only logged and sslContext stays
            // uninitialized, so later HTTPS connections or reads of socketFactory throw on access.
            sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustManagers, SecureRandom())
        } catch (e: GeneralSecurityException) {
            e.printStackTrace()
            TextLogUtil.info(e.message)
        }
        hostnameVerifier = LoggingHostnameVerifier(this)
    }

    private fun closeReader(reader: BufferedReader?) {
        closeReaderAndWriter(reader, null)
    }

    /**
     * Each non-null argument is closed on its own, so a failure closing the reader still lets the
     * writer close; IOExceptions are logged, not thrown.
     */
    fun closeReaderAndWriter(reader: BufferedReader?, writer: OutputStream?) {
        if (reader != null) {
            try {
                reader.close()
            } catch (e: IOException) {
                e.printStackTrace()
                TextLogUtil.info(e.message)
            }
        }
        if (writer != null) {
            try {
                writer.close()
            } catch (e: IOException) {
                e.printStackTrace()
                TextLogUtil.info(e.message)
            }
        }
    }

    fun closeFileStream(writer: FileOutputStream?) {
        if (writer != null) {
            try {
                writer.close()
            } catch (e: IOException) {
                e.printStackTrace()
                TextLogUtil.info(e.message)
            }
        }
    }

    /**
     * 关闭输入输出流
     */
    fun closeOutputAndInput(outputStream: OutputStream?, inputStream: InputStream?) {
        // The input is closed before the output, each in its own try, with any IOException only
        // logged.
        if (inputStream != null) {
            try {
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
                TextLogUtil.info(e.message)
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
                TextLogUtil.info(e.message)
            }
        }
    }

    /**
     * 读服务端返回的参数
     */
    fun readResponse(connection: HttpURLConnection): Pair<Int, String> {
        var reader: BufferedReader? = null
        // 700 is what gets returned if reading connection.responseCode itself throws, since no
        // real status exists then.
        var responseCode = 700
        try {
            responseCode = connection.responseCode
            Log.i("server_status>>>", responseCode.toString())
            // Only 200 reads the normal input stream; every other status, including other 2xx
            // codes, reads errorStream. If errorStream is null, building the reader fails and the
            // catch returns the status with the exception message.
            reader = if (responseCode == 200) BufferedReader(InputStreamReader(openResponseStream(connection), "UTF-8"))
            else BufferedReader(InputStreamReader(connection.errorStream, "UTF-8"))

            val stringBuilder = StringBuilder()
            var line: String?
            while (true) {
                // Lines are appended without their line breaks, so a multi-line body comes back
                // joined into one string.
                line = reader.readLine()
                if (line == null) break
                stringBuilder.append(line)
            }
            return Pair(responseCode, stringBuilder.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            TextLogUtil.info(e.message)
            return Pair(responseCode, e.message.toString())
        } finally {
            // The reader is still null here when the failure happened before it was created, and
            // closeReader then does nothing.
            closeReader(reader)
        }
    }

    /**
     * Always targets addr from the constructor. Params are written as encoded key=value pairs,
     * each followed by "&"; for example, {a: "1 2"} writes "a=1+2&".
     */
    fun sendRequest(params: Map<String, String>?, methodName: String): Pair<Int, String> {
        var outputStream: OutputStream? = null
        try {
            val connection = openConnection(addr, methodName)
            // GET requests carry no request body
            if (methodName != "GET") outputStream = openRequestStream(connection)
            // For GET no output stream is opened, so any params are not sent at all.
            if (params != null && outputStream != null) for ((key, value) in params) {
                try {
                    outputStream.write(URLEncoder.encode(key, "UTF-8").toByteArray())
                    outputStream.write("=".toByteArray())
                    outputStream.write(URLEncoder.encode(value, "UTF-8").toByteArray())
                    outputStream.write("&".toByteArray())
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                    TextLogUtil.info(e.message)
                }
            }
            // The output stream is closed in finally, only after the response has been read.
            return readResponse(connection)
        } catch (e: Exception) {
            e.printStackTrace()
            TextLogUtil.info(e.message)
            // Any failure while opening or writing returns 700 with the exception's toString
            // instead of throwing.
            return Pair(700, e.toString())
        } finally {
            closeReaderAndWriter(null, outputStream)
        }
    }

    @Throws(Exception::class)
    fun openConnection(address: String, method: String): HttpURLConnection {
        // The scheme check ignores case through uppercase(), and only HTTPS connections get this
        // host's socket factory and hostname verifier.
        val connection: HttpURLConnection = if (address.uppercase().startsWith("HTTPS://")) {
            val httpsURLConnection = URL(address).openConnection() as HttpsURLConnection
            httpsURLConnection.sslSocketFactory = sslContext.socketFactory
            httpsURLConnection.hostnameVerifier = hostnameVerifier
            httpsURLConnection
        } else URL(address).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // The constructor's headers are applied to every request, and a null map adds none.
        headers?.forEach { (k, v) ->
            connection.setRequestProperty(k, v)
        }
        // Sets a 15 second connect timeout; no read timeout is set here.
        connection.connectTimeout = 15 * 1000
        // doOutput must be set before sendRequest calls openRequestStream for non-GET methods.
        if (method != "GET") connection.doOutput = true
        return connection
    }

    @Throws(IOException::class)
    fun openResponseStream(connection: HttpURLConnection): InputStream {
        return connection.inputStream
    }

    @Throws(IOException::class)
    fun openRequestStream(connection: HttpURLConnection): OutputStream {
        return connection.outputStream
    }
}
