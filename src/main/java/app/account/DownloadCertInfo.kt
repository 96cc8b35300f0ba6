/*
 * Holds one certificate download record that is read from a JSON object. fromJson fills the fields
 * in place and returns the same instance, so the call can be chained. Every field starts as empty
 * text and changes only when its key is present. fromJson never sets privKeyId.
 */
package app.account

import ui.LogUtils
import org.jetbrains.anko.AnkoLogger
import org.json.JSONObject

/**
 * The logger tag that AnkoLogger uses comes from LogUtils for this class.
 */
class DownloadCertInfo : AnkoLogger {
    var distinguishedName = ""
    var downloadType = ""
    var threeId = ""
    var certSn = ""
    var caSupplier = ""
    var appId = ""
    var certType = ""
    var cardId = ""
    /** The container the certificate goes into (a renewal names the old one). */
    var privKeyId = ""

    /** 从证书信息的json对象中读取字段 */
    fun fromJson(jsonObj: JSONObject): DownloadCertInfo {
        // A missing key leaves its field as it was, so an instance that is reused keeps values
        // from an earlier record.
        jsonObj.also {
            if (it.has("auto_add_id")) {
                // getLong throws JSONException when auto_add_id is present but not numeric, which
                // stops the parse with only the earlier fields set; getString converts non-text
                // values to text instead.
                it.getLong("auto_add_id")
            }
            if (it.has("UserName")) {
                it.getString("UserName")
            }
            if (it.has("dn")) {
                // The key dn fills distinguishedName, and the other keys fill the field with the
                // matching name.
                distinguishedName = it.getString("dn")
            }
            if (it.has("dnHash")) {
                it.getString("dnHash")
            }
            if (it.has("Start")) {
                it.getString("Start")
            }
            if (it.has("End")) {
                it.getString("End")
            }
            if (it.has("uuid")) {
                it.getString("uuid")
            }
            if (it.has("download_type")) {
                downloadType = it.getString("download_type")
            }
            if (it.has("ThreeId")) {
                threeId = it.getString("ThreeId")
            }
            if (it.has("is_already_download")) {
                it.getString("is_already_download")
            }
            if (it.has("insert_time")) {
                it.getString("insert_time")
            }
            if (it.has("last_update_time")) {
                it.getString("last_update_time")
            }
            if (it.has("cert_sn")) {
                certSn = it.getString("cert_sn")
            }
            if (it.has("casupplier")) {
                caSupplier = it.getString("casupplier")
            }
            if (it.has("appid")) {
                appId = it.getString("appid")
            }
            if (it.has("ca_download_cert_info")) {
                it.getString("ca_download_cert_info")
            }
            if (it.has("cert_type")) {
                certType = it.getString("cert_type")
            }
            if (it.has("card_id")) {
                cardId = it.getString("card_id")
            }
        }
        return this
    }

    override val loggerTag: String
        get() = LogUtils.loggerTagOf(DownloadCertInfo::class.java)
}
