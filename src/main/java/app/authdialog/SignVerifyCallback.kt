/*
 * Handles the result of a signature check as a (code, message) callback. It closes the dialog,
 * logs the outcome to Logcat when INFO is enabled for the host's tag, writes it through
 * WriteLogTask, and always shows it as a toast on the host's fragment.
 */
package app.authdialog

import android.app.Dialog
import android.util.Log
import app.sign.WriteLogTask
import app.sign.showFragmentToastWithDefaults
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SignVerifyCallback(
    private val dialog: Dialog,
    private val host: CertListAdapter
) : (Int, String) -> Unit {
    override fun invoke(code: Int, msg: String) {
        dialog.dismiss()
        val loggerTag = host.loggerTag
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "验证签名：$code:$msg")
        }
        val logLine = "验证签名：$code:$msg"
        // GlobalScope ties the write to no lifecycle, so it is not cancelled when the dialog or
        // fragment goes away.
        GlobalScope.launch(Dispatchers.Default, block = WriteLogTask(logLine))
        host.fragment.showFragmentToastWithDefaults("验证签名：$code:$msg")
    }
}
