package app.sign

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
    private var logFileName: String? = ""

    fun info(msgInfo: String?) {
        GlobalScope.launch(Dispatchers.IO) {
            writeLog(msgInfo)
        }
    }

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
                val outStream = FileOutputStream(file, true)
                outStream.write(msg.toByteArray(Charsets.UTF_8))
                outStream.write(msgInfo.toString().toByteArray(Charsets.UTF_8))
                outStream.write("\n".toByteArray(Charsets.UTF_8))
                outStream.close()
            } catch (e: Exception) {
                e.stackTrace
            }
        }
    }
}
