/*
 * Turns a status code and body pair into either an account id or a toast for the user. On 200 the
 * body is parsed as JSON and its accountId long is handed to onAccountId. Codes 813 and 815 get
 * fixed messages, and 813 also clears login state when its toast is dismissed. Any other code
 * shows the body text itself.
 */
package app.sign

import app.ui.BaseFragment
import org.json.JSONObject

internal class AccountIdResponseHandler(
    val onAccountId: (Long) -> Unit,
    val fragment: BaseFragment
) : Function1<Pair<Int, String>, Unit> {

    override fun invoke(
        response: Pair<Int, String>
    ) {
        // response.first is a status code and response.second is the response body or error text.
        when (response.first) {
            200 -> {
                try {
                    val result = JSONObject(response.second)
                    val accountId = result.getLong("accountId")

                    onAccountId(accountId)
                } catch (e: Exception) {
                    showFragmentToastWithDefaults(
                        fragment,
                        e.toString(),
                        3
                    )
                }
            }
            813 -> {
                // 登录过期
                showFragmentToastWithDefaults(
                    fragment,
                    "登录已经过期，请重新登录",
                    onDismiss = OnLoginExpiredAction(fragment)
                )
            }
            815 -> {
                // service_id 不正确
                showFragmentToastWithDefaults(
                    fragment,
                    "service_id不正确，请刷新页面重新扫码试试"
                )
            }
            else -> {
                showFragmentToastWithDefaults(
                    fragment,
                    response.second,
                    3
                )
            }
        }
    }
}
