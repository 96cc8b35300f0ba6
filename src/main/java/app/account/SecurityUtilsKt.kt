package app.account

import android.app.AppOpsManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Binder
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.l1_2
import androidx.appcompat.widget.n_2
import app.sign.WriteLogTask
import i0.v_2
import java.io.UnsupportedEncodingException
import java.util.HashSet
import java.util.Locale
import java.util.Objects
import coroutines.m0_2
import coroutines.w0_2
import org.json.JSONObject
import r2.i_2

/**
 * Fills AccountSession from the login cache. Returns true only when both an account id other than
 * 0 and a non-empty token were stored.
 */
fun loadLoginCache(ctx: Context): Boolean {
    val userInfos = n_2(ctx, "SclAndroidClientUserLoginCache", 0)
    AccountSession.accountId = (userInfos.a as SharedPreferences).getLong("user_account_id", 0L)
    AccountSession.userName = userInfos.l("user_name")
    AccountSession.token = userInfos.l("token")
    AccountSession.phone = userInfos.l("phone")
    AccountSession.nickname = userInfos.l("user_nickname")
    AccountSession.headPicUrl = userInfos.l("user_head_pic")
    AccountSession.insertTime = userInfos.l("insert_time")
    AccountSession.setAccountStatus(userInfos.l("account_status"))
    AccountSession.accountType = userInfos.l("account_type")
    AccountSession.reserved2 = userInfos.l("deviceMark_key")

    val defaultCertInfo = userInfos.l("default_cert_info")
    val accountInfo = AccountSession.accountInfo
    // A stored value that is not valid JSON is logged and skipped. accountInfo then keeps its
    // current fields.
    val certJson = try {
        JSONObject(defaultCertInfo)
    } catch (e: Exception) {
        val loggerTag = accountInfo.loggerTag
        if (Log.isLoggable(loggerTag, Log.WARN)) {
            Log.w(loggerTag, e.toString())
        }
        val message = e.message
        y4.c_2.h(w0_2.a, m0_2.b, 0, WriteLogTask(message, null), 2, null)
        null
    }
    if (certJson != null) {
        // This call is outside the try, so an exception it throws propagates out of
        // loadLoginCache.
        accountInfo.fromJson(certJson)
    }
    val historySet = (userInfos.a as SharedPreferences).getStringSet("user_name_history_set", HashSet<String>())
    // Cleared first so names from an earlier load never survive. A null set leaves the list empty.
    AccountSession.pendingKeys.clear()
    historySet?.forEach {
        AccountSession.pendingKeys.add(it)
    }
    AccountSession.setExtra1(userInfos.l("other1"))
    AccountSession.setNodeId(userInfos.l("other2"))
    AccountSession.setExtra3(userInfos.l("other3"))
    AccountSession.setExtra4(userInfos.l("UrlsIP"))
    AccountSession.setExtra5(userInfos.l("UrlsPORT_HTTPS"))
    AccountSession.setExtra6(userInfos.l("UrlsPORT_HTTPS1"))
    AccountSession.setExtra7(userInfos.l("UrlsPORT_HTTP_WEB"))
    AccountSession.setExtra8(userInfos.l("UrlsPORT_HTTPS_FOR_SO"))
    AccountSession.setCompanyName(userInfos.l("UrlIPName"))
    AccountSession.reserved4 = userInfos.l("IsNewVersionAccount")
    return AccountSession.accountId != 0L && AccountSession.token.isNotEmpty()
}

/**
 * Serialised so two saves cannot interleave their puts on the same editor. Keys must match those
 * read in loadLoginCache.
 */
