/*
 * Reports a (code, msg) failure by writing it to Logcat when INFO is loggable for the fragment's
 * tag, and always to writeLog on a background coroutine.
 */
package app.cert

import android.util.Log
import app.sign.writeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DelayFailureHandler(val fragment: FgHome) : (Int, String) -> Unit {
    override fun invoke(code: Int, msg: String) {
        val tag = fragment.loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "延期失败 自动调用同步证书$code$msg")
        }
        val message = "延期失败 自动调用同步证书$code$msg"
        GlobalScope.launch(Dispatchers.Default) { writeLog(this, message) }
    }

}
