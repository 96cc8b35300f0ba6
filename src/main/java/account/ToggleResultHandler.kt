/*
 * Handles the server reply to a request that sets the multi-client sign-in permission to the value
 * in enabled. A 200 writes that value into the first character of AccountSession.accountFlags,
 * logs it, persists the login cache and updates the fragment's switch, text and text colour. An
 * 813 shows an expiry toast, and dismissing it clears the login, saves the cache and pops back two
 * pages. Any other code shows the reply body as a toast.
 */
package account

import org.jetbrains.anko.textColorResource
import android.util.Log
import app.account.AccountSession
import app.account.clearLoginInfo
import app.account.saveLoginCache
import app.sign.WriteLogTask
import app.sign.showFragmentToast
import com.briralia.sclandroidclient.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ToggleResultHandler(val enabled: Boolean, val fragment: MultiClientSigninFragment) : (Pair<Int, String>) -> Unit {
    override fun invoke(result: Pair<Int, String>) {
        when (result.first) {
            200 -> {
                // 修改成功
                AccountSession.accountFlags = (if (AccountSession.accountFlags.isNotEmpty()) AccountSession.accountFlags else "00000000").replaceRange(0..0, if (enabled) "1" else "0")
                val loggerTag = fragment.loggerTag
                // The logcat line is written only when INFO is loggable for this tag.
                if (Log.isLoggable(loggerTag, Log.INFO)) {
                    Log.i(loggerTag, "账号other1:${AccountSession.accountFlags}")
                }
                // The file log write runs on the IO dispatcher in GlobalScope, so it is not tied
                // to the fragment's lifetime.
                GlobalScope.launch(context = Dispatchers.IO, block = WriteLogTask("账号other1:${AccountSession.accountFlags}"))
                // Saved after accountFlags changes, so the cache holds the new flag.
                saveLoginCache(fragment.requireContext())
                fragment.switch.isChecked = enabled
                fragment.switchText.text = if (enabled) "允许" else "禁止"
                fragment.switchText.textColorResource = if (enabled) R.color.colorPrimaryDark else R.color.color_c8cbcc
                fragment.showFragmentToast("操作成功", type = 2)
            }
            813 -> fragment.showFragmentToast("登录已经过期，请重新登录") {
                clearLoginInfo()
                // Saved after clearLoginInfo, so the cache holds the cleared state before the two
                // pages are popped.
                saveLoginCache(fragment.requireContext())
                fragment.popBackStack(2)
            }
            else -> fragment.showFragmentToast(result.second, type = 3)
        }
    }
}
