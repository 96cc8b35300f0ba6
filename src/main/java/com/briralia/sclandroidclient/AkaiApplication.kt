/*
 * Starts the app's shared setup and runs a local HTTP server for the softkey service. onCreate
 * loads the cached login and points the text log at a daily file. It then copies the session host
 * and ports into ServerUrls, reads the stored app type, starts the websocket connection and binds
 * SoftkeyServerService. When that service connects, serviceConnection builds a TLS context from a
 * bundled PKCS12 file, registers routes on the service's socketManager, and opens one TLS listener
 * and one plain listener. checkFirstSetUp must run before the websocket step, because it sets
 * ClientFlags.isAppSdk, which that step reads.
 */
package com.briralia.sclandroidclient

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.IBinder
import android.util.Log
import app.account.AccountSession
import app.account.ClientFlags
import app.account.ServerUrls
import app.account.loadLoginCache
import app.api.ApiHandler
import app.api.ContentTypeHandler
import app.api.FileServeHandler
import app.sign.TextLogUtil
import app.websocket.connectOnStart
import app.websocket.WebsocketClient
import com.koushikdutta.async.AsyncServer
import com.briralia.sclandroidclient.softkeyServer.SoftkeyServerService
import com.briralia.sclandroidclient.softkeyServer.LoggingTrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import softkey.PingHandler
import swipeback.SwipeBackActivityManager
import android.app.Application
import ui.LogUtils
import org.jetbrains.anko.AnkoLogger
import java.io.InputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

class AkaiApplication : Application(), AnkoLogger {
    //软印章创建
    var softkeyServer: SoftkeyServerService.LocalBinder? = null

    override val loggerTag: String
        get() = LogUtils.loggerTagOf(AkaiApplication::class.java)

    override fun onCreate() {
        super.onCreate()

        // Must come before the reads below, because the host and ports that are logged and copied
        // into ServerUrls come from AccountSession.
        loadLoginCache(this)
        if (Log.isLoggable(LogUtils.loggerTagOf(ServerUrls::class.java), Log.INFO)) {
            Log.i(LogUtils.loggerTagOf(ServerUrls::class.java), "ip设置的值" + AccountSession.host)

        }

        // Directory and file name are set together under the TextLogUtil lock before the IO
        // coroutine logs. The name follows yyyy_MM_dd plus ".logAKAI", so every launch on the same
        // day uses the same file name.
        synchronized(TextLogUtil) {
            TextLogUtil.logDir = getExternalFilesDir(null)
            TextLogUtil.logFileName = SimpleDateFormat("yyyy_MM_dd", Locale.CHINA).format(Date()) + ".logAKAI"
        }
        GlobalScope.launch(Dispatchers.IO) { TextLogUtil.info("ip设置的值" + AccountSession.host) }

        ServerUrls.host = AccountSession.host
        ServerUrls.apiPort = AccountSession.apiPort
        ServerUrls.certPort = AccountSession.certPort
        ServerUrls.webPort = AccountSession.webPort
        // reservePort is given the certificate port value, not a separate one.
        ServerUrls.reservePort = AccountSession.certPort
        // The returned flag is ignored here; the call is kept for its side effect on
        // ClientFlags.isAppSdk.
        checkFirstSetUp(this)
        // activity侧滑构建
        if (SwipeBackActivityManager.instance == null) {
            val activityManager = SwipeBackActivityManager()
            SwipeBackActivityManager.instance = activityManager
            registerActivityLifecycleCallbacks(activityManager)
        }
        WebsocketClient.context = this
        // In SDK mode the websocket connection is not opened at start.
        if (!ClientFlags.isAppSdk) GlobalScope.launch(Dispatchers.IO) { connectOnStart(WebsocketClient) }
        //软印章创建
        bindService(Intent(this, SoftkeyServerService::class.java), serviceConnection, BIND_AUTO_CREATE)
    }

