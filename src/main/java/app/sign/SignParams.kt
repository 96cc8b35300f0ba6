package app.sign

import android.content.Context
import app.account.AccountSession

/** Adds the session token ("token") that the platform checks on a logged-in user's requests. */
fun putUserToken(map: MutableMap<String, String>) {
    map["token"] = AccountSession.token
}

/** Receiver form of [putUserToken]. */
@JvmName("putUserTokenOf")
fun MutableMap<String, String>.putUserToken() = putUserToken(this)

/**
 * Adds the client's sign field: "sign" is the SM3 digest (upper-case hex) of the app's signing
 * certificate, the fingerprint SoAppSignCheck computes. Without a context nothing is added.
 */
fun addSignParams(map: MutableMap<String, String>, ctx: Context? = null) {
    if (ctx != null) {
        val signature = CryptoUtils.getSignature(ctx) ?: return
        map["sign"] = HexUtil.toHexString2(CryptoUtils.digest(signature, "SM3"))
    }
}

/** Receiver form of [addSignParams]. */
@JvmName("addSignParamsOf")
fun MutableMap<String, String>.addSignParams(ctx: Context? = null) = addSignParams(this, ctx)
