/*
 * Extends the scan kit activity so that, on creation, it checks camera and image-read permission.
 * If either is missing, it shows a notice dialog at the top of the screen and requests both under
 * code 111. When the result for that code arrives, the notice is dismissed.
 */
package com.briralia.sclandroidclient.pages

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import com.huawei.hms.hmsscankit.ScanKitActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class ScanActivity: ScanKitActivity() {

    /**
     * Assigned only when a permission is missing; onRequestPermissionsResult dismisses it only for
     * code 111, which is requested only on that same path.
     */
    lateinit var dialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Android 13+ replaced external storage reads with the media images permission
        val noPermission: Boolean =
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
            (if (Build.VERSION.SDK_INT <= 32)
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            else ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)) !=
                    PackageManager.PERMISSION_GRANTED

        if (noPermission) {

            val builder = AlertDialog.Builder(this)
            builder.setTitle("权限申请提示").setMessage("当您在使用APP时，会在扫码时访问相机（摄像头）和图片文件读取权限，不授权上述权限，不影响APP其它功能使用。")

            this.dialog = builder.create()
            val dialogWindow = this.dialog.window
            if (dialogWindow != null) {
                dialogWindow.setGravity(Gravity.TOP)
            }
            dialog.show()

            // Same SDK split as the check: SDK 32 requests storage read, SDK 33 requests media
            // images, always alongside camera.
            if (Build.VERSION.SDK_INT <= 32) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), 111)
            } else {
                requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES), 111)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 111) dialog.dismiss()
    }
}
