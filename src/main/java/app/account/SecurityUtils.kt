/*
 * Restores and persists the signed-in account held in AccountSession through one private
 * SharedPreferences file. It also gathers small helpers: argument and state checks, hex
 * conversion, permission and app-op checks, and tweaks to Material drawables and editors.
 * loadLoginCache and saveLoginCache use the same keys in both directions, so a key renamed in one
 * must also be renamed in the other. clearLoginInfo changes only memory, so saveLoginCache must
 * run afterwards for the cleared state to last. Parse and reflection errors are logged locally and
 * handed to WriteLogTask on the IO dispatcher, and are not rethrown.
 */
package app.account

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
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
import androidx.appcompat.widget.WithHint
import androidx.core.app.AppOpsManagerCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import app.sign.WriteLogTask
import com.google.android.material.resources.MaterialAttributes
import com.google.android.material.shape.CornerTreatment
import com.google.android.material.shape.CutCornerTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import java.io.UnsupportedEncodingException
import java.util.HashSet
import java.util.Locale
import java.util.Objects
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ui.LogUtils

/**
 * Returns true only when the restored account id is non-zero and the token is not empty, so a
 * cache holding a token but id 0 counts as signed out.
 */
fun loadLoginCache(ctx: Context): Boolean {
    // Mode 0 is Context.MODE_PRIVATE.
    val userInfos = ctx.getSharedPreferences("SclAndroidClientUserLoginCache", 0)
    AccountSession.accountId = userInfos.getLong("user_account_id", 0L)
    AccountSession.userName = userInfos.getString("user_name", "")!!
    AccountSession.token = userInfos.getString("token", "")!!
    AccountSession.phone = userInfos.getString("phone", "")!!
    AccountSession.nickname = userInfos.getString("user_nickname", "")!!
    AccountSession.headPicUrl = userInfos.getString("user_head_pic", "")!!
    AccountSession.insertTime = userInfos.getString("insert_time", "")!!
    AccountSession.accountStatus = userInfos.getString("account_status", "")!!
    AccountSession.accountType = userInfos.getString("account_type", "")!!
    AccountSession.deviceMark = userInfos.getString("deviceMark_key", "")!!

    val defaultCertInfo = userInfos.getString("default_cert_info", "")!!
    val accountInfo = AccountSession.accountInfo
    // A missing or malformed default_cert_info entry makes JSONObject throw, and a null result
    // then leaves accountInfo unchanged.
    val certJson = try {
        JSONObject(defaultCertInfo)
    } catch (e: Exception) {
        val loggerTag = accountInfo.loggerTag
        if (Log.isLoggable(loggerTag, Log.WARN)) {
            Log.w(loggerTag, e.toString())
        }
        val message = e.message
        GlobalScope.launch(Dispatchers.IO, block = WriteLogTask(message, null))
        null
    }
    if (certJson != null) {
        accountInfo.fromJson(certJson)
    }
    val historySet = userInfos.getStringSet("user_name_history_set", HashSet<String>())
    // The history is cleared and then refilled, so it is replaced rather than merged, and the set
    // returned by SharedPreferences is copied instead of kept.
    AccountSession.userNameHistory.clear()
    historySet?.forEach {
        AccountSession.userNameHistory.add(it)
    }
    AccountSession.accountFlags = userInfos.getString("other1", "")!!
    AccountSession.nodeId = userInfos.getString("other2", "")!!
    AccountSession.nodeName = userInfos.getString("other3", "")!!
    AccountSession.host = userInfos.getString("UrlsIP", "")!!
    AccountSession.apiPort = userInfos.getString("UrlsPORT_HTTPS", "")!!
    AccountSession.certPort = userInfos.getString("UrlsPORT_HTTPS1", "")!!
    AccountSession.webPort = userInfos.getString("UrlsPORT_HTTP_WEB", "")!!
    AccountSession.soPort = userInfos.getString("UrlsPORT_HTTPS_FOR_SO", "")!!
    AccountSession.companyName = userInfos.getString("UrlIPName", "")!!
    AccountSession.isNewVersionAccount = userInfos.getString("IsNewVersionAccount", "")!!
    return AccountSession.accountId != 0L && AccountSession.token.isNotEmpty()
}

