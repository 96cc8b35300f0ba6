package app.account

import android.content.Context

/**
 * The server setting (host and ports) kept in AccountSession and saved in the login cache; ServerUrls
 * builds every platform URL from it.
 */
object ConfigUtils {
    /** Points ServerUrls at the host and ports held in AccountSession, as the application does at start. */
    fun applyServerConfig() {
        ServerUrls.host = AccountSession.host
        ServerUrls.apiPort = AccountSession.apiPort
        ServerUrls.certPort = AccountSession.certPort
        ServerUrls.webPort = AccountSession.webPort
        ServerUrls.reservePort = AccountSession.certPort
    }

    /** Saves the setting with the rest of the login cache. */
    fun persistServerConfig(ctx: Context) {
        saveLoginCache(ctx)
    }
}
