package app.sign

import android.app.Dialog
import android.content.Context
import androidx.fragment.app.Fragment
import app.account.AccountSession
import app.account.ClientFlags
import app.account.ServerUrls
import app.account.saveLoginCache
import org.json.JSONObject

/** The platform's answer to [signOutPlatform]: code 0 when it was done, else the HTTP status; content is the reply text. */
class SignOutResult(val code: Int, val content: String)

/**
 * Signs out at the platform: [platform] "" signs this client out; "pc", "web", "appSdk" or "sdk" forces
 * that terminal of the account offline.
 */
fun signOutPlatform(platform: String, dialog: Dialog?, callback: (SignOutResult) -> Unit) {
    val params = hashMapOf("platform" to platform)
    putUserToken(params)
    HttpClient.post(ServerUrls.SignOutUrl, params, "退出登录$platform", dialog) {
        callback(SignOutResult(if (it.first == 200) 0 else it.first, it.second))
    }
}

/** Reloads the account's info into AccountSession and the login cache; [callback] runs once it is in. */
fun Context.queryAccountInfo(dialog: Dialog? = null, callback: () -> Unit) {
    val params = HashMap<String, String>()
    putUserToken(params)
    val url = "${ServerUrls.ApiBaseUrl}/user/accountInfo/get/${ClientFlags.getClientType()}?nodeId=${AccountSession.nodeId}"
    HttpClient.post(url, params, "获取账号信息", dialog) {
        if (it.first == 200) {
            AccountSession.updateFromJson(JSONObject(it.second))
            saveLoginCache(this)
            callback()
        }
    }
}

@JvmName("queryAccountInfoOf")
fun queryAccountInfo(ctx: Context, dialog: Dialog?, callback: () -> Unit) = ctx.queryAccountInfo(dialog, callback)

/** Fetches the account's real-name record; [callback] gets the reply text ({"accountSafeData": {...}} on 200). */
fun queryRealNameInfo(ctx: Context, dialog: Dialog?, callback: (String) -> Unit) {
    val params = HashMap<String, String>()
    putUserToken(params)
    val url = "${ServerUrls.ApiBaseUrl}/user/accountSafeInfo/get/${ClientFlags.getClientType()}?nodeId=${AccountSession.nodeId}"
    HttpClient.post(url, params, "获取实名信息", dialog) { callback(it.second) }
}

fun String.matchesRegex(regex: String): Boolean = Regex(regex).matches(this)

/** True when an account is logged in (an id and a token); otherwise, with [showTip], tells the user to log in. */
fun Fragment.requireLogin(showTip: Boolean = true): Boolean {
    val isLogin = AccountSession.accountId != 0L && AccountSession.token.isNotEmpty()
    if (!isLogin && showTip) showFragmentToast("请先登录")
    return isLogin
}

@JvmName("requireLoginOf")
fun requireLogin(fragment: Fragment, showTip: Boolean = true) = fragment.requireLogin(showTip)

fun Fragment.requireLoginWithDefaults() = requireLogin()

fun Fragment.ifLoginClient() = requireLogin()
