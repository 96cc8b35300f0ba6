/*
 * Callable that syncs the phone-auth page's switch, its label text and its label color with the
 * first character of AccountSession.accountStatus, where '1' means on.
 */
package account

import app.account.AccountSession
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.textColorResource

class AuthSwitchRefresher(private val page: PhoneAuthFragment) : () -> Unit {
    override fun invoke() {
        val isOpen = AccountSession.accountStatus[0] == '1'
        page.run {
            switch.isChecked = isOpen
            switchText.setText(if (isOpen) "已开启" else "已关闭")
            switchText.textColorResource = if (isOpen) R.color.colorPrimaryDark else R.color.color_c8cbcc
        }
    }
}
