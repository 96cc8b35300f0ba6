/*
 * Tries verifyWithScanner up to six times; each failure, the last included, waits 3 s.
 */
package app.cert

import app.sign.QrCodeActionHandler
import kotlinx.coroutines.delay

/**
 * 轮询验证扫码登录，最多验证6次，每次未成功后等待3秒
 */
suspend fun pollSignIn(service: QrCodeActionHandler) {
    for (i in 0..5) {
        if (service.verifyWithScanner()) {
            break
        }
        delay(3000)
    }
}
