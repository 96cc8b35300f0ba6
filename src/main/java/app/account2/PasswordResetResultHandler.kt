/*
 * Turns a (status code, message) submit result into a toast. Code 200 counts as success, and any
 * other code shows the returned message.
 */
package app.account2

import app.account.clearLoginInfo
import app.account.saveLoginCache
import app.sign.showFragmentToast

/**
 * 处理提交结果
 */
class PasswordResetResultHandler(private val fragment: PasswordResetFragment) : Function1<Pair<Int, String>, Unit> {

    override fun invoke(result: Pair<Int, String>) {
        fragment.commitBtn.mode = 0
        if (result.first == 200) {
            // Only after this toast is dismissed are the login info cleared, the login cache saved
            // and two back-stack entries popped.
            fragment.showFragmentToast("操作成功", 2, onDismiss = {
                clearLoginInfo()
                saveLoginCache(fragment.requireContext())
                fragment.popBackStack(2)
            })
        } else {
            fragment.showFragmentToast(result.second, 3)
        }
    }
}
