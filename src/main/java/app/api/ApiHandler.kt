package app.api

import android.content.Context
import app.account.AccountSession
import app.account.ClientFlags
import app.account.ServerUrls
import app.sign.CryptoUtils
import app.sign.CryptoUtils.base64Decode
import app.sign.CryptoUtils.base64Encode
import app.sign.encodeBase64Utf8
import app.sign.SslHost
import com.briralia.sclandroidclient.softkeyServer.SoftkeyServerService
import com.koushikdutta.async.http.body.AsyncHttpRequestBody
import com.koushikdutta.async.http.body.JSONObjectBody
import com.koushikdutta.async.http.body.UrlEncodedFormBody
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.crypto.engines.SM2Engine
import org.bouncycastle.crypto.params.ParametersWithRandom
import org.bouncycastle.crypto.signers.SM2Signer
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.crypto.util.PublicKeyFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.bouncycastle.util.Selector
import org.json.JSONArray
import org.json.JSONObject
import softkey2.ResultCode

/**
 * The softkey API route [route] (the numbers AkaiApplication registers). It does the key and certificate work itself with
 * BouncyCastle: SM2 sign and encryption key pairs certified by the platform, SM3withSM2 signatures (p1, p7 with the
 * certificate, p1 over a ready digest), SM2 and SM4 encryption. Keys and certificates are kept per container (the
 * platform's container_uniq_id: keys "signKey_<id>", "signCert_<id>"…, the default container in "uniq"), with the one
 * PIN's SM3 digest, in the app's private preferences "softkey". Reads the form (or JSON) fields the softkey2 clients
 * send; answers 200 with JSON, or 500 with the reason as text.
 */
class ApiHandler(private val service: SoftkeyServerService, private val route: Int) : HttpServerRequestCallback {
    private val bc = BouncyCastleProvider()
    private val store get() = service.getSharedPreferences("softkey", Context.MODE_PRIVATE)
    private val clientType get() = ClientFlags.getClientType()
    private val node get() = "?nodeId=${AccountSession.nodeId}"

    override fun onRequest(request: AsyncHttpServerRequest, response: AsyncHttpServerResponse) {
        val form = when (val body = request.getBody<AsyncHttpRequestBody<*>>()) {
            is UrlEncodedFormBody -> body.get().toSingleMap()
            is JSONObjectBody -> body.get().let { json -> json.keys().asSequence().associateWith { json.get(it).toString() } }
            else -> null
        }.orEmpty()
        val (code, body) = try {
            handle(form)
        } catch (e: Exception) {
            500 to (e.message ?: e.toString())
        }
        response.code(code).send("application/json;charset=UTF-8", body.toByteArray())
    }

