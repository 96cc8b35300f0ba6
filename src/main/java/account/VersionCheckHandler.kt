/*
 * Handles the response to a version check for AboutUsFragment: it closes the waiting dialog,
 * compares the server's version_code with the installed one, and either offers a download or
 * reports that the app is current. A non-200 status and any exception thrown inside the try both
 * end in the same "already latest" toast, and exceptions are first logged asynchronously through
 * WriteLogTask. Downloads go through ApkDownloader, using baseUrl plus client_name and showing
 * progress on the fragment's qmuiProgressBar.
 */
package account

import android.app.Dialog
import android.os.Build
import app.account.ServerUrls
import app.sign.ApkDownloader
import app.sign.WriteLogTask
import app.sign.showFragmentAlert
import app.sign.showFragmentToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import org.json.JSONObject
import kotlinx.coroutines.launch
import java.net.HttpURLConnection

/**
 * Used as a (Pair<Int, String>) -> Unit callback, where first is the HTTP status and second is the
 * response body parsed as JSON.
 */
internal class VersionCheckHandler(
    private val dialog: Dialog,
    private val owner: AboutUsFragment
) : Function1<Pair<Int, String>, Unit> {

    override fun invoke(resp: Pair<Int, String>) {
        // The dialog is dismissed only if it is still showing.
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        if (resp.first == HttpURLConnection.HTTP_OK) {
            try {
                val json = JSONObject(resp.second)
                // API 28 and later expose longVersionCode, while older releases only have the
                // deprecated int versionCode, widened to Long; for example, installed code 41 with
                // version_code 42 shows the alert, but 42 with 42 does not.
                val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    owner.requireContext().packageManager.getPackageInfo(
                        owner.requireContext().packageName, 0
                    ).longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    owner.requireContext().packageManager.getPackageInfo(
                        owner.requireContext().packageName, 0
                    ).versionCode.toLong()
                }

                // Each getX throws when its key is missing or has the wrong type, and the catch
                // turns that into the "already latest" toast.
                val newVersionCode = json.getLong("version_code")
                val lastVersionName = json.getString("version_name")
                // The call still requires change_list to be present, otherwise the catch path
                // runs.
                json.getString("change_list")
                val lastClientName = json.getString("client_name")
                // Any non-zero is_forcibly counts as a forced update.
                val isForcibly = json.getInt("is_forcibly") != 0

                if (newVersionCode > currentVersionCode) {
                    // For a forced update, the left label is empty and the download runs from
                    // onDismiss; for an optional update, it runs only when btnAction receives
                    // index 1.
                    showFragmentAlert(
                        owner,
                        "新版本",
                        "当前${owner.requireContext().packageManager.getPackageInfo(owner.requireContext().packageName, 0).versionName},有新版本${lastVersionName}",
                        btnLeft = if (isForcibly) "" else "取消",
                        btnRight = "下载新版本",
                        onDismiss = {
                            if (isForcibly) {
                                val downloadUrl = "${ServerUrls.baseUrl}/web/clientDownload/${lastClientName}"
                                ApkDownloader(
                                    owner.requireContext(),
                                    lastClientName,
                                    lastVersionName,
                                    owner.qmuiProgressBar
                                ).download(downloadUrl)
                            }
                        },
                        btnAction = { qmuiDialog, index ->
                            qmuiDialog.dismiss()
                            if (index == 1 && !isForcibly) {
                                val downloadUrl = "${ServerUrls.baseUrl}/web/clientDownload/${lastClientName}"
                                ApkDownloader(
                                    owner.requireContext(),
                                    lastClientName,
                                    lastVersionName,
                                    owner.qmuiProgressBar
                                ).download(downloadUrl)
                            }
                        }
                    )
                } else {
                    showFragmentToast(
                        owner,
                        "当前${owner.requireContext().packageManager.getPackageInfo(owner.requireContext().packageName, 0).versionName}已经是最新版本"
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The log write runs on Dispatchers.IO in GlobalScope, so it is not tied to the
                // fragment's lifecycle.
                GlobalScope.launch(
                    Dispatchers.IO,
                    block = WriteLogTask(e.message, null)
                )
                showFragmentToast(
                    owner,
                    "当前${owner.requireContext().packageManager.getPackageInfo(owner.requireContext().packageName, 0).versionName}已经是最新版本"
                )
            }
        } else {
            // A non-200 status gives the same toast as a successful check that finds no newer
            // version.
            showFragmentToast(
                owner,
                "当前${owner.requireContext().packageManager.getPackageInfo(owner.requireContext().packageName, 0).versionName}已经是最新版本"
            )
        }
    }
}
