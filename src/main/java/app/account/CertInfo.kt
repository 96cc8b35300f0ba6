/*
 * Models one certificate record with every field defaulting to empty or zero, so a bare CertInfo()
 * is valid. fromJson overwrites only the fields whose keys are present and returns the same
 * instance, so calling it on a filled object merges into it. toJson writes a subset of the fields
 * back as a JSON string. AnkoLogger supplies logging under a tag from LogUtils.
 */
package app.account

import org.json.JSONObject
import ui.LogUtils
import org.jetbrains.anko.AnkoLogger

class CertInfo(var getType: String = "",
                    @kotlin.jvm.JvmField var insertTime: String = "",
                    @kotlin.jvm.JvmField var containerUniqId: Long = 0,
                    @kotlin.jvm.JvmField var certCn: String = "",
                    @kotlin.jvm.JvmField var certOu: String = "",
                    @kotlin.jvm.JvmField var signCertSn: String = "",
                    @kotlin.jvm.JvmField var encCertSn: String = "",
                    @kotlin.jvm.JvmField var isIndependentPin: Int = 0,
                    @kotlin.jvm.JvmField var independentPinEncHash: String = "",
                    @kotlin.jvm.JvmField var prikeyStatus: Int = 0,
                    @kotlin.jvm.JvmField var userAccountId: Long = 0,
                    @kotlin.jvm.JvmField var notAfter: String = "",
                    @kotlin.jvm.JvmField var notBefore: String = "",
                    @kotlin.jvm.JvmField var applicationId: String = "",
                    @kotlin.jvm.JvmField var containerId: String = "",
                    @kotlin.jvm.JvmField var publicArea: String = "",
                    @kotlin.jvm.JvmField var issuerUserName: String = "",
                    @kotlin.jvm.JvmField var authorizationNotAfter: String = "",
                    @kotlin.jvm.JvmField var subjectUserName: String = "",
                    @kotlin.jvm.JvmField var newOneToOneId: Long = 0,
                    @kotlin.jvm.JvmField var subjectAccountType: String = "") : AnkoLogger {
    /**
     * Unlike AccountSession.updateFromJson, this overwrites even when the new value is empty or
     * zero. If getInt or getLong throws JSONException on a non-numeric value, the fields assigned
     * before that point stay changed.
     */
    fun fromJson(obj: JSONObject): CertInfo {
        if (obj.has("get_type")) {
            getType = obj.getString("get_type")
        }
        if (obj.has("insert_time")) {
            insertTime = obj.getString("insert_time")
        }
        if (obj.has("container_uniq_id")) {
            containerUniqId = obj.getLong("container_uniq_id")
        }
        if (obj.has("cert_cn")) {
            certCn = obj.getString("cert_cn")
        }
        if (obj.has("cert_ou")) {
            certOu = obj.getString("cert_ou")
        }
        if (obj.has("sign_cert_sn")) {
            signCertSn = obj.getString("sign_cert_sn")
        }
        if (obj.has("enc_cert_sn")) {
            encCertSn = obj.getString("enc_cert_sn")
        }
        if (obj.has("is_independent_pin")) {
            isIndependentPin = obj.getInt("is_independent_pin")
        }
        if (obj.has("independent_pin_enc_hash")) {
            independentPinEncHash = obj.getString("independent_pin_enc_hash")
        }
        if (obj.has("prikey_status")) {
            prikeyStatus = obj.getInt("prikey_status")
        }
        if (obj.has("user_account_id")) {
            userAccountId = obj.getLong("user_account_id")
        }
        if (obj.has("not_after")) {
            notAfter = obj.getString("not_after")
        }
        // Both this method and toJson use the key "not_befor", so a round trip keeps notBefore.
        if (obj.has("not_befor")) {
            notBefore = obj.getString("not_befor")
        }
        if (obj.has("application_id")) {
            applicationId = obj.getString("application_id")
        }
        if (obj.has("container_id")) {
            containerId = obj.getString("container_id")
        }
        if (obj.has("public_area")) {
            publicArea = obj.getString("public_area")
        }
        if (obj.has("issuer_user_name")) {
            issuerUserName = obj.getString("issuer_user_name")
        }
        // This runs after user_account_id has been read, so the fallback applies only when no
        // non-zero id was seen. For example, {"issuer_account_id":5} on a fresh CertInfo, with a
        // session id of 42, sets userAccountId to 42.
        if (obj.has("issuer_account_id")) {
            obj.getLong("issuer_account_id");
            if (userAccountId == 0L) {
                userAccountId = AccountSession.accountId;
            }
        }
        if (obj.has("authorization_notafter")) {
            authorizationNotAfter = obj.getString("authorization_notafter")
        }
        if (obj.has("subject_account_id")) {
            obj.getLong("subject_account_id");
        }
        if (obj.has("subject_user_name")) {
            subjectUserName = obj.getString("subject_user_name")
        }
        if (obj.has("new_one_to_one_id")) {
            newOneToOneId = obj.getLong("new_one_to_one_id")
        }
        if (obj.has("subject_account_type")) {
            subjectAccountType = obj.getString("subject_account_type")
        }
        return this
    }

    /**
     * Writes 16 keys, from get_type to public_area. issuerUserName, authorizationNotAfter,
     * subjectUserName, newOneToOneId and subjectAccountType are left out, so fromJson(toJson()) on
     * a new CertInfo leaves those five at their defaults.
     */
    fun toJson(): String {
        val obj = JSONObject()
        obj.put("get_type", getType)
        obj.put("insert_time", insertTime)
        obj.put("container_uniq_id", containerUniqId)
        obj.put("cert_cn", certCn)
        obj.put("cert_ou", certOu)
        obj.put("sign_cert_sn", signCertSn)
        obj.put("enc_cert_sn", encCertSn)
        obj.put("is_independent_pin", isIndependentPin)
        obj.put("independent_pin_enc_hash", independentPinEncHash)
        obj.put("prikey_status", prikeyStatus)
        obj.put("user_account_id", userAccountId)
        obj.put("not_after", notAfter)
        obj.put("not_befor", notBefore)
        obj.put("application_id", applicationId)
        obj.put("container_id", containerId)
        obj.put("public_area", publicArea)
        return obj.toString()
    }

    /**
     * Computed again on every read through LogUtils.loggerTagOf.
     */
    override val loggerTag: String
        get() {
            return LogUtils.loggerTagOf(CertInfo::class.java);
        }
}