@Synchronized
fun saveLoginCache(ctx: Context) {
    val userInfos = n_2(ctx, "SclAndroidClientUserLoginCache", 0)
    (userInfos.b as SharedPreferences.Editor).putLong("user_account_id", AccountSession.accountId)
    userInfos.r("user_name", AccountSession.userName)
    userInfos.r("token", AccountSession.token)
    userInfos.r("phone", AccountSession.phone)
    userInfos.r("user_nickname", AccountSession.nickname)
    userInfos.r("user_head_pic", AccountSession.headPicUrl)
    userInfos.r("insert_time", AccountSession.insertTime)
    userInfos.r("account_status", AccountSession.accountStatus)
    userInfos.r("account_type", AccountSession.accountType)
    userInfos.r("deviceMark_key", AccountSession.reserved2)
    userInfos.r("default_cert_info", AccountSession.accountInfo.toJson())
    (userInfos.b as SharedPreferences.Editor).putStringSet("user_name_history_set", AccountSession.pendingKeys)
    userInfos.r("other1", AccountSession.extra1)
    userInfos.r("other2", AccountSession.nodeId)
    userInfos.r("other3", AccountSession.extra3)
    userInfos.r("UrlsIP", AccountSession.extra4)
    userInfos.r("UrlsPORT_HTTPS", AccountSession.extra5)
    userInfos.r("UrlsPORT_HTTPS1", AccountSession.extra6)
    userInfos.r("UrlsPORT_HTTP_WEB", AccountSession.extra7)
    userInfos.r("UrlsPORT_HTTPS_FOR_SO", AccountSession.extra8)
    userInfos.r("UrlIPName", AccountSession.companyName)
    userInfos.r("IsNewVersionAccount", AccountSession.reserved4)
    userInfos.k()
}

/**
 * Resets in-memory fields only; the cache is untouched until saveLoginCache runs. extra4 to
 * extra8, companyName, reserved2 and pendingKeys keep their values.
 */
fun clearLoginInfo() {
    AccountSession.accountId = 0
    AccountSession.userName = ""
    AccountSession.token = ""
    AccountSession.phone = ""
    AccountSession.nickname = ""
    AccountSession.headPicUrl = ""
    AccountSession.insertTime = ""
    AccountSession.setAccountStatus("")
    AccountSession.accountType = ""
    AccountSession.reserved1 = ""
    AccountSession.setExtra1("")
    AccountSession.setNodeId("")
    AccountSession.setExtra3("")
    AccountSession.setAccountInfo(CertInfo())
    AccountSession.reserved4 = ""

    val loggerTag = l6.h_2.a(AccountSession::class.java)
    if (Log.isLoggable(loggerTag, Log.INFO)) {
        Log.i(loggerTag, "清除登录信息")
    }
    y4.c_2.h(w0_2.a, m0_2.b, 0, WriteLogTask("清除登录信息", null), 2, null)
}

fun securityTag(tag: String?): String {
    return d.a_2.a("SecurityComp10200300: ", tag)
}

fun logError(tag: String?, message: String?) {
    Log.e(securityTag(tag), message)
}

/**
 * Each byte becomes two lowercase hex digits, e.g. 0x0A gives "0a" and -1 gives "ff". Null or
 * empty input gives "".
 */
fun bytesToHex(bytes: ByteArray?): String {
    if (bytes != null && bytes.size != 0) {
        val builder = StringBuilder()
        for (i in bytes.indices) {
            // The mask stops negative bytes from sign-extending to eight hex digits.
            val hex = Integer.toHexString(bytes[i].toInt() and 0xff)
            if (hex.length == 1) {
                builder.append('0')
            }
            builder.append(hex)
        }
        return builder.toString()
    }
    return ""
}

fun logInfo(tag: String?, message: String?) {
    Log.i(securityTag(tag), message)
}

fun requireArgument(condition: Boolean, errorMessage: Any?) {
    if (!condition) {
        throw IllegalArgumentException(errorMessage.toString())
    }
}

fun requireNonNegative(value: Int): Int {
    if (value < 0) {
        throw IllegalArgumentException()
    }
    return value
}

fun requireNonNegativeArg(value: Int, errorMessage: String?): Int {
    if (value < 0) {
        throw IllegalArgumentException(errorMessage)
    }
    return value
}

/**
 * A null errorMessage yields the message "null".
 */
