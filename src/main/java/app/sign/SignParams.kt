package app.sign

import android.content.Context
import android.content.pm.PackageManager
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
 * certificate, the fingerprint SoAppSignCheck computes. Nothing is added without a context or when
 * the package reports no signing certificate.
 */
fun addSignParams(map: MutableMap<String, String>, ctx: Context? = null) {
    val signatures = ctx?.packageManager?.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)?.signatures
    if (!signatures.isNullOrEmpty()) {
        map["sign"] = HexUtil.toHexString2(CryptoUtils.digest(signatures[0].toByteArray(), "SM3"))
    }
}

/** Receiver form of [addSignParams]. */
@JvmName("addSignParamsOf")
fun MutableMap<String, String>.addSignParams(ctx: Context? = null) = addSignParams(this, ctx)
