// Stand-in for the app's platform server, which cannot be had: its websocket link (Java-WebSocket, on
// loopback; the app reaches it as wss through the https ports, see TlsFront).
// The app sends {random, action_code, guid, can_sign_in, user_account_id, phone_token, device_name,
// device_digest}; the stand-in pushes {code, msg, actionCode, data}. A link belongs to the login whose token
// it names (header or query "token" of the handshake, or phone_token of a message), or to the waiting login
// it asked for.
package platform

import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONException
import org.json.JSONObject

class PlatformSocket(private val state: PlatformState) :
    WebSocketServer(InetSocketAddress(CertAuthority.loopback, 0)) {

    private val started = CountDownLatch(1)

    init {
        isReuseAddr = true
    }

    fun startAndWait() {
        start()
        check(started.await(10, TimeUnit.SECONDS)) { "websocket server did not start" }
    }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val token = handshake.getFieldValue("token").ifEmpty {
            ApiRoutes.params(handshake.resourceDescriptor.substringAfter('?', ""), ByteArray(0), null)["token"].orEmpty()
        }
        synchronized(state.lock) { if (state.activeSession(token, null) != null) conn.setAttachment(token) }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}

    override fun onError(conn: WebSocket?, ex: Exception) {
        println("[platform] websocket: $ex")
    }

    /** Sends [message] to every link of these tokens. */
    fun push(tokens: List<String>, message: String) {
        connections.filter { it.getAttachment<String>() in tokens && it.isOpen }.forEach { it.send(message) }
    }

    private fun message(code: String, msg: String, actionCode: String, data: Any?) =
        JSONObject(linkedMapOf("code" to code, "msg" to msg, "actionCode" to actionCode, "data" to data)).toString()

    private fun requestList(a: Account) = state.signInRequests.filter { it.session.account === a }.map {
        linkedMapOf("action_code" to "3", "guid" to it.guid, "random" to it.random, "user_account_id" to a.id,
            "device_name" to it.session.deviceName, "device_digest" to it.session.deviceDigest, "can_sign_in" to "")
    }

    private fun phoneTokens(a: Account) = state.sessions.values.filter { it.active && it.account === a && it.terminal == "phone" }.map { it.token }

    override fun onMessage(conn: WebSocket, text: String) {
        val m = try { ApiRoutes.fields(JSONObject(text)) } catch (e: JSONException) {
            conn.send(message("400", "消息格式错误", "", null)); return
        }
        val action = m["action_code"].orEmpty()
        synchronized(state.lock) {
            val accountId = m["user_account_id"].orEmpty()
            if (action == "3") {
                // A public-environment login waiting for the phone: queue its request, tell the account's phones.
                val s = state.sessions.values.lastOrNull {
                    !it.active && it.account.id.toString() == accountId && it.deviceDigest == m["device_digest"]
                } ?: return conn.send(message("815", "未找到待确认的登录", action, null))
                conn.setAttachment(s.token)
                state.signInRequests.removeAll { it.session === s }
                state.signInRequests.add(SignInRequest(state.randomHex(16), m["random"].orEmpty(), s))
                push(phoneTokens(s.account), message("200", "有新的登录请求", "6", requestList(s.account)))
                return
            }
            val phone = state.activeSession(m["phone_token"], accountId)
                ?: return conn.send(message("801", "登录已经过期，请重新登录", action, emptyList<Any>()))
            conn.setAttachment(phone.token)
            when (action) {
                "6" -> conn.send(message("200", "", "6", requestList(phone.account)))
                "5" -> {
                    val r = state.signInRequests.firstOrNull { it.guid == m["guid"] && it.random == m["random"] && it.session.account === phone.account }
                        ?: return conn.send(message("815", "登录请求不存在或已处理", action, null))
                    state.signInRequests.remove(r)
                    val allow = m["can_sign_in"] == "101"
                    val token = r.session.token
                    if (allow) {
                        r.session.active = true
                        push(state.endOthersOnTerminal(r.session), ApiRoutes.expiredMessage)
                    } else state.sessions.remove(token)
                    push(listOf(token), message("200", if (allow) "允许登录" else "拒绝登录", "3",
                        linkedMapOf("can_sign_in" to (if (allow) "101" else "102"), "token" to (if (allow) token else ""))))
                }
                "4" -> {
                    // Scan login: the QR task of a web or pc page gets a login of the phone's account.
                    val task = state.qrTasks[m["guid"].orEmpty()]?.takeIf { it.fields["action_code"] == "4" && it.fields["random"] == m["random"] && it.result == null }
                        ?: return conn.send(message("815", "二维码已失效", action, null))
                    val (s, kicked) = state.startSession(phone.account, task.fields["terminal"].toString(), "", m["device_name"].orEmpty(), true)
                    push(kicked, ApiRoutes.expiredMessage)
                    task.result = mapOf("user_name" to phone.account.userName, "token" to s.token)
                    conn.send(message("200", "扫码登录成功", action, null))
                }
                else -> conn.send(message("400", "不支持的 action_code", action, null))
            }
        }
    }
}
