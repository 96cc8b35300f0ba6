/*
 * Runs ScanFragment in a bare activity. Its server dialog takes a project name, IP and port, and
 * on confirm must rewrite ServerUrls and the login cache. If a field is empty it must report the
 * error and stay open. Its scan button must start ScanKitActivity and show the decoded text. Setup
 * clears the login and blanks every AccountSession address field before
 * ConfigUtils.applyServerConfig, so each test starts with no server set. The lookup helpers search
 * the activity window and every showing dialog.
 */
package app.test

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.account.AccountSession
import app.account.ConfigUtils
import app.account.ServerUrls
import app.account.clearLoginInfo
import app.account.loadLoginCache
import app.account2.LoginFragment
import app.ui.BaseActivity
import com.huawei.hms.hmsscankit.ScanKitActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import platform.PlatformServer
import testsupport.await

/** The test page is how a person points the app at a server: here, the platform stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
// real pixels, for the scanner's picture
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TestPageTest {
    class Host : BaseActivity() {
        override fun fragmentContainerId() = 101
    }

    /**
     * Started per test instance and stopped after each test.
     */
    private val server = PlatformServer().start()
    private lateinit var host: Host

    @Before
    fun openTheTestPage() {
        clearLoginInfo()
        AccountSession.host = ""
        AccountSession.apiPort = ""
        AccountSession.certPort = ""
        AccountSession.webPort = ""
        ConfigUtils.applyServerConfig()
        host = Robolectric.buildActivity(Host::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(101, ScanFragment()).addToBackStack(null).commit()
        idle()
    }

    @After
    fun stop() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first list of root and every view below it.
     */
    private fun all(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

    private inline fun <reified T : View> views(root: View): List<T> = all(root).filterIsInstance<T>()

    /**
     * The activity window comes first, then dialogs still showing in the order they were shown.
     */
    private fun windows() = listOf(host.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    /**
     * isShown leaves out views that sit hidden under a gone or invisible parent.
     */
    private fun shown(text: String) = windows().flatMap { views<TextView>(it) }.any { it.isShown && it.text.toString() == text }

    private fun tap(text: String) {
        // last prefers the most recent window when the same text appears twice, such as a dialog
        // button above the page.
        var v: View = windows().flatMap { views<TextView>(it) }.last { it.isShown && it.text.toString() == text }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    /**
     * Fields are filled by position: project name, IP, then port.
     */
    private fun fillServerDialog(project: String, ip: String, port: String): android.app.Dialog {
        tap("项目地址切换")
        // The latest dialog is the one the tap just opened.
        val dialog = ShadowDialog.getLatestDialog()
        val fields = views<EditText>(dialog.window!!.decorView)
        fields[0].setText(project)
        fields[1].setText(ip)
        fields[2].setText(port)
        tap("确定")
        // The dialog is returned so a test can check whether it stayed open.
        return dialog
    }

    @Test
    fun theSavedServerSettingPointsTheLoginAtTheStandIn() {
        val port = server.apiPort.toString()
        fillServerDialog("测试项目", "127.0.0.1", port)
        assertTrue(shown("项目地址切换成功，请重新登录帐号"))
        tap("登录")
        val login = host.supportFragmentManager.findFragmentById(101) as LoginFragment
        // The single port entered fills the api, cert, web and reserve ports alike.
        assertEquals(listOf("127.0.0.1", port, port, port, port),
            listOf(ServerUrls.host, ServerUrls.apiPort, ServerUrls.certPort, ServerUrls.webPort, ServerUrls.reservePort))

        // kept in the login cache
        AccountSession.host = ""
        AccountSession.apiPort = ""
        AccountSession.companyName = ""
        // Session fields are blanked and reloaded from the cache, proving host, port and project
        // name were stored.
        loadLoginCache(RuntimeEnvironment.getApplication())
        assertEquals(listOf("127.0.0.1", port, "测试项目"), listOf(AccountSession.host, AccountSession.apiPort, AccountSession.companyName))

        // the login page's account sources now come from the stand-in
        login.selectAccountSource.selectTv.performClick()
        // The source list arrives over the network from the new address, so await polls until it
        // shows.
        assertTrue(await { if (shown("示例企业")) true else null })
    }

    @Test
    fun anEmptyFieldIsReportedAndNothingIsSaved() {
        // The IP is left empty, which must stop the save.
        val dialog = fillServerDialog("测试项目", "", "9000")
        assertTrue(await { if (shown("ip不能为空")) true else null })
        // The dialog stays open, and host and port keep the blank values from setup.
        assertTrue(dialog.isShowing)
        assertEquals("", ServerUrls.host)
        assertEquals("", ServerUrls.apiPort)
    }

    @Test
    fun aScannedCodeIsShownAsRead() {
        val app = RuntimeEnvironment.getApplication()
        // The camera is granted up front, so the scan button can start the scanner without a
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val code = QRCodeWriter().encode("QR-TEXT-1", BarcodeFormat.QR_CODE, 200, 200)
        // Pixel it maps to x = it % 200 and y = it / 200, so 401 is (1, 2). Set modules are black
        // and the rest white.
        val picture = Bitmap.createBitmap(IntArray(200 * 200) { if (code[it % 200, it / 200]) Color.BLACK else Color.WHITE }, 200, 200, Bitmap.Config.ARGB_8888)
        // The picture is written as scan/qrcode.png under the app's external files directory
        // before the scan starts.
        File(app.getExternalFilesDir(null), "scan").apply { mkdirs() }.resolve("qrcode.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        tap("扫码")
        val scan = shadowOf(host).nextStartedActivityForResult
        // the scanner the app starts is the one its manifest declares
        assertEquals(ScanKitActivity::class.java.name, app.packageManager.resolveActivity(scan.intent, 0)!!.activityInfo.name)
        // Running the scanner activity must end with RESULT_OK and a result intent.
        val scanner = Robolectric.buildActivity(ScanKitActivity::class.java, scan.intent).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        // The scanner's result intent is passed back to the host as the answer to the scan
        // request.
        shadowOf(host).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).resultIntent)
        idle()
        assertTrue(shown("QR-TEXT-1"))
    }
}
