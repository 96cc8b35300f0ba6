/*
 * Checks ScanKitLauncher's camera permission flow and ApkDownloader on a fragment hosted in a bare
 * BaseActivity. The launcher is set as the page's permissionHelper, and permission results are
 * then delivered to the page. A grant must start ScanKitActivity, and a denial must show a dialog
 * leading to the app's settings page. Downloads come from a client published on PlatformServer,
 * and from a plain JDK HttpServer that sends no length. Each must end with an install intent, the
 * bytes on disk and, for the first download, a hidden progress bar.
 */
package app.sign

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.account.ServerUrls
import app.ui.BaseActivity
import app.ui.BaseFragment
import app.ui.PageType
import com.huawei.hms.hmsscankit.ScanKitActivity
import com.qmuiteam.qmui.widget.QMUIProgressBar
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import platform.PlatformServer
import testsupport.pointAt
import testsupport.await

/** The scanner's permission request and the client update download, on a page of the app's own base. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
// the platform stand-in's TLS (SunJSSE) cannot start under Robolectric's Conscrypt provider
@ConscryptMode(ConscryptMode.Mode.OFF)
class ScanAndUpdateTest {
    /**
     * Bare activity with fragment container 101 for the test page.
     */
    class Host : BaseActivity() {
        override fun fragmentContainerId() = 101
    }

    class Page : BaseFragment() {
        override fun getTopBarOptions() = PageType.FG_MINE_USERINFO
        override fun createView(): View = FrameLayout(requireContext()).also { rootView = it }
    }

    /**
     * Started per test instance and stopped after each test.
     */
    private val server = PlatformServer().start()
    private lateinit var host: Host
    private val page = Page()

    @Before
    fun openPage() {
        pointAt(server)
        host = Robolectric.buildActivity(Host::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(101, page).addToBackStack(null).commit()
        idle()
    }

    @After
    fun stop() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Collects TextViews depth-first. A TextView counts as a leaf, so nothing inside one is
     * searched.
     */
    private fun textViews(root: View): List<TextView> = when (root) {
        is TextView -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { textViews(root.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Only dialogs still showing, so buttons of dismissed dialogs are never found.
     */
    private fun dialogTexts() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { textViews(it.window!!.decorView) }

    private fun tap(text: String) {
        // There is no wait here: first throws unless the dialog already shows the text.
        var v: View = dialogTexts().first { it.text.toString() == text }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    /**
     * Request code 110, the same code the tests pass to request and to onRequestPermissionsResult.
     */
    private fun scanner(): ScanKitLauncher = ScanKitLauncher(page, 110).also { page.permissionHelper = it }

    @Test
    fun theScannerOpensOnceTheCameraIsGranted() {
        val launcher = scanner()
        launcher.request(arrayOf(Manifest.permission.CAMERA), 110)
        // The request must ask for the camera alone, through the system permission activity.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(host).lastRequestedPermission.requestedPermissions)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(host).nextStartedActivityForResult.intent.action)

        // The shadow application grants the camera too, so the permission state agrees with the
        // result delivered next.
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        page.onRequestPermissionsResult(110, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // After a grant, the next activity started for a result must be the scanner itself.
        val started = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(ScanKitActivity::class.java.name, host.packageManager.resolveActivity(started, 0)!!.activityInfo.name)
        assertEquals(1, started.getIntExtra("ScanViewValue", 0))
    }

    @Test
    fun aRefusedCameraOffersTheAppSettings() {
        scanner().request(arrayOf(Manifest.permission.CAMERA), 110)
        // Consumes the permission activity, so the null checks below only see newer starts.
        shadowOf(host).nextStartedActivityForResult
        // an interrupted request answers with empty arrays
        page.onRequestPermissionsResult(110, emptyArray(), IntArray(0))
        // An empty result starts nothing.
        assertNull(shadowOf(host).nextStartedActivityForResult)
        page.onRequestPermissionsResult(110, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // A denial shows the explanation dialog and does not start the scanner.
        assertTrue(dialogTexts().any { it.text.toString() == "该功能需要您授予使用摄像头等权限" })
        assertNull(shadowOf(host).nextStartedActivityForResult)

        // The grant button opens this app's details page in system settings.
        tap("授权")
        val settings = shadowOf(host).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${host.packageName}", settings.dataString)
    }

    @Test
    fun aPublishedClientIsDownloadedAndHandedToTheInstaller() {
        // Byte i is i truncated to a byte, so index 300 holds 44, and the 5000 bytes span every
        // byte value several times.
        val apk = ByteArray(5000) { it.toByte() }
        server.publishClient(2, "2.0", "修复问题", "client-2.0.apk", false, apk)
        val bar = QMUIProgressBar(host)
        ApkDownloader(host, "client-2.0.apk", "2.0", bar).download("${ServerUrls.baseUrl}/web/clientDownload/client-2.0.apk")

        // await polls until the downloader starts the installer.
        val install = await { shadowOf(host).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The package is handed over as a content URI rather than a file path.
        assertEquals("content", install.data!!.scheme)
        // The file lands under the app's external Download directory with the name given to
        // ApkDownloader.
        assertArrayEquals(apk, File(host.getExternalFilesDir("Download"), "client-2.0.apk").readBytes())
        // The progress bar is hidden once the download is finished.
        assertEquals(View.GONE, bar.visibility)

        // a server that sends no length (chunked): the end of the body ends the download
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        // A response length of 0 makes HttpServer send the body chunked, so the client sees no
        // Content-Length.
        web.createContext("/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write(apk) } }
        ApkDownloader(host, "client-3.0.apk", "3.0", bar).download("http://127.0.0.1:${web.address.port}/client-3.0.apk")
        // finally stops the server even if the wait times out.
        try {
            assertEquals(Intent.ACTION_VIEW, await { shadowOf(host).nextStartedActivity }.action)
        } finally {
            web.stop(0)
        }
        assertArrayEquals(apk, File(host.getExternalFilesDir("Download"), "client-3.0.apk").readBytes())
    }

    @Test
    fun aMissingClientShowsTheDownloadError() {
        // A file name the server has not published.
        ApkDownloader(host, "none.apk", "2.0", QMUIProgressBar(host)).download("${ServerUrls.baseUrl}/web/clientDownload/none.apk")
        val error = await { dialogTexts().firstOrNull { it.text.startsWith("下载错误") } }
        // The error dialog must carry the server's reason.
        assertTrue(error.text.contains("没有该客户端"))
        // A failed download starts no installer.
        assertNull(shadowOf(host).nextStartedActivity)
    }
}