    val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder?) {
            // The safe cast yields null for any other binder type, and then run is skipped, so no
            // server is started.
            softkeyServer = service as? SoftkeyServerService.LocalBinder
            softkeyServer?.service?.run {
                Log.i(packageName, "softkey服务准备启动")
                var inputStream: InputStream? = null
                try {
                    val keyStore =
                        KeyStore.getInstance("PKCS12")
                    inputStream = assets.open("akai_softkey_server.p12")
                    // The same pin unlocks both the store and, in the next step, its private key.
                    keyStore.load(inputStream, pin)
                    val keyManagerFactory = KeyManagerFactory.getInstance(
                        KeyManagerFactory.getDefaultAlgorithm()
                    )
                    keyManagerFactory.init(keyStore, pin)
                    // The only trust manager is LoggingTrustManager, so acceptance of peer
                    // certificates rests on that class.
                    val trustManagers = arrayOf<TrustManager>(LoggingTrustManager())
                    val sslContext =
                        SSLContext.getInstance("SSL")
                    sslContext.init(
                        keyManagerFactory.keyManagers,
                        trustManagers,
                        SecureRandom()
                    )
                    // Each signing or crypto path gets an ApiHandler that differs from the others
                    // only in its integer argument.
                    socketManager.post("$softkeyPath/demo", ContentTypeHandler())
                    socketManager.get("$softkeyPath/ping", PingHandler(this))
                    socketManager.post("$softkeyPath/signature",
                        ApiHandler(this, 15))
                    socketManager.post("$softkeyPath/downSyncCert", ApiHandler(this, 4))
                    socketManager.post("$softkeyPath/selectCert", ApiHandler(this, 11))
                    socketManager.post("$softkeyPath/verifySign", ApiHandler(this, 16))
                    socketManager.post("$softkeyPath/login", ApiHandler(this, 0))
                    socketManager.post("$softkeyPath/logout", ApiHandler(this, 1))
                    socketManager.post("$softkeyPath/getCertList", ApiHandler(this, 12))
                    socketManager.post("$softkeyPath/setDefaultCert", ApiHandler(this, 14))
                    socketManager.post("$softkeyPath/noHashSign", ApiHandler(this, 6))
                    socketManager.post("$softkeyPath/certAuthroToPerson", ApiHandler(this, 3))
                    socketManager.post("$softkeyPath/verifyPin", ApiHandler(this, 17))
                    socketManager.post("$softkeyPath/sm2Enc", ApiHandler(this, 8))
                    socketManager.post("$softkeyPath/sm2Den", ApiHandler(this, 7))
                    socketManager.post("$softkeyPath/sm4Enc", ApiHandler(this, 10))
                    socketManager.post("$softkeyPath/sm4Den", ApiHandler(this, 9))
                    socketManager.post("$softkeyPath/modifyPin", ApiHandler(this, 5))
                    socketManager.post("$softkeyPath/setCommonPin", ApiHandler(this, 13))
                    socketManager.post("$softkeyPath/certApply", ApiHandler(this, 2))

                    // The ".*" pattern matches any path under the prefix. The same prefix is
                    // passed to FileServeHandler together with a distinct integer for each tree.
                    socketManager
                        .get("/akaiLog/.*",
                            FileServeHandler(this,
                                "/akaiLog/", 1))
                    socketManager
                        .get("/akaiEncData/.*",
                            FileServeHandler(this,
                                "/akaiEncData/", 0))
                    socketManager
                        .get("/akaiSdCardData/.*",
                            FileServeHandler(this,
                                "/akaiSdCardData/", 2))

                    // Both listeners open in one task on the server's own thread: AsyncServer can lose a task
                    // posted from here just after the previous one ran, and this thread would wait for it for good.
                    AsyncServer.getDefault().run(Runnable {
                        // Port 18088 serves TLS with the context built above; 18188 serves the
                        // same routes without TLS.
                        socketManager.listenSecure(18088, sslContext)
                        socketManager.listen(18188)
                    })
                    Log.i(packageName, "softkey服务启动")
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // The stream is null here when assets.open itself failed.
                    inputStream?.close()
                }
            }
        }

        // Nothing is reset on disconnect, so softkeyServer still holds the old binder.
        override fun onServiceDisconnected(name: ComponentName) {}
    }

    companion object {
        const val stateCode = 0


        /**
         * Returns true when no type was recorded and false otherwise; it reads the preference but
         * never writes it. For example, a stored "AppTypePad" sets isAppSdk true and returns
         * false, and "AppTypePhone" sets it false and returns false. An empty or other value
         * leaves the flag unchanged and returns true.
         */
        fun checkFirstSetUp(context: Context):Boolean {
            val isFirst:Boolean
            val spName = "firstSetUpSpName"

            val setUpType1 = "AppTypePad"
            val setUpType2 = "AppTypePhone"

            val spNameTag = "AppType"

            //读取本地缓存,判断app种类是pad还是phone,如果相等,代表之前已经记录过了
            val sp: SharedPreferences = context.getSharedPreferences(spName, 0)
            // A missing key gives the empty default, which matches neither type.
            val appType:String? = sp.getString(spNameTag, "")
            if (appType.equals(setUpType1) || appType.equals(setUpType2)) {
                ClientFlags.isAppSdk = appType.equals(setUpType1)
                isFirst = false
            } else {
                isFirst = true
            }
            return isFirst
        }
    }

}
