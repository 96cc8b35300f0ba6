/*
 * Holds the signed-in account's state in one process-wide singleton, mostly filled by
 * updateFromJson from a server response. Derived properties turn the raw status and type codes
 * into display labels. ServerUrls reads nodeId from here when it builds several request URLs. The
 * fields are plain mutable vars, so every reader sees the latest value written by any caller.
 */
package app.account

import java.util.HashSet
import org.json.JSONObject

object AccountSession {
    /**
     * 用户Id（唯一标识）
     */
    @kotlin.jvm.JvmField
    var accountId: Long = 0;

    /**
     * 用户名称
     */
    @kotlin.jvm.JvmField
    var userName: String = "";

    /**
     * token值
     */
    @kotlin.jvm.JvmField
    var token: String = "";

    /**
     * 用户手机号
     */
    @kotlin.jvm.JvmField
    var phone: String = "";

    /**
     * 用户昵称
     */
    @kotlin.jvm.JvmField
    var nickname: String = "";

    /**
     * 用户头像链接
     */
    @kotlin.jvm.JvmField
    var headPicUrl: String = "";

    /**
     * 注册时间
     */
    @kotlin.jvm.JvmField
    var insertTime: String = "";

    /**
     * 账号状态
     */
    @kotlin.jvm.JvmField
    var accountStatus: String = "";


    /**
     * 账号类型：1:个人，2:企业，3:sdk，4:云签服务器
     */
    @kotlin.jvm.JvmField
    var accountType: String = "";


    /**
     * Starts as a CertInfo with every field at its default, and updateFromJson never touches it.
     */
    @kotlin.jvm.JvmField
    var accountInfo = CertInfo();

    /**
     * 账号状态描述
     */
    val accountStatusLabel: String
        get() {
            // The code must be exactly four characters long, and only its second character is
            // checked. For example, "1000" gives "正常", "0100" gives "未激活", and "10" or an empty
            // string gives "未知状态".
            return if (accountStatus.length == 4) {
                when (accountStatus[1]) {
                    '0' -> "正常"
                    '1' -> "未激活"
                    else -> "未知状态"
                }
            } else "未知状态"
        }

    /**
     * 账号类型原值
     */
    val accountTypeValue: String
        get() {
            // The when has only an else branch, so this always returns accountType unchanged.
            return when (accountType) {
                else -> accountType
            }
        }

    /**
     * 账号类型描述
     */
    val accountTypeName: String
        get() {
            // Only the codes "1" to "4" have names, so any other code, including the empty
            // default, gives an empty string.
            return when (accountType) {
                "1" -> "个人用户"
                "2" -> "企业用户"
                "3" -> "sdk帐号"
                "4" -> "云签服务器"
                else -> ""
            }
        }

    /**
     * As a set, it stores each name only once and keeps no insertion order.
     */
    val userNameHistory: HashSet<String> = HashSet<String>();
    /**
     * updateFromJson fills this from the key "other1", nodeId from "other2" and nodeName from
     * "other3".
     */
    var accountFlags: String = "";
    /**
     * ServerUrls appends this as the nodeId query parameter, so while it is empty those URLs end
     * in "nodeId=".
     */
    var nodeId: String = "";
    var nodeName: String = "";
    var reserved1: String = "";
    var deviceMark: String = "";
    /**
     * This is the only nullable field here, and it starts as null rather than an empty string.
     */
    var loginPassword: String? = null;
    var isNewVersionAccount: String = "";

    /**
     * Taken from the response key "pwd_check_regular".
     */
    @kotlin.jvm.JvmField
    var pwdCheckRegex: String = ""

    @kotlin.jvm.JvmField
    var pwdCheckMark: String = ""

    var companyName: String = "示例企业"

    /**
     * These connection fields are separate from the ones in ServerUrls, and ServerUrls builds its
     * URLs only from its own fields.
     */
    var host: String = "";
    var apiPort: String = "";
    var certPort: String = "";
    var webPort: String = "";
    var soPort: String = "";

    /** can_sign_in of the last login confirmation the websocket brought ("101" allowed, "102" refused). */
    var canSignIn: String = ""

    /**
     * Merges a response into the session: a field changes only when its key is present and its
     * value is non-empty, or non-zero for the account id. A partial response therefore keeps
     * earlier values, and this method can never clear a field. For example, {"token":""} leaves
     * the old token in place. If getLong throws JSONException on a non-numeric id, the fields
     * assigned before it in this call stay changed.
     */
    fun updateFromJson(resultObj: JSONObject) {

        if (resultObj.has("user_account_id")) {
            val newUserAccountId = resultObj.getLong("user_account_id");
            // An id of 0 counts as absent, matching the default that means no account.
            if (newUserAccountId != 0L) {
                accountId = newUserAccountId;
            }
        }
        if (resultObj.has("user_name")) {
            val newUserName = resultObj.getString("user_name");
            if (newUserName.length > 0) {
                userName = newUserName;
            }
        }
        if (resultObj.has("phone")) {
            val newPhone = resultObj.getString("phone");
            if (newPhone.length > 0) {
                phone = newPhone;
            }
        }
        if (resultObj.has("account_type")) {
            val newAccountType = resultObj.getString("account_type");
            if (newAccountType.length > 0) {
                accountType = newAccountType;
            }
        }
        if (resultObj.has("account_status")) {
            val newAccountStatus = resultObj.getString("account_status");
            if (newAccountStatus.length > 0) {
                accountStatus = newAccountStatus;
            }
        }
        if (resultObj.has("user_nickname")) {
            val newNickname = resultObj.getString("user_nickname");
            if (newNickname.length > 0) {
                nickname = newNickname;
            }
        }
        if (resultObj.has("user_head_pic")) {
            val newHeadPicUrl = resultObj.getString("user_head_pic");
            if (newHeadPicUrl.length > 0) {
                headPicUrl = newHeadPicUrl;
            }
        }
        if (resultObj.has("token")) {
            val newToken = resultObj.getString("token");
            if (newToken.length > 0) {
                token = newToken;
            }
        }
        if (resultObj.has("insert_time")) {
            val newRegisterTime = resultObj.getString("insert_time");
            if (newRegisterTime.length > 0) {
                insertTime = newRegisterTime;
            }
        }
        if (resultObj.has("other1")) {
            val newOther1 = resultObj.getString("other1");
            if (newOther1.length > 0) {
                accountFlags = newOther1;
            }
        }
        if (resultObj.has("other2")) {
            val newOther2 = resultObj.getString("other2");
            if (newOther2.length > 0) {
                nodeId = newOther2;
            }
        }
        if (resultObj.has("other3")) {
            val newOther3 = resultObj.getString("other3");
            if (newOther3.length > 0) {
                nodeName = newOther3;
            }
        }
        if (resultObj.has("pwd_check_regular")) {
            val newPwdCheckRegex = resultObj.getString("pwd_check_regular");
            if (newPwdCheckRegex.length > 0) {
                pwdCheckRegex = newPwdCheckRegex;
            }
        }
        if (resultObj.has("pwd_check_regular_mark")) {
            val newPwdCheckMark = resultObj.getString("pwd_check_regular_mark");
            if (newPwdCheckMark.length > 0) {
                pwdCheckMark = newPwdCheckMark;
            }
        }
    }
}
