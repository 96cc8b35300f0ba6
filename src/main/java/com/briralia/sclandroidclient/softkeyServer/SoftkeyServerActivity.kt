/*
 * Shows the softkey server layout, loads the login cache on the IO dispatcher, waits a further
 * three seconds there, and then closes itself on the main thread once both are done.
 */
package com.briralia.sclandroidclient.softkeyServer

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import app.account.loadLoginCache
import com.briralia.sclandroidclient.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SoftkeyServerActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_softkey_server)

        Log.i(packageName, "开启server页面")

        GlobalScope.launch(Dispatchers.Main) {
            // await keeps finish() from running before loadLoginCache and the 3000 ms delay
            // complete.
            async(Dispatchers.IO) {
                loadLoginCache(this@SoftkeyServerActivity)
                delay(3000)
            }.await()
            Log.i(packageName, "关闭server页面")
            finish()
        }
    }

}