/**
 * The lock is held only while the editor is filled and committed; it does not stop loadLoginCache
 * from reading at the same time.
 */
@Synchronized
fun saveLoginCache(ctx: Context) {
    val userInfos = ctx.getSharedPreferences("SclAndroidClientUserLoginCache", 0).edit()
    userInfos.putLong("user_account_id", AccountSession.accountId)
    userInfos.putString("user_name", AccountSession.userName)
    userInfos.putString("token", AccountSession.token)
    userInfos.putString("phone", AccountSession.phone)
    userInfos.putString("user_nickname", AccountSession.nickname)
    userInfos.putString("user_head_pic", AccountSession.headPicUrl)
    userInfos.putString("insert_time", AccountSession.insertTime)
    userInfos.putString("account_status", AccountSession.accountStatus)
    userInfos.putString("account_type", AccountSession.accountType)
    userInfos.putString("deviceMark_key", AccountSession.deviceMark)
    userInfos.putString("default_cert_info", AccountSession.accountInfo.toJson())
    userInfos.putStringSet("user_name_history_set", AccountSession.userNameHistory)
    userInfos.putString("other1", AccountSession.accountFlags)
    userInfos.putString("other2", AccountSession.nodeId)
    userInfos.putString("other3", AccountSession.nodeName)
    userInfos.putString("UrlsIP", AccountSession.host)
    userInfos.putString("UrlsPORT_HTTPS", AccountSession.apiPort)
    userInfos.putString("UrlsPORT_HTTPS1", AccountSession.certPort)
    userInfos.putString("UrlsPORT_HTTP_WEB", AccountSession.webPort)
    userInfos.putString("UrlsPORT_HTTPS_FOR_SO", AccountSession.soPort)
    userInfos.putString("UrlIPName", AccountSession.companyName)
    userInfos.putString("IsNewVersionAccount", AccountSession.isNewVersionAccount)
    // commit writes synchronously on the calling thread, and its boolean result is ignored.
    userInfos.commit()
}

/** Receiver form of [loadLoginCache], as InitUserCacheTask calls it. */
@JvmName("loadLoginCacheOf")
fun Context.loadLoginCache(): Boolean = loadLoginCache(this)

/** Receiver form of [saveLoginCache], as CertSyncCallback, InitUserCacheTask and SoAppSignCheck call it. */
@JvmName("saveLoginCacheOf")
fun Context.saveLoginCache() = saveLoginCache(this)

/**
 * Resets in-memory fields only; the cache is untouched until saveLoginCache runs. host, the
 * ports, soPort, companyName, deviceMark and userNameHistory keep their values.
 */
fun clearLoginInfo() {
    AccountSession.accountId = 0
    AccountSession.userName = ""
    AccountSession.token = ""
    AccountSession.phone = ""
    AccountSession.nickname = ""
    AccountSession.headPicUrl = ""
    AccountSession.insertTime = ""
    AccountSession.accountStatus = ""
    AccountSession.accountType = ""
    AccountSession.reserved1 = ""
    AccountSession.accountFlags = ""
    AccountSession.nodeId = ""
    AccountSession.nodeName = ""
    AccountSession.accountInfo = CertInfo()
    AccountSession.isNewVersionAccount = ""

    val loggerTag = LogUtils.loggerTagOf(AccountSession::class.java)
    if (Log.isLoggable(loggerTag, Log.INFO)) {
        Log.i(loggerTag, "清除登录信息")
    }
    GlobalScope.launch(Dispatchers.IO, block = WriteLogTask("清除登录信息", null))
}

/**
 * For example, "HexUtil" becomes "SecurityComp10200300: HexUtil", and a null tag appends the text
 * null.
 */
fun securityTag(tag: String?): String {
    return "SecurityComp10200300: " + tag
}

/**
 * A null message is logged as the text null rather than failing.
 */
fun logError(tag: String?, message: String?) {
    Log.e(securityTag(tag), message.toString())
}

/**
 * Returns lowercase hex with two characters per byte, or empty text for null or empty input.
 */
