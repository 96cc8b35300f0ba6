package app.sign

import android.content.Context

/**
 * After a login, tells whether this account's certificates are issued automatically (the login page
 * keeps the answer as AccountSession.reserved4, "IsNewVersionAccount"). The platform offers no query for
 * it, so the answer is no: certificates are requested for a bound project.
 */
fun checkAppInfo(ctx: Context, onResult: (Boolean) -> Unit) = onResult(false)