fun <T> requireNonNullValue(reference: T?, errorMessage: Any?): T {
    if (reference == null) {
        throw NullPointerException(errorMessage.toString())
    }
    return reference
}

/** Returns 0 when granted, -1 when the permission is denied and -2 when the app op is not allowed. */
fun checkPermissionWithOps(context: Context, permission: String): Int {
    val myPid = android.os.Process.myPid()
    val myUid = android.os.Process.myUid()
    var packageName: String? = context.packageName
    // -1 matches PackageManager.PERMISSION_DENIED.
    if (context.checkPermission(permission, myPid, myUid) == -1) {
        return -1
    }
    val sdkInt = Build.VERSION.SDK_INT
    // Before API 23 there are no runtime app ops, so a granted permission is enough.
    val op: String? = if (sdkInt >= 23) AppOpsManager.permissionToOp(permission) else null
    // Permissions without an associated app op count as granted.
    if (op == null) {
        return 0
    }
    if (packageName == null) {
        val packagesForUid = context.packageManager.getPackagesForUid(myUid)
        if (packagesForUid == null || packagesForUid.size <= 0) {
            return -1
        }
        // The first package sharing this uid is used.
        packageName = packagesForUid[0]
    }
    var mode: Int
    if (android.os.Process.myUid() == myUid && Objects.equals(context.packageName, packageName)) {
        // On API 29 and later the calling uid is checked first. The own uid is checked only if
        // that passes.
        if (sdkInt >= 29) {
            val manager = y.f_2.a_2.c(context)
            mode = y.f_2.a_2.a(manager, op, Binder.getCallingUid(), packageName)
            if (mode == 0) {
                mode = y.f_2.a_2.a(manager, op, myUid, y.f_2.a_2.b(context))
            }
        } else {
            mode = y.f_2.a(context, op, packageName)
        }
    } else {
        mode = y.f_2.a(context, op, packageName)
    }
    // 0 is AppOpsManager.MODE_ALLOWED. Every other mode, including ignored and default, returns
    // -2.
    if (mode == 0) {
        return 0
    }
    return -2
}

fun requireState(condition: Boolean, errorMessage: String?) {
    if (!condition) {
        throw IllegalStateException(errorMessage)
    }
}

/**
 * Kind 1 gives r2.e_2. Every other kind, including 0 and negatives, gives i_2.
 */
fun createByKind(kind: Int): r2.d_2 {
    if (kind != 0) {
        if (kind != 1) {
            return i_2()
        }
        return r2.e_2()
    }
    return i_2()
}

fun failureOf(exception: Throwable): Any {
    return x4.f_2.a_2(exception)
}

fun resolveAttributeData(context: Context, attributeResId: Int, defaultValue: Int): Int {
    val value: TypedValue? = o2.b_2.a(context, attributeResId)
    if (value != null) {
        return value.data
    }
    return defaultValue
}

fun resolveAttributeForView(view: View, attributeResId: Int): Int {
    return o2.b_2.c(view.context, attributeResId, view.javaClass.canonicalName)
}

/** Decodes a hex string two characters per byte; an odd trailing character is ignored. */
fun hexToBytes(hex: String?): ByteArray {
    if (TextUtils.isEmpty(hex)) {
        return ByteArray(0)
    }
    val upperHex: String
    try {
        upperHex = hex!!.toUpperCase(Locale.ENGLISH)
    } catch (e: Throwable) {
        d.b_2.c(
            "HexUtil",
            android.support.v4.media.b_2.a("hex string toUpperCase exception : ").append(e.message)
                .toString()
        )
        return ByteArray(0)
    }
    // An odd trailing character falls outside this count, e.g. "0A1" gives one byte, 0x0A.
    val length = upperHex.length / 2
    val result = ByteArray(length)
    try {
        val bytes = upperHex.toByteArray(Charsets.UTF_8)
        for (i in 0 until length) {
            val high = ByteArray(1)
            val index = i * 2
            high[0] = bytes[index]
            // Each character decodes to 0..15. For "FF", 15 shl 4 is 240, which becomes -16 as a
            // byte. -16 xor 15 is -1, i.e. 0xFF.
            val highBits = (java.lang.Byte.decode("0x" + String(high, Charsets.UTF_8)).toInt() shl 4).toByte()
            val low = byteArrayOf(bytes[index + 1])
            result[i] = (highBits.toInt() xor java.lang.Byte.decode("0x" + String(low, Charsets.UTF_8)).toInt()).toByte()
        }
        return result
    } catch (e: UnsupportedEncodingException) {
        d.b_2.c(
            "HexUtil",
            android.support.v4.media.b_2.a("hex string 2 byte array exception : ").append(e.message)
                .toString()
        )
        return ByteArray(0)
    } catch (e: NumberFormatException) {
        d.b_2.c(
            "HexUtil",
            android.support.v4.media.b_2.a("hex string 2 byte array exception : ").append(e.message)
                .toString()
        )
        return ByteArray(0)
    }
}

