package testsupport

import android.os.Looper
import app.account.AccountSession
import app.account.ConfigUtils
import org.robolectric.Shadows.shadowOf
import platform.PlatformServer

/** Points the app's server setting at the platform stand-in [server] (loopback and its ports), as the test page does. */
fun pointAt(server: PlatformServer) {
    AccountSession.host = "127.0.0.1"
    AccountSession.apiPort = server.apiPort.toString()
    AccountSession.certPort = server.certPort.toString()
    AccountSession.webPort = server.webPort.toString()
    ConfigUtils.applyServerConfig()
}

/** Runs the main looper until [result] answers, for at most [millis] ms. */
fun <T> await(millis: Long = 10_000, result: () -> T?): T {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        result()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("no answer")
}
