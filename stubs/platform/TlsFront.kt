// Stand-in for the app's platform server, which cannot be had: an https port. It ends TLS (certificate for
// 127.0.0.1) and hands each connection on unchanged, to the websocket server when the request asks for a
// websocket upgrade, else to the HTTP server; so https and wss share a port, as the app's URLs have it.
package platform

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class TlsFront(ctx: SSLContext, port: Int, private val httpPort: () -> Int, private val wsPort: () -> Int) {
    private val server: ServerSocket = ctx.serverSocketFactory.createServerSocket(port, 50, CertAuthority.loopback)
    val port: Int get() = server.localPort

    fun start() {
        thread(isDaemon = true, name = "platform-tls-$port") {
            while (true) {
                val client = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { relay(client) }
            }
        }
    }

    fun stop() = server.close()

    private fun relay(client: Socket) {
        try {
            client.use {
                val input = client.getInputStream()
                val head = ByteArrayOutputStream()
                // The request head, up to its blank line.
                while (!head.toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                    val b = input.read()
                    if (b < 0 || head.size() > 65536) return
                    head.write(b)
                }
                val ws = Regex("(?im)^upgrade:\\s*websocket").containsMatchIn(head.toString(Charsets.ISO_8859_1))
                Socket(CertAuthority.loopback, if (ws) wsPort() else httpPort()).use { back ->
                    back.getOutputStream().apply { write(head.toByteArray()); flush() }
                    // Either side ending ends both.
                    thread(isDaemon = true) { pipe(back.getInputStream(), client.getOutputStream()); client.close(); back.close() }
                    pipe(input, back.getOutputStream())
                }
            }
        } catch (e: IOException) {
        }
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        val buf = ByteArray(16384)
        try {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n); to.flush()
            }
        } catch (e: IOException) {
        }
    }
}
