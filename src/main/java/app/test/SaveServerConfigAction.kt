/*
 * Handles the two buttons of a server-settings dialog whose three text fields are read in order as
 * project name, host and port. Index 0 only closes the dialog. Index 1 validates the fields,
 * writes them into both the ServerUrls and AccountSession holders, applies and saves them, and
 * then shows an alert whose login button runs ReturnToLoginAction.
 */
package app.test

import android.util.Log
import android.widget.EditText
import app.account.AccountSession
import app.account.ConfigUtils
import app.account.ServerUrls
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import kotlinx.coroutines.Dispatchers
import org.jetbrains.anko.AnkoLogger
import app.sign.MyUIsKt
import app.sign.WriteLogTask

class SaveServerConfigAction(private val fragment: ScanFragment) : Lambda<Unit>(3), Function3<List<EditText>, QMUIDialog, Int, Unit> {
    override fun invoke(editTexts: List<EditText>, qmuiDialog: QMUIDialog, index: Int) {
        // Any index other than 0 or 1 does nothing and leaves the dialog open.
        when (index) {
            0 -> {
                qmuiDialog.dismiss()
            }

            1 -> {
                val projectNo = editTexts[0].text.toString()
                val ipNo = editTexts[1].text.toString()
                val portNo = editTexts[2].text.toString()
                // The checks stop at the first empty field and keep the dialog open for
                // correction; for example, an empty host with a blank port shows only the host
                // message.
                if (projectNo.isEmpty()) {
                    MyUIsKt.showFragmentToastWithDefaults(fragment, "项目名称不能为空")
                } else if (ipNo.isEmpty()) {
                    MyUIsKt.showFragmentToastWithDefaults(fragment, "ip不能为空")
                } else if (portNo.isEmpty()) {
                    MyUIsKt.showFragmentToastWithDefaults(fragment, "port不能为空")
                } else {
                    qmuiDialog.dismiss()
                    if (Log.isLoggable(AnkoLogger(ServerUrls::class.java).loggerTag, Log.INFO)) {
                        Log.i(AnkoLogger(ServerUrls::class.java).loggerTag, "ip设置的值" + ipNo)
                    }
                    GlobalScope.launch(Dispatchers.IO) {
                        WriteLogTask("ip设置的值" + ipNo)
                    }
                    // The single port value is copied into every port field, so the API,
                    // certificate, web and reserve ports all end up equal.
                    ServerUrls.host = ipNo
                    AccountSession.host = ipNo
                    ServerUrls.apiPort = portNo
                    AccountSession.apiPort = portNo
                    ServerUrls.certPort = portNo
                    AccountSession.certPort = portNo
                    ServerUrls.webPort = portNo
                    AccountSession.webPort = portNo
                    ServerUrls.reservePort = portNo
                    AccountSession.soPort = portNo
                    AccountSession.companyName = projectNo
                    ConfigUtils.applyServerConfig()
                    ConfigUtils.persistServerConfig(fragment.requireContext())
                    // The right button is labelled for login and its action dismisses this alert
                    // before opening the login screen.
                    MyUIsKt.showFragmentAlert(
                        fragment,
                        msg = "项目地址切换成功，请重新登录帐号",
                        btnLeft = "",
                        btnRight = "登录",
                        btnAction = ReturnToLoginAction(fragment),
                    )
                }
            }
        }
    }
}
