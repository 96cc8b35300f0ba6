/*
 * Takes an appId and runs page.checkRealNameThen, continuing through SignInWithOuCallback with the
 * stored PIN.
 */
package app.cert

/**
 * 选择项目后返回 appId 的回调
 */
class AppIdCallback(
    private val page: CertFragment,
    private val commonPin: String
) : ((String) -> Unit) {
    override fun invoke(appid: String) {
        page.checkRealNameThen(SignInWithOuCallback(page, appid, commonPin))
    }
}
