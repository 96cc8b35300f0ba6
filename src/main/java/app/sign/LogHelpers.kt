package app.sign

import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

/** Appends msg to the log file (TextLogUtil.info), from the coroutine scope it is called in. */
fun writeLog(scope: CoroutineScope, msg: String?) = TextLogUtil.info(msg)

/** Appends to the log file (TextLogUtil.info). */
object AppLog {
    fun w(msg: String?) = TextLogUtil.info(msg)
}

/** Logcat info line, built only when the tag logs at INFO. */
inline fun AnkoLogger.logI(message: () -> Any?) = info(message)

/** Logcat info line, as [logI]. */
inline fun AnkoLogger.logTag(message: () -> Any?) = info(message)