fun bytesToHex(bytes: ByteArray?): String {
    if (bytes != null && bytes.size != 0) {
        val builder = StringBuilder()
        for (i in bytes.indices) {
            // Masking with 0xff stops sign extension: byte -1 gives "ff" rather than "ffffffff",
            // and byte 10 gives "a", which the next step pads to "0a".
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
    Log.i(securityTag(tag), message.toString())
}

fun requireArgument(condition: Boolean, errorMessage: Any?) {
    if (!condition) {
        throw IllegalArgumentException(errorMessage.toString())
    }
}

/**
 * Zero passes, and the exception carries no message.
 */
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
 * Returns the reference as non-null so that callers can use it directly.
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
    if (context.checkPermission(permission, myPid, myUid) == PackageManager.PERMISSION_DENIED) {
        return -1
    }
    val sdkInt = Build.VERSION.SDK_INT
    // Below API 23 there is no op lookup, and permissionToOp returns null for permissions with no
    // app op, so in both cases a granted permission returns 0.
    val op: String? = if (sdkInt >= 23) AppOpsManager.permissionToOp(permission) else null
    if (op == null) {
        return 0
    }
    if (packageName == null) {
        // When the context reports no package name, the first package that shares this uid is
        // used, and a uid with no packages is treated as denied.
        val packagesForUid = context.packageManager.getPackagesForUid(myUid)
        if (packagesForUid == null || packagesForUid.size <= 0) {
            return -1
        }
        packageName = packagesForUid[0]
    }
    var mode: Int
    if (android.os.Process.myUid() == myUid && Objects.equals(context.packageName, packageName)) {
        if (sdkInt >= 29) {
            val manager = context.getSystemService(AppOpsManager::class.java)
            // On API 29 and later, the calling uid is checked first, and only an allowed result
            // leads to the second check against this app's own uid and op package.
            mode = manager.checkOpNoThrow(op, Binder.getCallingUid(), packageName)
            if (mode == AppOpsManager.MODE_ALLOWED) {
                mode = manager.checkOpNoThrow(op, myUid, context.opPackageName)
            }
        } else {
            // noteProxyOpNoThrow records the op as used as well as checking it.
            mode = AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName)
        }
    } else {
        mode = AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName)
    }
    // Every mode but MODE_ALLOWED, including ignored and default, returns -2.
    if (mode == AppOpsManager.MODE_ALLOWED) {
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
 * Kind 1 gives CutCornerTreatment. Every other kind, including 0 and negatives, gives
 * RoundedCornerTreatment.
 */
fun createByKind(kind: Int): CornerTreatment {
    if (kind != 0) {
        if (kind != 1) {
            return RoundedCornerTreatment()
        }
        return CutCornerTreatment()
    }
    return RoundedCornerTreatment()
}

/**
 * Wraps the throwable in Result.failure and returns it as Any, so it can travel through untyped
 * code until throwIfFailure unwraps it.
 */
fun failureOf(exception: Throwable): Any {
    return Result.failure<Any?>(exception)
}

/**
 * Returns the raw TypedValue data, such as the color int of a color attribute, or defaultValue
 * when the theme lacks the attribute.
 */
fun resolveAttributeData(context: Context, attributeResId: Int, defaultValue: Int): Int {
    val value: TypedValue? = MaterialAttributes.resolve(context, attributeResId)
    if (value != null) {
        return value.data
    }
    return defaultValue
}

/**
 * Throws when the theme lacks the attribute, and the view's canonical class name appears in the
 * message.
 */
fun resolveAttributeForView(view: View, attributeResId: Int): Int {
    return MaterialAttributes.resolveOrThrow(view.context, attributeResId, view.javaClass.canonicalName)
}

/** Decodes a hex string two characters per byte; an odd trailing character is ignored. */
fun hexToBytes(hex: String?): ByteArray {
    // TextUtils.isEmpty covers null, which makes the later hex!! unable to fail.
    if (TextUtils.isEmpty(hex)) {
        return ByteArray(0)
    }
    val upperHex: String
    try {
        upperHex = hex!!.uppercase(Locale.ENGLISH)
    } catch (e: Throwable) {
        logError(
            "HexUtil",
            StringBuilder("hex string toUpperCase exception : ").append(e.message)
                .toString()
        )
        return ByteArray(0)
    }
    // For example, "0aFF" becomes "0AFF" with length 2; an input of length 5 still gives 2 bytes.
    val length = upperHex.length / 2
    val result = ByteArray(length)
    try {
        val bytes = upperHex.toByteArray(Charsets.UTF_8)
        for (i in 0 until length) {
            val high = ByteArray(1)
            val index = i * 2
            high[0] = bytes[index]
            // The high digit moves into the upper nibble: for 'F', 15 shl 4 is 240, which becomes
            // byte -16.
            val highBits = (java.lang.Byte.decode("0x" + String(high, Charsets.UTF_8)).toInt() shl 4).toByte()
            val low = byteArrayOf(bytes[index + 1])
            // The high value's lower nibble is zero, so xor acts as or. For example, -16 xor 15 is
            // -1, which gives byte 0xFF, and '0' then 'A' gives 0x0A.
            result[i] = (highBits.toInt() xor java.lang.Byte.decode("0x" + String(low, Charsets.UTF_8)).toInt()).toByte()
        }
        return result
    } catch (e: UnsupportedEncodingException) {
        logError(
            "HexUtil",
            StringBuilder("hex string 2 byte array exception : ").append(e.message)
                .toString()
        )
        return ByteArray(0)
    } catch (e: NumberFormatException) {
        logError(
            "HexUtil",
            StringBuilder("hex string 2 byte array exception : ").append(e.message)
                .toString()
        )
        return ByteArray(0)
    }
}

fun overlayColor(baseColor: Int, overlay: Int, alphaFraction: Float): Int {
    // The overlay's own alpha is scaled before compositing. For example, alpha 200 with fraction
    // 0.5 becomes 100, and that overlay is then drawn over baseColor.
    return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlay, Math.round(Color.alpha(overlay) * alphaFraction)), baseColor)
}

