/*
 * When invoked, clears the login info and then saves the login cache, using the context supplied
 * at construction.
 */
package app.sign

import android.content.Context
import app.account.clearLoginInfo
import app.account.saveLoginCache

class ContextCleanupAction : Function0<Unit> {
    constructor(context: Context) {
        this.context = context
    }

    override fun invoke() {
        clearLoginInfo()
        saveLoginCache(context);
    }

    val context: Context
}
