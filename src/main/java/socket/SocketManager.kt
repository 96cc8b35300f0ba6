package socket

import com.koushikdutta.async.http.server.AsyncHttpServer

/**
 * The local softkey server: AndroidAsync's AsyncHttpServer (get and post take regex routes, listen and
 * listenSecure open the plain HTTP and TLS listeners); one router serves every listener.
 */
class SocketManager : AsyncHttpServer() {
    /** Stopping the server stops all of its listeners. */
    val servers: List<AsyncHttpServer> get() = listOf(this)
}