fun overlayColor(baseColor: Int, overlay: Int, alphaFraction: Float): Int {
    // Only the overlay's alpha is scaled. Alpha 200 with fraction 0.5 gives 100, and 255 with 0.5
    // rounds to 128.
    return b0.a_2.b(b0.a_2.e(overlay, Math.round(Color.alpha(overlay) * alphaFraction)), baseColor)
}

/** Takes the hint from the nearest parent that provides one when the editor has none. */
fun fillHintFromParent(connection: InputConnection?, info: EditorInfo, view: View): InputConnection? {
    // A null connection, or an editor that already has a hint, is returned unchanged.
    if (connection != null && info.hintText == null) {
        var parent: ViewParent? = view.parent
        // The walk ends at the first non-View parent, which is the top of the view hierarchy.
        while (parent is View) {
            if (parent is l1_2) {
                info.hintText = parent.hint
                return connection
            }
            parent = parent.parent
        }
        return connection
    }
    return connection
}

fun setCursorDrawable(editText: EditText?, drawableRes: Int) {
    try {
        // API 29 added a public setter. Older releases need the private TextView field set by
        // reflection.
        if (Build.VERSION.SDK_INT >= 29) {
            editText!!.setTextCursorDrawable(drawableRes)
        } else {
            val declaredField = TextView::class.java.getDeclaredField("mCursorDrawableRes")
            declaredField.isAccessible = true
            declaredField.set(editText, drawableRes)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        val message = e.message
        y4.c_2.h(w0_2.a, m0_2.b, 0, WriteLogTask(message, null), 2, null)
    }
}

fun setBackgroundElevation(view: View, elevation: Float) {
    val background: Drawable? = view.background
    if (background is r2.g_2) {
        val state = background.a
        // The refresh runs only when the value actually changes.
        if (state.o != elevation) {
            state.o = elevation
            background.w()
        }
    }
}

/** Sums the elevation of all parent views into the drawable's state. */
fun updateParentElevation(view: View, drawable: r2.g_2) {
    val overlayProvider: j2.a_2? = drawable.a.b
    // Runs only when the drawable has an overlay provider whose flag is set. Otherwise the stored
    // value is left alone.
    if (overlayProvider != null && overlayProvider.a) {
        var parent: ViewParent? = view.parent
        var elevation = 0.0f
        while (parent is View) {
            // e.g. parents at 2f and 4f give 6f. The view's own elevation is not included.
            elevation += v_2.i_2.i(parent)
            parent = parent.parent
        }
        val state = drawable.a
        if (state.n != elevation) {
            state.n = elevation
            drawable.w()
        }
    }
}

/**
 * A failure result rethrows its stored throwable. Any other value, including null, returns
 * normally.
 */
fun throwIfFailure(result: Any?) {
    if (result is x4.f_2.a_2) {
        throw result.a
    }
}

/**
 * Assumes min <= max; clamp(5, 0, 3) is 3. If min > max, values below min return min.
 */
fun clamp(value: Int, min: Int, max: Int): Int {
    if (value < min) {
        return min
    }
    if (value > max) {
        return max
    }
    return value
}