/** Takes the hint from the nearest parent that provides one when the editor has none. */
fun fillHintFromParent(connection: InputConnection?, info: EditorInfo, view: View): InputConnection? {
    // The connection is returned unchanged on every path; the only effect is setting
    // info.hintText, and only when a connection exists and no hint is set yet.
    if (connection != null && info.hintText == null) {
        var parent: ViewParent? = view.parent
        // The walk ends at the first parent that is not a View, such as the view root, and the
        // first WithHint parent wins even when its hint is null.
        while (parent is View) {
            if (parent is WithHint) {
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
        // API 29 and later offer a public setter; older versions write TextView's private
        // mCursorDrawableRes field through reflection.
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
        GlobalScope.launch(Dispatchers.IO, block = WriteLogTask(message, null))
    }
}

fun setBackgroundElevation(view: View, elevation: Float) {
    val background: Drawable? = view.background
    // Backgrounds that are not MaterialShapeDrawable are left alone.
    if (background is MaterialShapeDrawable) {
        // The refresh runs only when the value actually changes; the setter refreshes the shadow.
        if (background.elevation != elevation) {
            background.elevation = elevation
        }
    }
}

/** Sums the elevation of all parent views into the drawable's state. */
fun updateParentElevation(view: View, drawable: MaterialShapeDrawable) {
    // Nothing happens unless the elevation overlay is enabled. For example, parents with
    // elevations 4 and 2 give a parent elevation of 6.
    if (drawable.isElevationOverlayEnabled) {
        var parent: ViewParent? = view.parent
        var elevation = 0.0f
        while (parent is View) {
            elevation += ViewCompat.getElevation(parent)
            parent = parent.parent
        }
        // The setter refreshes the shadow.
        if (drawable.parentAbsoluteElevation != elevation) {
            drawable.parentAbsoluteElevation = elevation
        }
    }
}

fun throwIfFailure(result: Any?) {
    // Only a failed Result throws; a success, null or any non-Result value returns normally.
    if (result is Result<*> && result.isFailure) {
        throw result.exceptionOrNull()!!
    }
}

/**
 * The min check runs first, so when min is above max the lower bound wins: clamp(5, 10, 0) returns
 * 10.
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
