/*
 * Downloads an APK into the app's external Download folder, shows its progress, and starts the
 * system package installer once the file is complete. download prepares the target file and
 * progress bar, then a main-thread coroutine launches downloadTask on the IO dispatcher and reads
 * its messages from an unlimited channel. Each message pairs an optional error (code, text) with a
 * (percent, finished) pair. The main loop updates the bar, and on finished or on an error it hides
 * the bar and dialog. downloadTask closes the channel in its finally block, which ends the
 * receiving loop, and it reads downloadFile, so download must set that first.
 */
package app.sign

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import androidx.core.content.FileProvider
import com.briralia.sclandroidclient.R
import com.qmuiteam.qmui.widget.QMUIProgressBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.util.Locale

class ApkDownloader(
    private val context: Context,
    private val fileName: String,
    versionName: String,
    private val progressBar: QMUIProgressBar,
) : AnkoLogger {

    /**
     * Both are set by download before the IO task starts; downloadTask relies on downloadFile
     * being non-null.
     */
    private var downloadPath = ""
    private var downloadFile: File? = null

    fun download(url: String) {
        // The path depends only on fileName, so a file left from an earlier call with the same
        // name is deleted first.
        val path = File(context.getExternalFilesDir("Download"), fileName)
        if (path.exists()) {
            path.delete()
        }
        downloadFile = path
        downloadPath = path.absolutePath
        progressBar.setMaxValue(100)
        progressBar.visibility = View.VISIBLE
        GlobalScope.launch(Dispatchers.Main) {
            // first is null for a progress message and holds (code, text) on failure; second is
            // (percent, finished).
            val channel = Channel<Pair<Pair<Int, String>?, Pair<Int, Boolean>?>>(Channel.UNLIMITED)
            val dialog = createLoadingDialog(context, "下载中...")
            dialog.show()
            launch(Dispatchers.IO) {
                downloadTask(url, channel)
            }
            // Suspends for each message and ends once downloadTask closes the channel.
            for (result in channel) {
                val error = result.first
                val progress = result.second
                if (error == null) {
                    // second is never null, because reportProgress always wraps the percent and
                    // flag in a pair.
                    progressBar.progress = progress!!.first
                    if (progress.second) {
                        progressBar.visibility = View.GONE
                        dialog.dismiss()
                        try {
                            // Grants read access to every user; a SecurityException is only
                            // printed and installation still goes ahead.
                            File(downloadPath).setReadable(true, false)
                        } catch (e: SecurityException) {
                            e.printStackTrace()
                        }
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            val uri = FileProvider.getUriForFile(context,
                                context.getString(R.string.authorities_fileprovide), downloadFile!!)
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.setDataAndType(uri, "application/vnd.android.package-archive")
                        } else {
                            intent.setDataAndType(Uri.fromFile(downloadFile),
                                "application/vnd.android.package-archive")
                        }
                        context.startActivity(intent)
                    }
                } else {
                    progressBar.visibility = View.GONE
                    dialog.dismiss()
                    // The whole result pair, error and progress, goes into the message text.
                    showAlert(context, "提示", "下载错误,$result", "", "知道了") { qmuiDialog, _ ->
                        qmuiDialog.dismiss()
                    }
                }
            }
        }

    }

    private fun CoroutineScope.downloadTask(
        url: String,
        channel: Channel<Pair<Pair<Int, String>?, Pair<Int, Boolean>?>>,
    ) {
        // Certificate text handed to SslHost as its only entry.
        val cert =
            "MIIBwTCCAWegAwIBAgIRALJ8iIFY1LM0iyEtp0bhOp4wCgYIKoZIzj0EAwIwRTET\n" +
                    "MBEGA1UEChMKU0NMLlNlcnZlcjERMA8GA1UECxMIU0pELkNlcnQxGzAZBgNVBAMM\n" +
                    "ElJPT1RfQ0VSVF8yMDE5MDQxNTAeFw0xOTA0MTUwNjA0MDBaFw0yOTA0MTIwNjA0\n" +
                    "MDBaMEUxEzARBgNVBAoTClNDTC5TZXJ2ZXIxETAPBgNVBAsTCFNKRC5DZXJ0MRsw\n" +
                    "GQYDVQQDDBJST09UX0NFUlRfMjAxOTA0MTUwWTATBgcqhkjOPQIBBggqhkjOPQMB\n" +
                    "BwNCAARGp0imyLToIf+L3ALQHk/GqJdy9kpg+u03USHYC06vtkBF/liF7q370eGF\n" +
                    "7ckN1WiexrkoKxR/DryBth6RtOQNozgwNjAOBgNVHQ8BAf8EBAMCBaAwEwYDVR0l\n" +
                    "BAwwCgYIKwYBBQUHAwEwDwYDVR0RBAgwBocEfwAAATAKBggqhkjOPQQDAgNIADBF\n" +
                    "AiEA4AyHQT+5JmgG1b36+b2k6vHkExzLqEqzF11zx6vFc4wCIFly/sf9CZ3/6Xpw\n" +
                    "Z/dtlC3appZYyOB5h8ojAxiAwxKg"

        val sslHost = SslHost(url, arrayOf(cert), false, null)
        val file = downloadFile!!
        var `in`: InputStream? = null
        var os: OutputStream? = null
        var out: FileOutputStream? = null
        var conn: HttpURLConnection? = null
        try {
            val method = "GET".uppercase(Locale.CHINA)
            conn = sslHost.openConnection(url, method)
            if (method != "GET") {
                os = sslHost.openRequestStream(conn)
            }
            val responseCode = conn.responseCode
            Log.i("server_status>>>", responseCode.toString())
            if (responseCode == 200) {
                `in` = sslHost.openResponseStream(conn)
                // contentLength is -1 when the server sends no length, which makes percent 0 for
                // every chunk.
                val totalSize = conn.contentLength
                out = FileOutputStream(file)
                val buffer = ByteArray(1024)
                var dataSize: Int
                var downloaded = 0
                while (`in`.read(buffer).also { dataSize = it } != -1) {
                    out.write(buffer, 0, dataSize)
                    downloaded += dataSize
                    // Example: totalSize 4096 and two 1024-byte reads give downloaded 2048 and
                    // percent 50.0; the double math keeps downloaded * 100 from overflowing Int
                    // for large files.
                    val percent = if (totalSize > 0) downloaded * 100.0 / totalSize else 0.0
                    sslHost.info("$downloaded -- $totalSize -- $percent")
                    // finished is true only on the chunk where downloaded equals totalSize, and
                    // that is what makes the receiver start the installer.
                    reportProgress(channel, null, percent.toInt(), downloaded == totalSize)
                }
                // Without a content length (-1) the end of the stream is the end of the download.
                if (totalSize < 0) reportProgress(channel, null, 100, true)
            } else {
                // Any status other than 200 is sent as an error built from the response, with
                // progress 0.
                reportProgress(channel, sslHost.readResponse(conn), 0, false)
            }

        } catch (e: Exception) {
            // Any exception is logged and reported to the receiver with code 700 and the exception
            // message.
            sslHost.info(e.toString())
            TextLogUtil.info("$e")
            //下载失败
            reportProgress(channel, Pair(700, e.message.toString()), 0, false)
        } finally {
            sslHost.closeReaderAndWriter(null, os);
            sslHost.closeFileStream(out);
            conn?.disconnect()
            // The receiver ends its loop once it has taken every message.
            channel.close()
        }
    }

    /**
     * When error is non-null the receiver ignores progress and finished.
     */
    private fun CoroutineScope.reportProgress(
        channel: Channel<Pair<Pair<Int, String>?, Pair<Int, Boolean>?>>,
        error: Pair<Int, String>?,
        progress: Int,
        finished: Boolean,
    ) {
        // Queued on the unlimited channel, in order, so the download loop is not held up by the
        // receiver
        channel.trySend(Pair(error, Pair(progress, finished)))
    }

}
