/*
 * Used as the dismiss action of the login-expired toast: it clears login info, then saves the
 * login cache with the fragment's context.
 */
package app.sign

import app.account.clearLoginInfo
import app.account.saveLoginCache
import app.ui.BaseFragment

internal class OnLoginExpiredAction(
    val fragment: BaseFragment
) : Function0<Unit> {
    override fun invoke() {
        // 清除登录信息
        clearLoginInfo()
        saveLoginCache(fragment.requireContext())
    }
}
