package ui

import android.util.Log
import app.sign.TextLogUtil
import org.jetbrains.anko.AnkoLogger

/** Top-level form of [LogUtils.loggerTagOf], as SslHost and QrCodeActionHandler import it. */
fun loggerTagOf(type: Class<*>): String = LogUtils.loggerTagOf(type)

object LogUtils {
    fun getTag(type: Class<*>): String = loggerTagOf(type)

    /** Appends msg to the app's log file (TextLogUtil). */
    fun writeLog(msg: String?) = TextLogUtil.info(msg)

    fun loggerTagOf(type: Class<*>): String {
        val simpleName = type.simpleName
        return if (simpleName.length > 23) simpleName.substring(0, 23) else simpleName
    }

    fun AnkoLogger.trace(message: Any? = null, throwable: Throwable? = null) {
        val tag = loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, (message?.toString() ?: "null"), throwable)
        }
    }
}
