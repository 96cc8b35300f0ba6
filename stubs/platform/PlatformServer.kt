// Stand-in for the app's platform server, which cannot be had: the servers on loopback. API and certificate
// hosts over https (certificate for 127.0.0.1), the websocket as wss on those same ports (TlsFront), the web
// host over plain http; every port answers every path, so one port set for all of them (the app's test
// page) also works.
package platform

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class PlatformServer(apiPort: Int = 0, certPort: Int = 0, webPort: Int = 0) {
    val state = PlatformState()
    val ca = CertAuthority()
    private val socket = PlatformSocket(state)
    private val routes = ApiRoutes(state, ca, { "http://127.0.0.1:${this.webPort}" }, socket::push)

    private val web = HttpServer.create(InetSocketAddress(CertAuthority.loopback, webPort), 0)
    private val api = TlsFront(ca.tlsContext, apiPort, { this.webPort }, { socket.port })
    private val cert = TlsFront(ca.tlsContext, certPort, { this.webPort }, { socket.port })

    val apiPort get() = api.port
    val certPort get() = cert.port
    val webPort get() = web.address.port

    /** The websocket link the app opens (header or query "token" optional); any path works, on the cert port too. */
    val wsUrl get() = "wss://127.0.0.1:$apiPort/websocket"

    fun start(): PlatformServer {
        web.createContext("/") { serve(it) }
        web.start()
        socket.startAndWait()
        api.start()
        cert.start()
        return this
    }

    fun stop() {
        api.stop()
        cert.stop()
        web.stop(0)
        socket.stop(1000)
    }

    private fun serve(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes()
            val reply = routes.handle(Request(ex.requestURI.path,
                ApiRoutes.params(ex.requestURI.rawQuery, body, ex.requestHeaders.getFirst("Content-Type"))))
            ex.responseHeaders.set("Content-Type", reply.contentType)
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.write(reply.body)
        } catch (e: Exception) {
            println("[platform] ${ex.requestURI}: $e")
            try { ex.sendResponseHeaders(500, -1) } catch (ignored: Exception) { }
        } finally {
            ex.close()
        }
    }

    /** The verify code last sent to [phone] (the stand-in sends no SMS). */
    fun verifyCode(phone: String): String? = synchronized(state.lock) { state.verifyCodes[phone] }

    /** Real-name data of an account, as the platform's staff would enter it. */
    fun setRealName(userName: String, name: String, number: String) = synchronized(state.lock) {
        state.accounts[userName]!!.apply { realName = name; realNumber = number }
    }

    /** A certificate the account may download (ThreeId); returns its ThreeId. */
    fun addWaitingDownload(userName: String, dn: String, appId: String, certType: String = "1"): String = synchronized(state.lock) {
        val id = state.newId()
        state.waitingDownloads.add(WaitingDownload(id, state.accounts[userName]!!, dn, appId, certType, "SM2_CA", "T$id", "", PlatformState.now()))
        "T$id"
    }

    fun publishClient(versionCode: Long, versionName: String, changeList: String, clientName: String, isForcibly: Boolean, apk: ByteArray) =
        synchronized(state.lock) { state.release = ClientRelease(versionCode, versionName, changeList, clientName, if (isForcibly) 1 else 0, apk) }

    /** A QR task (see ApiRoutes.createQr); returns {qr_id, url, content}. */
    fun createQr(fields: Map<String, String>): Map<String, Any?> = synchronized(state.lock) { routes.createQr(fields) }

    /** What came back to a QR task (callback post, scan login), or null. */
    fun qrResult(qrId: String): Map<String, Any?>? = synchronized(state.lock) { state.qrTasks[qrId]?.result }
}
