/*
 * Bound service that, on its first bind, registers a LoginStatusReceiver for broadcasts whose
 * action is the package name, and keeps it in SoftkeyHolder so later binds reuse it. The receiver
 * parses a JSON message carried in each broadcast. For a successful action code 3 with can_sign_in
 * 101, it stores the token in AccountSession and saves the login cache. On unbind the service
 * stops every server held by its SocketManager and unregisters the receiver.
 */
package com.briralia.sclandroidclient.softkeyServer

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import app.account.AccountSession
import app.account.ClientFlags
import app.account.saveLoginCache
import app.cert.ReceiverCompat
import org.jetbrains.anko.AnkoLogger
import org.json.JSONObject
import socket.SocketManager
import softkey.SoftkeyHolder

class SoftkeyServerService: Service(), AnkoLogger {

    // softkey ws接口
    val softkeyPath = "/ixsadex/softkey"

    // softkey 工具类
    val socketManager: SocketManager = SocketManager()

    // pin码
    val pin: CharArray = "PIN_PLACEHOLDER".toCharArray()

    // 绑定器
    private val binder = LocalBinder()

    inner class LocalBinder: Binder() { val service get() = this@SoftkeyServerService }

    override fun onBind(intent: Intent?): IBinder {
        // The null check on the shared holder keeps repeated binds from registering a second
        // receiver.
        if (SoftkeyHolder.loginStatusReceiver == null) {
            SoftkeyHolder.loginStatusReceiver = LoginStatusReceiver()
            ReceiverCompat.registerReceiver(this, SoftkeyHolder.loginStatusReceiver, IntentFilter(packageName), ReceiverCompat.RECEIVER_NOT_EXPORTED)
        }
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        socketManager.servers.forEach{ server ->
            server.stop()
        }
        SoftkeyHolder.loginStatusReceiver?.let {
            try {
                unregisterReceiver(it)
                // The holder is cleared only after unregistering succeeds, so a failed unregister
                // leaves it set and the next onBind skips registration.
                SoftkeyHolder.loginStatusReceiver = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return super.onUnbind(intent)
    }

    /**
     * 广播接收器
     */
    inner class LoginStatusReceiver : BroadcastReceiver(), AnkoLogger {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || context == null) return
            try {
                val msg = intent.getStringExtra("KeyWebSocketBroadcast")
                // A missing extra, invalid JSON, or an absent code, msg or actionCode throws, and
                // the outer catch only logs it.
                val jsonObject = JSONObject(msg)
                val code = jsonObject.getString("code")
                val message = jsonObject.getString("msg")
                val actionCode = jsonObject.getString("actionCode")

                if (code != "200") {
                    if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag, "没登录状态websocket code=$code ,msg = $message")
                    return
                }

                // Nothing further is done while ClientFlags.isCert is set, even for a code 200
                // message.
                if (ClientFlags.isCert) return

                if (actionCode == "3") {
                    try {
                        val dataJsonObj = jsonObject.getJSONObject("data")
                        val canSignIn = dataJsonObj.getString("can_sign_in")
                        // canSignIn is stored for every value. Only 101 also stores the token and
                        // persists the cache, while 102 is just logged and other values are
                        // ignored.
                        AccountSession.canSignIn = canSignIn
                        if (canSignIn == "101") {
                            AccountSession.token = dataJsonObj.getString("token")
                            saveLoginCache(this@SoftkeyServerService)
                            if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag, "登录成功") }
                        else if (canSignIn == "102") {
                            if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag, "拒绝登录")
                        }
                    } catch (e: Exception) {
                        if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag, e.toString())
                    }
                }

            } catch (e: Exception) {
                if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag, e.toString())
            }
        }
    }

}
