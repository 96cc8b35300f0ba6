package app.sign

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TextLogUtil : AnkoLogger {
    /**
     * 日志文件夹名称
     */
    var logDir: File? = null

    /**
     * 日志文件名
     */
    var logFileName: String? = ""

    fun info(msgInfo: String?) {
        GlobalScope.launch(Dispatchers.IO) {
            writeLog(msgInfo)
        }
    }

    /** The same as [info]. */
    fun record(msgInfo: String?) = info(msgInfo)

    private fun writeLog(msgInfo: String?) {
        synchronized(this) {
            var msg: String? = ""
            try {
                val dirs = logDir ?: return
                if (!dirs.exists()) {
                    dirs.mkdirs()
                }
                if (logFileName.equals("")) {
                    val format = SimpleDateFormat("yyyy_MM_dd", Locale.CHINA)
                    logFileName = format.format(Date()) + ".logNOVA"
                }
                msg =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date()) + "------ "
                val file = File(dirs, logFileName!!)
                FileOutputStream(file, true).use { outStream ->
                    outStream.write(msg.toByteArray(Charsets.UTF_8))
                    outStream.write(msgInfo.toString().toByteArray(Charsets.UTF_8))
                    outStream.write("\n".toByteArray(Charsets.UTF_8))
                }
            } catch (e: Exception) {
                e.stackTrace
            }
        }
    }
}

/**
 * Appends msg to the log file (TextLogUtil.info) when called. It returns an empty coroutine block, so
 * the callers that hand it to launch as the block (`launch(IO, block = WriteLogTask(msg, null))`) and
 * those that call it inside one (`launch { WriteLogTask(msg) }`) both write the line once. The second
 * argument is not used.
 */
fun WriteLogTask(msg: String?, cont: Any? = null): suspend CoroutineScope.() -> Unit {
    TextLogUtil.info(msg)
    return {}
}

/** The same as [WriteLogTask]. */
fun LogCoroutine(msg: String?): suspend CoroutineScope.() -> Unit = WriteLogTask(msg)
