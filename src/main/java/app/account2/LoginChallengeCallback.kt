/*
 * Turns the server's reply to a random-number request into the cipher text and key for the login
 * call, then hands control to LoginFragment.requestLogin. On a 200 reply it reads the Base64
 * "random" field, derives a key from the name and password hash in params, and encrypts a 32-byte
 * window of the decoded bytes with SM4. Any other status, and any exception on the way, falls back
 * to requestLogin with an empty cipher, an empty key and the modes 100, 100.
 */
package app.account2

import android.util.Log
import app.account.ClientFlags
import app.sign.CryptoUtils
import app.sign.WriteLogTask
import app.sign.xorRepeated
import java.util.HashMap
import org.json.JSONObject

// 处理随机数申请的响应，并据此发起登录请求
class LoginChallengeCallback(
    private val fragment: LoginFragment,
    private val params: HashMap<String, String>
) : (Pair<Int, Any?>) -> Unit {
    override fun invoke(result: Pair<Int, Any?>) {
        // The button leaves its loading mode before any branch; requestLogin sets mode 1 again
        // once it posts.
        fragment.commitBtn.setMode(0)

        if (result.first == 200) {                     // 请求成功
            try {
                val randomCipher = JSONObject(result.second as String).getString("random")// 提取Base64编码的随机数据
                val publicRandomCipher = CryptoUtils.base64Decode(randomCipher)
                val uidAndPwd = params["UserName"] + params["UserPwdHash"]
                val userNameAndPwdHash = uidAndPwd.toByteArray(Charsets.UTF_8)
                val key = CryptoUtils.sha256(userNameAndPwdHash)
                // The first byte, read unsigned, picks a start from 0 to 31; e.g. 0x45 is 69 and
                // 69 % 32 is 5, so bytes 5 to 36 are used. Decoded data shorter than index + 32
                // bytes makes copyOfRange throw, which lands in the fallback below.
                val index = (publicRandomCipher[0].toInt() and 0xFF) % 32
                val iv = publicRandomCipher.copyOfRange(index, index + 32)
                val ivAndKey = xorRepeated(key, iv)!!
                val sharedKey = xorRepeated(ivAndKey.sliceArray(0 until 16), ivAndKey.sliceArray(16 until ivAndKey.size))
                val plainRandomCipher = publicRandomCipher.copyOfRange(index, index + 32)
                val completeRandomCipher = CryptoUtils.base64Encode(CryptoUtils.sm4Process(plainRandomCipher, true, sharedKey!!))
                // The cipher text is written to the log only while this flag reports true.
                if (ClientFlags.isAttemptLimitReached()) {
                    val tag = fragment.loggerTag
                    if (Log.isLoggable(tag, Log.INFO)) {
                        Log.i(tag, "客户端生成的随机数密文:$completeRandomCipher")
                    }
                    WriteLogTask("客户端生成的随机数密文:$completeRandomCipher")
                }
                fragment.requestLogin(completeRandomCipher, sharedKey, 0, 1)// 发起登录请求
            } catch (ex: Exception) {              // 结果解析失败，直接发起登录
                val tag = fragment.loggerTag
                if (Log.isLoggable(tag, Log.WARN)) {
                    Log.w(tag, "${ex.message}")
                }
                fragment.requestLogin("", ByteArray(0), 100, 100)// 发起登录请求
            }
        } else {                                  // random申请失败，直接发起登录请求
            val tag = fragment.loggerTag
            if (Log.isLoggable(tag, Log.WARN)) {
                Log.w(tag, "${result.second}")
            }
            fragment.requestLogin("", ByteArray(0), 100, 100)// 发起登录请求
        }
    }
}
