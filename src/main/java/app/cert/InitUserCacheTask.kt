package app.cert

import app.account.AccountSession
import app.account.loadLoginCache
import app.account.saveLoginCache
import app.sign.CryptoUtils
import app.sign.HexUtil
import com.briralia.sclandroidclient.pages.HomeActivity
import java.util.UUID

fun HomeActivity.initUserCache() {
    // Load first so an existing deviceMark is kept and not regenerated.
    loadLoginCache()
    if (AccountSession.deviceMark.isEmpty()) {
        // Generated once: the hex of an MD5 over a random UUID, 16 bytes giving 32 hex characters.
        // It is saved right away so it survives restarts.
        AccountSession.deviceMark = HexUtil.toHexString2(CryptoUtils.digest(UUID.randomUUID().toString().toByteArray(), "MD5"))
        saveLoginCache()
    }
}
