package softkey

import android.content.BroadcastReceiver

/** The one login-status receiver the softkey service registers while it is bound. */
object SoftkeyHolder {
    var loginStatusReceiver: BroadcastReceiver? = null
}
