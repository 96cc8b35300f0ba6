// Stand-in for the app's platform server, which cannot be had: the state it keeps in memory (accounts,
// verify codes, login sessions and their tokens, sign-in requests, certificates and authorizations, QR
// tasks, the published client). Every change goes through one lock.
package platform

import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.bouncycastle.cert.X509CertificateHolder

class Account(
    val id: Long,
    val userName: String,
    var pwdDigest: String,
    var phone: String,
    /** "1" personal, "2" enterprise. */
    val type: String,
    val insertTime: String,
) {
    /** [0] phone-auth of logins on other terminals, [1] '0' normal, [3] common PIN set. */
    var status = "0000"
    /** [0] '1' allows several logins on one terminal type at once. */
    var other1 = "00000000"
    /** Real-name data: person name / id number, or company name / credit code. */
    var realName = ""
    var realNumber = ""
}

/** A login. Pending (not active) while a public-environment login waits for the phone's confirmation. */
class Session(val token: String, val account: Account, val terminal: String, val deviceDigest: String, val deviceName: String, var active: Boolean)

class SignInRequest(val guid: String, val random: String, val session: Session)

class CertRecord(
    val uniqId: Long,
    val owner: Account,
    var containerId: String,
    var appId: String,
    var isIndependentPin: Int,
    var signCert: X509CertificateHolder,
    var encCert: X509CertificateHolder?,
    val insertTime: String,
)

class Authorization(val id: Long, val cert: CertRecord, val issuer: Account, val subject: Account, val notAfter: String)

class WaitingDownload(
    val id: Long, val owner: Account, val dn: String, val appId: String, val certType: String,
    val caSupplier: String, val threeId: String, val cardId: String, val insertTime: String,
) {
    var downloaded = false
    var lastUpdate = insertTime
}

/** What a scanned QR code's URL answers, and what came back to its callback. */
class QrTask(val qrId: String, val fields: Map<String, Any?>, val account: Account?, val expected: ByteArray?) {
    var result: Map<String, Any?>? = null
}

class ClientRelease(val versionCode: Long, val versionName: String, val changeList: String, val clientName: String, val isForcibly: Int, val apk: ByteArray)

class PlatformState {
    val lock = Any()
    private val random = SecureRandom()
    private var nextId = 10001L

    val accounts = LinkedHashMap<String, Account>()
    /** phone -> last verify code sent to it. */
    val verifyCodes = HashMap<String, String>()
    val sessions = LinkedHashMap<String, Session>()
    val signInRequests = ArrayList<SignInRequest>()
    val certs = ArrayList<CertRecord>()
    val authorizations = ArrayList<Authorization>()
    val waitingDownloads = ArrayList<WaitingDownload>()
    val qrTasks = LinkedHashMap<String, QrTask>()
    /** application_id -> application_name; every account is bound to every project. */
    val projects = linkedMapOf("1" to "示例项目")
    var release: ClientRelease? = null

    /** System settings the app reads: several logins on one terminal type, phone-auth of logins. */
    @Volatile var allowMultiLoginGlobal = true
    @Volatile var phoneAuthGlobal = false
    val nodeId = "1"
    var nodeName = "示例企业"
    val pwdRegex = "^(?=.*[A-Za-z])(?=.*\\d).{8,}$"
    val pwdRegexMark = "至少8位且含字母和数字"

    fun newId(): Long = synchronized(lock) { nextId++ }

    fun randomHex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun randomDigits(n: Int): String = (1..n).map { '0' + random.nextInt(10) }.joinToString("")

    fun pwdDigest(userName: String, pwd: String): String =
        MessageDigest.getInstance("SHA-256").digest("$userName\u0000$pwd".toByteArray()).joinToString("") { "%02x".format(it) }

    fun accountById(id: Long): Account? = accounts.values.firstOrNull { it.id == id }

    /** The active session of [token]; when [accountId] is given (not null/empty), it must be the session's. */
    fun activeSession(token: String?, accountId: String?): Session? {
        val s = sessions[token ?: return null] ?: return null
        if (!s.active) return null
        if (!accountId.isNullOrEmpty() && accountId != s.account.id.toString()) return null
        return s
    }

    /**
     * Makes a session for a login. When it is active at once and the account may not be logged in twice on
     * [terminal], the account's other active sessions there end; their tokens are returned so their
     * websocket links can be told.
     */
    fun startSession(account: Account, terminal: String, deviceDigest: String, deviceName: String, active: Boolean): Pair<Session, List<String>> {
        // A device logging in again replaces its own earlier login, without telling its link.
        if (deviceDigest.isNotEmpty()) endSessions { it.account === account && it.terminal == terminal && it.deviceDigest == deviceDigest }
        val s = Session(randomHex(16), account, terminal, deviceDigest, deviceName, active)
        sessions[s.token] = s
        return s to (if (active) endOthersOnTerminal(s) else emptyList())
    }

    fun endOthersOnTerminal(s: Session): List<String> {
        if (allowMultiLoginGlobal && s.account.other1.startsWith("1")) return emptyList()
        return endSessions { it !== s && it.active && it.account === s.account && it.terminal == s.terminal }
    }

    /** Ends the sessions [which] picks; returns their tokens. */
    fun endSessions(which: (Session) -> Boolean): List<String> {
        val gone = sessions.values.filter(which)
        gone.forEach { sessions.remove(it.token) }
        signInRequests.removeAll { it.session in gone }
        return gone.map { it.token }
    }

    companion object {
        fun now(pattern: String = "yyyy-MM-dd HH:mm:ss", date: Date = Date()): String = SimpleDateFormat(pattern, Locale.CHINA).format(date)
    }
}
