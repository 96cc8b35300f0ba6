package app.test

import android.util.Log
import android.widget.EditText
import app.account.AccountSession
import app.account.ConfigUtils
import app.account.ServerUrls
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.qmuiteam.qmui.widget.dialog.QMUIDialog as AppDialog
import coroutines.m0_2
import org.jetbrains.anko.AnkoLogger
import app.sign.MyUIsKt
import app.sign.WriteLogTask

class SaveServerConfigAction(private val fragment: ScanFragment) : Lambda<Unit>(3), Function3<List<EditText>, AppDialog, Int, Unit> {
    override fun invoke(editText: List<EditText>, qmuiDialog: AppDialog, index: Int) {
        // Index 0 cancels and index 1 saves. Any other index does nothing.
        when (index) {
            0 -> {
                qmuiDialog.dismiss()
            }

            1 -> {
                // Expects at least three fields, in the order project, ip, port. Fewer throws
                // IndexOutOfBoundsException.
                val projectNo = editText[0].text.toString()
                val ipNo = editText[1].text.toString()
                val portNo = editText[2].text.toString()
                // Only the first empty field is reported, and the dialog stays open for
                // correction. Only emptiness is checked, so blanks or a non-numeric port pass.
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
                    GlobalScope.launch(m0_2.b) {
                        WriteLogTask("ip设置的值" + ipNo)
                    }
                    // Each value is set on ServerUrls and also saved through AccountSession. One
                    // port value fills all four ports.
                    ServerUrls.ip = ipNo
                    AccountSession.saveIp(ipNo)
                    ServerUrls.port = portNo
                    AccountSession.savePort(portNo)
                    ServerUrls.port2 = portNo
                    AccountSession.savePort2(portNo)
                    ServerUrls.port3 = portNo
                    AccountSession.savePort3(portNo)
                    ServerUrls.port4 = portNo
                    AccountSession.savePort4(portNo)
                    AccountSession.saveProjectName(projectNo)
                    // Runs only after every field above has been set and saved.
                    ConfigUtils.applyServerConfig()
                    ConfigUtils.persistServerConfig(fragment.requireContext())
                    // With empty cancel text, the only choice offered is going back to login.
                    MyUIsKt.showFragmentAlert(
                        fragment,
                        message = "项目地址切换成功，请重新登录帐号",
                        textCancel = "",
                        textOk = "登录",
                        actionOk = ReturnToLoginAction(fragment),
                    )
                }
            }
        }
    }
}
