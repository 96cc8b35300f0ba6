package app.websocket

import android.content.Context
import android.content.Intent
import app.account.AccountSession
import app.account.ServerUrls
import app.sign.SslHost
import java.net.URI
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.WebSocketImpl
import org.java_websocket.client.WebSocketClient as Client
import org.java_websocket.handshake.ServerHandshake
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

/**
 * The link to the platform's websocket. Each text message it receives is broadcast inside the app as
 * Intent(packageName) with the extra "KeyWebSocketBroadcast" (read by SoftkeyServerService and FgHome).
 */
object WebsocketClient : AnkoLogger {
    /** The application context the broadcasts go out on; set when the application starts. */
    lateinit var context: Context

    /** The current link; a new one replaces it on each connect. */
    var client = Link()
        private set

    class Link : Client(URI(ServerUrls.WebsocketUrl), mapOf("token" to AccountSession.token)) {
        /** The open connection, null before the handshake and after the link closes. */
        val session: WebSocket? get() = if (isOpen) connection else null
        val socket: WebSocketImpl get() = connection as WebSocketImpl

        override fun onOpen(handshake: ServerHandshake) = WebsocketClient.info("websocket连接成功")

        override fun onMessage(message: String) {
            WebsocketClient.info("websocket收到: $message")
            val intent = Intent(context.packageName).setPackage(context.packageName)
            context.sendBroadcast(intent.putExtra("KeyWebSocketBroadcast", message))
        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) =
            WebsocketClient.info("websocket关闭 $code $reason")

        override fun onError(ex: Exception) = WebsocketClient.info("websocket错误", ex)
    }

    /**
     * Connects unless the link is open to the current setting's URL, and waits for the handshake; true when
     * the link is open. A link open to another URL (the server setting changed) is closed first.
     */
    @Synchronized
    fun connectAndWait(): Boolean {
        if (client.isOpen && client.uri == URI(ServerUrls.WebsocketUrl)) return true
        if (client.isOpen) client.close()
        client = Link()
        if (ServerUrls.WebsocketUrl.startsWith("wss")) {
            client.setSocketFactory(SslHost(ServerUrls.WebsocketUrl, arrayOf(), false, null).socketFactory)
        }
        return client.connectBlocking(10, TimeUnit.SECONDS)
    }

    /** Sends [payload] on the open link; false when there is none. */
    fun sendMessage(payload: String, ctx: Context): Boolean {
        if (!client.isOpen) return false
        client.send(payload)
        return true
    }
}

/** Opens the link when the application starts. */
fun connectOnStart(ws: WebsocketClient) = ws.connectAndWait()
