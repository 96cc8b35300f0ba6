// Stand-in for HMS Scan Kit's scanner activity (com.huawei.hms:scan is not served by any registry here, and
// this host has no camera): it "scans" the picture in <external files dir>/scan/qrcode.png with zxing and
// returns the decoded text as Scan Kit does, RESULT_OK with the HmsScan under "SCAN_RESULT". With no
// picture, or none that decodes, it stays open until the user goes back (RESULT_CANCELED).
package com.huawei.hms.hmsscankit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.huawei.hms.ml.scan.HmsScan
import java.io.File

open class ScanKitActivity : AppCompatActivity() {
    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        // the bytes are read here and decoded from memory: BitmapFactory.decodeFile under Robolectric's native
        // graphics reaches into java.io, which JDK 17 opens only with --add-opens
        val bytes = File(getExternalFilesDir(null), "scan/qrcode.png").takeIf { it.isFile }?.readBytes() ?: return
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        // the code's finder patterns first, then the picture as nothing but the code
        val text = listOf(DecodeHintType.TRY_HARDER, DecodeHintType.PURE_BARCODE).firstNotNullOfOrNull { hint ->
            try { QRCodeReader().decode(image, mapOf(hint to true)).text } catch (e: Exception) { null }
        } ?: return
        setResult(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", HmsScan(text)))
        finish()
    }
}
