/*
 * Shows a confirmation dialog when the web view starts a download, unless the URL, user agent,
 * content disposition or MIME type is null, or the URL begins with either of two excluded site
 * prefixes.
 */
package app.ui

import android.webkit.DownloadListener
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

class WebDownloadListener(val fragment: WebExplorerFragment) :
    DownloadListener {
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        if (url != null
            && userAgent != null
            && contentDisposition != null
            && mimetype != null
        ) {
            if (!url.startsWith("http://qmuiteam.com")
                && !url.startsWith("https://qmuiteam.com")
            ) {
                val builder = QMUIDialog.MessageDialogBuilder(fragment.context)
                // The message asks the user to confirm downloading this file, and the two actions
                // are labeled confirm and cancel.
                builder.setMessage("确认下载此文件？")
                builder.addAction("确定") { dialog, _ ->
                    dialog.dismiss()
                }
                builder.addAction("取消") { dialog, _ ->
                    dialog.dismiss()
                }
                builder.create().show()
            }
        }
    }
}
