package socket

import com.koushikdutta.async.http.server.AsyncHttpServer
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import javax.net.ssl.SSLContext

/**
 * The local softkey server: AndroidAsync's AsyncHttpServer. c = GET route,
 * d = POST route (both regex), e = plain HTTP listener, f = TLS listener; one router serves every listener.
 */
class SocketManager : AsyncHttpServer() {
    /** Stopping the server stops all of its listeners. */
    val servers: List<AsyncHttpServer> get() = listOf(this)

    fun c(regex: String, callback: HttpServerRequestCallback) = get(regex, callback)

    fun d(regex: String, callback: HttpServerRequestCallback) = post(regex, callback)

    fun e(port: Int) = listen(port)

    fun f(port: Int, context: SSLContext) = listenSecure(port, context)
}
