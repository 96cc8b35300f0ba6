/*
 * Dialog button handler that either closes the dialog or opens the system details screen for the
 * app's package. The package name comes from packageContext, while activityContext starts the
 * settings activity.
 */
package app.sign

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

internal class OpenAppSettingsAction(
    // 取得包名使用
    val packageContext: Context,
    // 打开配置页面使用
    val activityContext: Context,
) :
    Function2<QMUIDialog, Int, Unit> {

    override fun invoke(
        dialog: QMUIDialog,
        which: Int
    ) {
        when (which) {
            0 -> {
                // 取消按钮
                dialog.dismiss()
            }
            1 -> {
                // 确定按钮
                // 打开系统APP设置
                val uri = Uri.parse("package:${packageContext.packageName}")
                val settingsIntent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    uri
                )
                activityContext.startActivity(settingsIntent)
                dialog.dismiss()
            }
        }
    }

}
