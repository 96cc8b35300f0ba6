/*
 * Wraps the local certificate service for a caller that holds a project id, a project key and an
 * Android context. Most operations launch a GlobalScope coroutine on the Main dispatcher and hand
 * this instance to a coroutine helper, which reports a code and a message through the callback.
 * certApply, decryptData, encryptData and verifySign first pass through an onCheck gate that is
 * currently given SUCCESS. getCertField is the synchronous exception, parsing a Base64 X.509
 * certificate locally.
 */
package softkey2

import android.content.Context
import android.util.Base64
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import javax.security.auth.x500.X500Principal

/**
 * 证书库的相关API封装
 * 调用下面的各种功能需要在此类实例化后再调用
 *
 * @param projectKey 项目key
 * @param context 上下文
 * @param projectId 项目id
 */
class SoftkeyApi(
    val projectKey: String,
    val context: Context,
    val projectId: String
) {
    /*
     * 服务地址
     */
    val serverUrl: String = "acmecorp://softkey:18188/server"

    /** 本地服务的http地址 */
    val plainHttpUrl: String get() = plainHttpUrl(this)

    /**
     * Both this function and the property delegate to the companion function, so every read
     * returns the same address and writes a log line.
     */
    fun plainHttpUrl(): String = plainHttpUrl(this)

  companion object {
    /**
     * 本地服务的http地址
     */
    fun plainHttpUrl(api: SoftkeyApi): String {
      // Logs under the caller's package name on each call and returns a fixed loopback address on
      // port 18188, so requests go over plain HTTP to a service on the same device.
      Log.i(api.context.packageName, "no ssl request")
      return "http://127.0.0.1:18188/ixsadex/softkey"
    }
  }

    /**
     * 证书申请
     */
    fun certApply(
            newPin: String,
            cn: String,
            ou: String,
            appId: String,
            certOperateType: String,
            hasUniquePin: Boolean,
            oldContainerUniqId: String,
            containerName: String,
            resultCallback: (code: Int, message: String) -> Unit
    ) {
        // On a non-success code, onCheck reports that ResultCode's code and message to
        // resultCallback at once, on the calling thread, and starts no coroutine.
        val onCheck: (ResultCode) -> Unit = {
            if (it == ResultCode.SUCCESS) {
                GlobalScope.launch(Dispatchers.Main) {
                    // run makes CertApplyCoroutine the receiver so that its CoroutineScope.invoke
                    // extension is callable, while the launched coroutine supplies the
                    // CoroutineScope receiver.
                    CertApplyCoroutine.run {
                        invoke(
                                resultCallback,
                                this@SoftkeyApi,
                                newPin,
                                cn,
                                ou,
                                containerName,
                                appId,
                                certOperateType,
                                hasUniquePin,
                                oldContainerUniqId
                        )
                    }
                }
            } else {
                resultCallback(it.code, it.message)
            }
        }
        // 检查结果当前总是 SUCCESS
        onCheck(ResultCode.SUCCESS)
    }

    /**
     * 签名
     */
    fun signData(pin: String, iType: Boolean, oriData: ByteArray, callback: (code: Int, message: String) -> Unit) {
        // The method returns as soon as the coroutine is launched, before any signing result
        // exists.
        GlobalScope.launch(Dispatchers.Main) {
            dataSignatureCoroutine(callback, this@SoftkeyApi, pin, iType, oriData)
        }
    }

    /**
     * 不做摘要的签名
     */
    suspend fun doSignature(callback: (code: Int, message: String) -> Unit, pin: String, iType: Boolean, oriData: ByteArray) =
        NoHashSignature(callback, this, pin, iType, oriData).invoke(GlobalScope)

    /**
     * 查询证书信息
     */
    fun queryState(type: Int, callback: (code: Int, message: String) -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            SelectCert(callback, this@SoftkeyApi, type).invoke(this)
        }
    }

    /**
     * 获取证书信息
     */
    fun getCertField(base64Cert: String, field: Int): String? {
        // Decoding sits outside the try, so malformed Base64 throws to the caller rather than
        // yielding null.
        val certByte = Base64.decode(base64Cert.toByteArray(), Base64.DEFAULT)
        val certIs = ByteArrayInputStream(certByte)
        try {
            val cf = CertificateFactory.getInstance("X.509")
            // Parse failures and a cast to X509Certificate that fails both land in the catch,
            // which prints the stack trace and returns null.
            val cert = cf.generateCertificate(certIs) as X509Certificate
            certIs.close()
            var result: String? = null
            // RFC1779 names the email attribute by its OID; fields 10 and 19 read it as E
            val emailKeyword = mapOf("1.2.840.113549.1.9.1" to "E")
            val issuer = HashMap<String, String>()
            // The RFC1779 name is split on ", " into key=value parts. Parts without exactly one
            // "=" are dropped, and repeated keys are joined, e.g. OU=A, OU=B gives issuer["OU"] =
            // "A,B".
            cert.issuerX500Principal.getName(X500Principal.RFC1779, emailKeyword).split(", ").forEach {
                val all = it.split("=")
                if (all.size == 2) {
                    if (issuer.containsKey(all[0])) {
                        issuer[all[0]] += ",${all[1]}"
                    } else {
                        issuer[all[0]] = all[1]
                    }
                }
            }
            val subject = HashMap<String, String>()
            cert.subjectX500Principal.getName(X500Principal.RFC1779, emailKeyword).split(", ").forEach {
                val all = it.split("=")
                if (all.size == 2) {
                    if (subject.containsKey(all[0])) {
                        subject[all[0]] += ",${all[1]}"
                    } else {
                        subject[all[0]] = all[1]
                    }
                }
            }
            // Only the locale is fixed, so the validity dates use the device's default time zone.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            // 1-3 return the version, the hex serial and the signature algorithm OID. 4-10 return
            // issuer C, O, OU, ST, CN, L and E, and 11-12 return the start and end of validity.
            // 13-19 return the same attributes for the subject, and 20-21 return the full names.
            // Any other number, or an attribute that is absent, gives null.
            when (field) {
                1 -> result = "${cert.version}"
                // For example, serial 255 returns "ff", with no leading zeros.
                2 -> result = cert.serialNumber.toString(16)
                3 -> result = cert.sigAlgOID
                4 -> result = issuer["C"]
                5 -> result = issuer["O"]
                6 -> result = issuer["OU"]
                7 -> result = issuer["ST"]
                8 -> result = issuer["CN"]
                9 -> result = issuer["L"]
                10 -> result = issuer["E"]
                11 -> result = fmt.format(cert.notBefore)
                12 -> result = fmt.format(cert.notAfter)
                13 -> result = subject["C"]
                14 -> result = subject["O"]
                15 -> result = subject["OU"]
                16 -> result = subject["ST"]
                17 -> result = subject["CN"]
                18 -> result = subject["L"]
                19 -> result = subject["E"]
                // The name property gives the RFC2253 form, not the RFC1779 form parsed above.
                20 -> result = cert.issuerX500Principal.name
                21 -> result = cert.subjectX500Principal.name
            }
            return result
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 证书人员权属变更改pin
     */
    fun changePin(
            pin: String, descUserId: String, newPin: String, notAfter: String,
            callback: (code: Int, message: String) -> Unit
    ) {
        // Arguments reach the helper in a different order than they arrive here: newPin,
        // descUserId, notAfter, then pin.
        GlobalScope.launch(Dispatchers.Main) {
            certAuthorToPersonCoroutine(callback, this@SoftkeyApi, newPin, descUserId, notAfter, pin)
        }
    }

    /**
     * 解密
     */
    fun decryptData(
            pin: String, encData: ByteArray, whichCert: Boolean,
            isC1C3C2: Boolean, resultCallback: (code: Int, message: String) -> Unit
    ) {
        // Uses the same gate as certApply, and passes whichCert and isC1C3C2 on unchanged.
        val onCheck: (ResultCode) -> Unit = {
            if (it == ResultCode.SUCCESS) {
                GlobalScope.launch(Dispatchers.Main) {
                    sm2DecryptCoroutine(resultCallback, this@SoftkeyApi, pin, encData, whichCert, isC1C3C2)
                }
            } else {
                resultCallback(it.code, it.message)
            }
        }
        // 检查结果当前总是 SUCCESS
        onCheck(ResultCode.SUCCESS)
    }

    /**
     * 加密
     */
    fun encryptData(
            oriData: ByteArray, whichCert: Boolean,
            isC1C3C2: Boolean, resultCallback: (code: Int, message: String) -> Unit
    ) {
        val onCheck: (ResultCode) -> Unit = {
            if (it == ResultCode.SUCCESS) {
                GlobalScope.launch(Dispatchers.Main) {
                    sm2EncryptCoroutine(resultCallback, this@SoftkeyApi, oriData, whichCert, isC1C3C2)
                }
            } else {
                resultCallback(it.code, it.message)
            }
        }
        // 检查结果当前总是 SUCCESS
        onCheck(ResultCode.SUCCESS)
    }

    /**
     * sm4译文加密
     */
    fun sm4Encrypt(data: ByteArray, sm4Key: ByteArray, callback: (code: Int, message: String) -> Unit) {
        // The key bytes go to the helper as given, with no length check here.
        GlobalScope.launch(Dispatchers.Main) {
            sm4EncryptCoroutine(callback, this@SoftkeyApi, data, sm4Key)
        }
    }

    /**
     * Sm4译文解密
     */
    fun sm4Decrypt(data: ByteArray, sm4Key: ByteArray, callback: (code: Int, message: String) -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            sm4DecryptCoroutine(callback, this@SoftkeyApi, data, sm4Key)
        }
    }

    /**
     * 数据签名验签
     */
    fun verifySign(
            signature: ByteArray, cert: String?,
            oriData: ByteArray?,
            resultCallback: (code: Int, message: String) -> Unit
    ) {
        val onCheck: (ResultCode) -> Unit = {
            if (it == ResultCode.SUCCESS) {
                GlobalScope.launch(Dispatchers.Main) {
                    // A null cert or null oriData is passed on as is.
                    VerifySignCoroutine.invoke(resultCallback, this@SoftkeyApi, signature, cert, oriData)
                }
            } else {
                resultCallback(it.code, it.message)
            }
        }
        // 检查结果当前总是 SUCCESS
        onCheck(ResultCode.SUCCESS)
    }

    /**
     * 验证证书许可
     */
    fun queryByTime(containerUniqId: Long, callback: (code: Int, message: String) -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            // containerUniqId is a Long here, whereas certApply takes the old container id as a
            // String.
            SyncCertCoroutine.invoke(callback, this@SoftkeyApi, containerUniqId)
        }
    }
}