    private fun handle(p: Map<String, String>): Pair<Int, String> {
        val data = base64Decode(p["oriData"] ?: p["encData"] ?: "")
        return when (route) {
            // the engine's platform session, apart from the app's own
            0 -> platform(ServerUrls.signInUrl, mapOf("UserName" to p["username"], "UserPwdHash" to encodeBase64Utf8(p["password"].orEmpty()))).also {
                if (it.first == 200) session = JSONObject(it.second).getString("token")
            }
            1 -> platform(ServerUrls.SignOutUrl, emptyMap(), session).also { if (it.first == 200) session = "" }
            2 -> issue(p)
            3 -> {
                checkPin(p["pin"])
                platform("${ServerUrls.CertBaseUrl}/collaborative/$clientType/authorizeCert$node",
                    mapOf("ContainerUniqID" to store.getString("uniq", ""), "descUserId" to p["descUserId"], "notAfter" to p["notAfter"]))
            }
            4 -> platform("${ServerUrls.CertBaseUrl}/certDownload/$clientType$node", mapOf("ContainerUniqID" to p["ContainerUniqID"])).also {
                if (it.first == 200) saveCerts(JSONObject(it.second), null)
            }
            5 -> {
                checkPin(p["Pin"])
                setPin(p["newPin"])
            }
            6, 15 -> {
                checkPin(p["Pin"])
                json("signCert" to base64Encode(saved("signCert")), "signature" to base64Encode(sign(data, p["iType"] == "1", route == 6)))
            }
            7 -> {
                checkPin(p["Pin"])
                json("oriData" to base64Encode(sm2(p, false, data)))
            }
            8 -> json("encData" to base64Encode(sm2(p, true, data)))
            9 -> json("oriData" to base64Encode(CryptoUtils.sm4Process(data, false, base64Decode(p["sm4Key"].orEmpty()))))
            10 -> json("encData" to base64Encode(CryptoUtils.sm4Process(data, true, base64Decode(p["sm4Key"].orEmpty()))))
            11 -> json("cert" to base64Encode(saved(if (p["certType"] == "1") "encCert" else "signCert")))
            12 -> {
                val ids = store.all.keys.filter { it.startsWith("signCert_") }.map { it.removePrefix("signCert_") }.sortedBy { it.toLong() }
                val size = p["pageSize"].orEmpty().toInt()
                val default = store.getString("uniq", null)
                200 to JSONObject().put("total", ids.size).put("certList", JSONArray(ids.drop((p["pageNo"].orEmpty().toInt() - 1) * size).take(size).map {
                    JSONObject().put("container_uniq_id", it).put("sign_cert", store.getString("signCert_$it", ""))
                        .put("enc_cert", store.getString("encCert_$it", "")).put("is_default", it == default)
                })).toString()
            }
            13 -> {
                // once set, the PIN changes by modifyPin only
                require(!store.contains("pin")) { "PIN码已设置" }
                platform("${ServerUrls.ApiBaseUrl}/user/accountInfo/set/$clientType$node", mapOf("toDoWhat" to "2")).let {
                    if (it.first == 200) setPin(p["newPin"]) else it
                }
            }
            14 -> {
                require(store.contains("signCert_${p["ContainerUniqID"]}")) { "没有证书" }
                store.edit().putString("uniq", p["ContainerUniqID"]).commit()
                200 to "操作成功"
            }
            16 -> if (verify(p)) 200 to "验签成功" else 500 to "验签失败"
            17 -> {
                checkPin(p["Pin"])
                200 to "PIN码正确"
            }
            else -> ResultCode.ERROR_UNKNOW_ERROR.run { code to message }
        }
    }

    private fun json(vararg fields: Pair<String, String>) = 200 to JSONObject(mapOf(*fields)).toString()

    /** A key or certificate of the default container. */
    private fun saved(name: String) = base64Decode(requireNotNull(store.getString("${name}_${store.getString("uniq", null)}", null)) { "没有证书" })

    private fun pinDigest(pin: String?) = base64Encode(CryptoUtils.digest(pin.orEmpty().toByteArray(), "SM3"))

    private fun checkPin(pin: String?) = require(store.getString("pin", null) == pinDigest(pin)) { "PIN码错误" }

    private fun setPin(pin: String?): Pair<Int, String> {
        store.edit().putString("pin", pinDigest(pin)).commit()
        return 200 to "操作成功"
    }

    /** A form POST to the platform with the engine's session token, else the app's; its (status, body). */
    private fun platform(url: String, fields: Map<String, String?>, token: String = session.ifEmpty { AccountSession.token }) =
        SslHost(url, arrayOf(), false, null).sendRequest(fields.mapValues { it.value.orEmpty() } + ("token" to token), "POST")

    companion object {
        /** The token of the engine's own login (route 0), shared by all routes. */
        private var session = ""
    }

    /**
     * Keeps the certificates of a platform reply in its container; [keys] (new sign and enc private keys, the container
     * then the default) or else the container's kept keys' own.
     */
    private fun saveCerts(reply: JSONObject, keys: List<ByteArray>?) {
        val id = reply.get("container_uniq_id").toString()
        val signCert = reply.getString("sign_cert")
        require(keys != null || X509CertificateHolder(base64Decode(signCert)).subjectPublicKeyInfo ==
            store.getString("signCert_$id", null)?.let { X509CertificateHolder(base64Decode(it)).subjectPublicKeyInfo }) { "本机没有该证书的密钥" }
        val edit = store.edit()
        keys?.let { edit.putString("signKey_$id", base64Encode(it[0])).putString("encKey_$id", base64Encode(it[1])).putString("uniq", id) }
        edit.putString("signCert_$id", signCert).putString("encCert_$id", reply.getString("enc_cert")).commit()
    }

