/*
 * Handles the result of a phone-authorization switch request, given a status code and body text.
 * On 200 it writes the new state into the first character of AccountSession.accountStatus, saves
 * the login cache and updates the owner's switch and label. On 813 it clears login data and pops
 * back two pages once the toast closes. Any other code shows the body as a toast.
 */
package account

import app.account.AccountSession
import app.account.clearLoginInfo
import app.account.saveLoginCache
import app.sign.TextLogUtil
import app.sign.showFragmentToast
import org.jetbrains.anko.info
import org.jetbrains.anko.textColorResource

class SwitchResultHandler(
    private val enabled: Boolean,
    private val owner: PhoneAuthFragment
) : (Pair<Int, String>) -> Unit {
    override fun invoke(result: Pair<Int, String>) {
        when(result.first){
            813->{
                owner.showFragmentToast( "登录已经过期，请重新登录", onDismiss = {
                    clearLoginInfo()
                    saveLoginCache(owner.requireContext())
                    owner.popBackStack(2)
                })
            }
            200->{
                val accountStatus = AccountSession.accountStatus
                // Requires a non-empty accountStatus; for example "10" with enabled false becomes
                // "00", and the rest of the string is kept.
                val newAccountStatus = accountStatus.replaceRange(0..0, if(enabled) "1" else "0")
                AccountSession.accountStatus = newAccountStatus
                owner.info { "账号新状态:${AccountSession.accountStatus}" }
                TextLogUtil.info("账号新状态:${AccountSession.accountStatus}")
                saveLoginCache(owner.requireContext())
                owner.switch.isChecked = enabled
                owner.switchText.text = if (enabled) "已开启" else "已关闭"
                owner.switchText.textColorResource = if(enabled) com.briralia.sclandroidclient.R.color.colorPrimaryDark else com.briralia.sclandroidclient.R.color.color_c8cbcc
                owner.showFragmentToast( "操作成功", 2)
            }
            else->{
                owner.showFragmentToast( result.second, 3)

            }
        }
    }
}
