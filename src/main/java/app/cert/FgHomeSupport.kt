package app.cert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import app.account.AccountSession

/** The login cache's helpers in the receiver form FgHome and CertRefreshAction call. */
fun AccountSession.clearLoginInfo() = app.account.clearLoginInfo()

fun AccountSession.saveLoginCache(ctx: Context) = app.account.saveLoginCache(ctx)

/**
 * Receiver registration with the export flag (androidx.core's ContextCompat form, which core 1.5 lacks):
 * below API 33 a receiver not exported takes only broadcasts from holders of the app's own signature
 * permission (declared in the manifest).
 */
object ReceiverCompat {
    const val RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED

    fun registerReceiver(ctx: Context, receiver: BroadcastReceiver?, filter: IntentFilter, flags: Int) =
        if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(receiver, filter, flags)
        else ctx.registerReceiver(receiver, filter, if (flags and RECEIVER_NOT_EXPORTED != 0) "${ctx.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION" else null, null)
}