    /**
     * Certificate application: new SM2 sign and enc key pairs, their requests certified by the platform, kept with the
     * new PIN, which must be the PIN once one is set. The platform gets the application's fields only.
     */
    private fun issue(p: Map<String, String>): Pair<Int, String> {
        if (store.contains("pin")) checkPin(p["newPin"])
        val keys = List(2) { KeyPairGenerator.getInstance("EC", bc).apply { initialize(ECGenParameterSpec("sm2p256v1")) }.generateKeyPair() }
        val subject = X500NameBuilder().addRDN(BCStyle.CN, p["cn"] ?: p["ou"].orEmpty()).build()
        val p10 = keys.map {
            base64Encode(JcaPKCS10CertificationRequestBuilder(subject, it.public).build(JcaContentSignerBuilder("SM3withSM2").setProvider(bc).build(it.private)).encoded)
        }
        val fields = p.filterKeys { it in listOf("cn", "ou", "containerId", "AppId", "CertOperateType", "HasUnicalPin", "OldContainerUniqID", "ThreeId", "CertType", "CAType") }
        return platform("${ServerUrls.CertBaseUrl}/certApply/$clientType$node", fields + mapOf("SignP10" to p10[0], "EncP10" to p10[1])).also {
            if (it.first == 200) {
                saveCerts(JSONObject(it.second), keys.map { k -> k.private.encoded })
                setPin(p["newPin"])
            }
        }
    }

    private fun sign(data: ByteArray, p7: Boolean, noHash: Boolean): ByteArray {
        // without hashing: the data is taken as the digest e itself
        if (noHash) return object : SM2Signer() {
            override fun calculateE(n: BigInteger, message: ByteArray) = BigInteger(1, data)
        }.run {
            init(true, PrivateKeyFactory.createKey(saved("signKey")))
            generateSignature()
        }
        val key = KeyFactory.getInstance("EC", bc).generatePrivate(PKCS8EncodedKeySpec(saved("signKey")))
        if (!p7) return Signature.getInstance("SM3withSM2", bc).run {
            initSign(key)
            update(data)
            sign()
        }
        val cert = X509CertificateHolder(saved("signCert"))
        return CMSSignedDataGenerator().apply {
            addSignerInfoGenerator(JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().setProvider(bc).build())
                .build(JcaContentSignerBuilder("SM3withSM2").setProvider(bc).build(key), cert))
            addCertificate(cert)
        }.generate(CMSProcessableByteArray(data), true).encoded
    }

    /** p1 over oriData with cert (or the own signing certificate); without oriData, a p7 that carries data and certificate. */
    private fun verify(p: Map<String, String>): Boolean {
        val signature = base64Decode(p["signature"].orEmpty())
        val ori = p["oriData"] ?: return CMSSignedData(signature).run {
            signerInfos.signers.all {
                @Suppress("UNCHECKED_CAST")
                it.verify(JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(certificates.getMatches(it.sid as Selector<X509CertificateHolder>).first()))
            }
        }
        val cert = X509CertificateHolder(p["cert"]?.let { base64Decode(it) } ?: saved("signCert"))
        return Signature.getInstance("SM3withSM2", bc).run {
            initVerify(JcaX509CertificateConverter().setProvider(bc).getCertificate(cert).publicKey)
            update(base64Decode(ori))
            verify(signature)
        }
    }

    /** SM2 with the enc (whichCert "0") or sign key pair; the ciphertext is C1C3C2 when isC1C3C2 is "1", else C1C2C3. */
    private fun sm2(p: Map<String, String>, encrypt: Boolean, data: ByteArray): ByteArray {
        val which = if (p["whichCert"] == "0") "enc" else "sign"
        val key = if (encrypt) ParametersWithRandom(PublicKeyFactory.createKey(X509CertificateHolder(saved(which + "Cert")).subjectPublicKeyInfo))
        else PrivateKeyFactory.createKey(saved(which + "Key"))
        return SM2Engine(if (p["isC1C3C2"] == "1") SM2Engine.Mode.C1C3C2 else SM2Engine.Mode.C1C2C3).run {
            init(encrypt, key)
            processBlock(data, 0, data.size)
        }
    }
}
