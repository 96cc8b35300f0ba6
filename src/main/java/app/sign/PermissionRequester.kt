/*
 * Runs a runtime permission request for a host that is an Activity or a Fragment and reports
 * success through onPermissionGranted. request stores the permissions and requestCode, builds
 * contentText from labels of the known permissions, and checks them with requestPermissions, which
 * either finds all granted, so onPermissionGranted runs at once, or clears granted at the first
 * missing one and shows the rationale dialog or asks the system. A later onPermissionsResult with
 * the same requestCode rechecks without prompting and either reports success or shows an alert
 * offering "授权". The fields carry state between these calls, so request must run first.
 */
package app.sign

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.qmuiteam.qmui.util.QMUIDeviceHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import app.sign.CryptoUtils.trimTrailingSeparator

/**
 * page may be any object; with neither an Activity nor a Fragment no check runs, so request leaves
 * granted true and calls onPermissionGranted.
 */
internal abstract class PermissionRequester(private val page:Any) :
    PermissionCallback {
  /**
   * Set true at the start of request and of each result check; requestPermissions clears it at the
   * first missing permission, and both callers read it right after.
   */
  private var granted: Boolean = false
  /**
   * Only results carrying this code are acted on.
   */
  private var requestCode: Int = 0
    /**
     * Both lateinit fields are set by request; onPermissionsResult and showRationale read them, so
     * neither may run before it.
     */
    private lateinit var permissions: Array<String>
    private lateinit var contentText: String
    /**
     * Results carrying another requestCode are ignored. grantResults is not read; the permissions
     * that request asked for (not the delivered array, empty when the request was interrupted) are
     * rechecked with showRationale false, so no new dialog or request is raised.
     */
    override fun onPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // 判断请求代码是否与前面申请的时候是同一个
        if (requestCode == this.requestCode) {
            // Reset first so that only a denial found by the silent recheck sends control to the
            // alert branch.
            this.granted = true
            // 重新检查权限，不弹出解释窗口
            requestPermissions(this.permissions, requestCode, false)
            //判断是否有权限
            if (this.granted) { //权限授予成功
                onPermissionGranted()
            } else { //权限授予失败
                val msg = "-------------------------拒绝窗口"
                Log.e("申请权限", msg)
                // 回调拒绝窗口
                val ctx = when(page){
                    is Activity -> {
                        page
                    }
                    is Fragment -> {
                        page.requireActivity()
                    }
                    else -> {
                        null
                    }
                }
                // Hosts other than an Activity or a Fragment get no alert.
                if(ctx != null){
                    // callback1 is null; the "授权" button gets an OpenAppSettingsAction built from
                    // the host activity.
                    DialogHelper.showAlert(
                        ctx, "授权提示", contentText,
                        actionTxt1 = "已经授权", callback1 = null,
                        actionTxt2 = "授权",
                        callback2 = OpenAppSettingsAction(ctx, ctx)
                    )
                }
            }
        }
    }
    /**
     * Checks permissions in order and stops at the first missing one, setting granted false; later
     * entries are not looked at. A permission is missing when checkSelfPermission denies it or,
     * where QMUIDeviceHelper.isMIUI() is true, when isPermissionGranted returns false. With
     * showRationale true it then either shows the rationale dialog or requests the whole array
     * under requestCode; with false it only records the outcome.
     */
    private fun requestPermissions(permissions: Array<out String>, requestCode: Int, showRationale: Boolean) {
        if (page is Activity) {
            for (element in permissions) {
                // 当前的权限请求失败
                if (
                    (
                        QMUIDeviceHelper.isMIUI() && !isPermissionGranted(
                            page,
                            element
                        )
                        ) || ContextCompat.checkSelfPermission(
                        page,
                        element
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Activity.shouldShowRequestPermissionRationale exists from API 23, so older
                    // versions go straight to ActivityCompat.requestPermissions.
                    if(showRationale){
                        // 进行解释性对话框显示
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && page.shouldShowRequestPermissionRationale(element)) {
                            //弹出解释窗口
                            showRationale()
                        }else{
                            ActivityCompat.requestPermissions(page, permissions, requestCode)
                        }
                    }
                    this.granted = false
                    return
                }
            }
        } else if (page is Fragment) {
            for (element in permissions) {
                if (
                    (QMUIDeviceHelper.isMIUI() && !isPermissionGranted(
                        page, element
                    )) ||
                    ContextCompat.checkSelfPermission(
                        page.requireContext(), element
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // 进行解释性对话框显示
                    if(showRationale) {
                        // Unlike the Activity branch, no SDK check guards this call.
                        if (page.shouldShowRequestPermissionRationale(element)) {
                            //弹出解释窗口
                            showRationale()
                        }else{
                            page.requestPermissions(permissions, requestCode)
                        }
                    }
                    this.granted = false
                    return
                }
            }
        }
    }

    /**
     * Returns true below API 23 without checking. Otherwise it maps the permission to an app-op
     * name, unlisted permissions falling back to the write-external-storage op, and reports
     * granted unless checkOp gives MODE_IGNORED for this uid and package. A page that is neither
     * Activity nor Fragment, or a Fragment whose context is null, yields false.
     */
    fun isPermissionGranted(page: Any?, permission: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        val context = when(page){
            is Activity -> {
                page
            }
            is Fragment -> {
                page.context
            }
            else -> {
                return false
            }
        }
        if (context == null) {
            return false
        }
        val ops: String = when (permission){
                Manifest.permission.ACCESS_FINE_LOCATION -> {
                    AppOpsManager.OPSTR_FINE_LOCATION
                }
                Manifest.permission.READ_EXTERNAL_STORAGE -> {
                    AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE
                }
                Manifest.permission.ACCESS_COARSE_LOCATION -> {
                    AppOpsManager.OPSTR_COARSE_LOCATION
                }
                Manifest.permission.READ_PHONE_STATE -> {
                    AppOpsManager.OPSTR_READ_PHONE_STATE
                }
                Manifest.permission.READ_MEDIA_IMAGES -> {
                    "android:read_media_images"
                }
                Manifest.permission.CAMERA -> {
                    AppOpsManager.OPSTR_CAMERA
                }
                Manifest.permission.READ_MEDIA_VIDEO -> {
                    "android:read_media_video"
                }
                Manifest.permission.READ_MEDIA_AUDIO -> {
                    "android:read_media_audio"
                }
                else ->{
                    AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE
                }
            }
        return (context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).checkOp(
            ops, Process.myUid(), context.packageName
        ) != AppOpsManager.MODE_IGNORED
    }
    //申请权限
    open fun request(permissions:Array<String>, requestCode:Int) {
        // Set before checking so that, when nothing is missing, onPermissionGranted runs here at
        // once; otherwise the outcome comes later through onPermissionsResult.
        granted = true
        this.requestCode = requestCode
        this.permissions = permissions
        val request = StringBuilder()
        val prompt = StringBuilder("该功能需要您授予")
        for (i in 0 until permissions.size) {
            // Known permissions add a label ending in "/", others add nothing; fine and coarse
            // location share one label, so asking for both repeats it.
            when (permissions[i]){
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION -> {
                        request.append("获取定位/")
                    }
                    Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                        request.append("写入文件/")
                    }
                    Manifest.permission.READ_EXTERNAL_STORAGE -> {
                        request.append("读取文件/")
                    }
                    Manifest.permission.CAMERA -> {
                        request.append("使用摄像头/")
                    }
                    Manifest.permission.READ_PHONE_STATE -> {
                        request.append("读取手机状态/")
                    }
                    Manifest.permission.READ_MEDIA_IMAGES -> {
                        request.append("读取照片文件/")
                    }
                    Manifest.permission.READ_MEDIA_AUDIO -> {
                        request.append("读取音频文件/")
                    }
                    Manifest.permission.READ_MEDIA_VIDEO -> {
                        request.append("读取视频文件/")
                    }
                    else ->{
                        request.append("")
                    }
                }
        }
        // E.g. CAMERA and READ_PHONE_STATE give "该功能需要您授予使用摄像头/读取手机状态等权限" once the trailing "/" is
        // trimmed.
        contentText = prompt.append(
            request.trimTrailingSeparator("/")
        ).append(
            "等权限"
        ).toString()
        requestPermissions(permissions,requestCode, true)
        if (granted) {
            onPermissionGranted()
        }
    }
    /**
     * Shows contentText in a dialog whose last listener re-issues the stored permissions under
     * requestCode and then dismisses it; Activity hosts go through ActivityCompat, Fragment hosts
     * through Fragment.requestPermissions, and other hosts get no dialog.
     */
    open fun showRationale() {
        Log.e("申请权限", "-------------------------解释窗口")
        if(page is Activity){
            val ctx = page
            //验证申请失败，弹出解释窗口
            DialogHelper.showDialogWithDefaults(
                ctx,
                "提示",
                contentText,
                "",
                "授权",
                null,
                null,
                object: Function2<QMUIDialog, Int, Unit>{
                    override fun invoke(dialog: QMUIDialog, which: Int) {
                        ActivityCompat.requestPermissions(page, permissions, requestCode)
                        dialog.dismiss()
                    }
                }, //允许
            )
        }
        if(page is Fragment){
            val ctx = page.requireContext()
            //验证申请失败，弹出解释窗口
            DialogHelper.showDialogWithDefaults(
                ctx,
                "提示",
                contentText,
                "",
                "授权",
                null,
                null,
                object: Function2<QMUIDialog, Int, Unit>{
                    override fun invoke(dialog: QMUIDialog, which: Int) {
                        page.requestPermissions(permissions, requestCode)
                        dialog.dismiss()
                    }
                }, //允许
            )
        }
    }
}
