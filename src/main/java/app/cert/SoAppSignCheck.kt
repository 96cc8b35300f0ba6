/*
 * Checks the app's integrity in two stages on Dispatchers.Default and awaits a single Boolean.
 * First comes a native algorithm self-test, then an SM3 digest of the app signature, which must
 * equal one of two fixed digests. Any exception thrown inside the async block also yields false.
 * On false, the login info is cleared and saved, and a dialog is shown whose close action finishes
 * the activity.
 */
package app.cert

import app.account.ClientFlags
import app.account.ServerUrls
import app.account.clearLoginInfo
import app.account.saveLoginCache
import app.sign.CryptoUtils
import app.sign.HexUtil
import app.sign.initAppConfig
import app.sign.logTag
import app.sign.showDialog
import com.briralia.sclandroidclient.pages.HomeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.jetbrains.anko.warn
import app.cert2.AppConfig
import app.cert2.NativeCertApi

suspend fun checkSoAndAppSign(scope: CoroutineScope, activity: HomeActivity) {
    val testFlag = scope.async(Dispatchers.Default) {
        try {

            //算法自测
            activity.logTag { "算法自测开始" }
            val config = AppConfig()
            initAppConfig(config)
            // Uses ServerUrls.host and reservePort when they are non-empty, and fixed fallback
            // values otherwise.
            config.setServerIp(if (ServerUrls.host.length > 0) ServerUrls.host else "203.0.113.10");
            config.setServerPort(if (ServerUrls.reservePort.length > 0) ServerUrls.reservePort else "48088");
            config.serverPath = if ("".length > 0) "" else "48188"
            val pair = NativeCertApi.algTest(config, ClientFlags.getClientType(), 0)
            val ref = pair.first
            // A non-null first element of the returned pair marks failure, so the result is false
            // and the signature check is never reached.
            if (pair.first != null) {
                activity.logTag { "算法自测验证失败，" + ref }
                return@async false
            } else {
                activity.logTag { "算法自测验证成功" }
            }

            // If getSignature returns null, the `!!` throws here, the catch below handles it, and
            // the result is false.
            val signature: ByteArray = CryptoUtils.getSignature(activity)!!
            val digest: ByteArray = CryptoUtils.digest(signature, "SM3")
            activity.logTag { "Hash-------------".plus(HexUtil.toHexString2(digest)) }
            // Only the two known signing-certificate digests are accepted
            val signHash= HexUtil.fromHexString("62D9FD2A8664959DE48E0236C45BE5FC3A9FA01F7AB73096CBC4D2A0DB9B7FEB")
            val signHash2= HexUtil.fromHexString("CF11375A6CF5263013690766FCA4C1A85F29E4854D9D28C139FD7F6AB189B236")
            if(digest.contentEquals(signHash)||digest.contentEquals(signHash2)){
                return@async true
            }else{
                return@async false
            }
        } catch (e: Exception) {
            activity.warn { e.toString() }
            return@async false
        }
    }.await()
    if (!testFlag) {
        activity.logTag { "完整性验证失败，滨海软盾疑似被篡改，无法正常使用，即将退出应用" }

        // Clears the session and then saves it, so the stored cache already holds the logged-out
        // state before the exit dialog appears.
        clearLoginInfo()
        activity.saveLoginCache()
        // The callback passed after the close label finishes the activity. The final callback only
        // dismisses the dialog.
        activity.showDialog("提示", "滨海软盾疑似被篡改，无法正常使用，即将退出应用", "", "关闭", {
            activity.finish()
        }, null, { dialog, _ ->
            dialog.dismiss()
        })

    } else {
        activity.logTag { "滨海软盾验证成功，可以正常使用" }
    }
}
