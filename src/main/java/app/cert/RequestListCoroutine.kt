package app.cert

import app.sign.QrCodeActionHandler
import app.sign.requireLogin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

suspend fun requestListCoroutine(page: FgHome, service: QrCodeActionHandler) {
    // Polls until this job (CertGlobalState.pendingJob) is cancelled or requireLogin fails. The first
    // check comes only after 180 s.
    while (coroutineContext.isActive) {
        if (page.requireLogin(false)) {
            delay(180_000) // 3分钟
            service.verifyWithScanner()
        } else {
            break
        }
    }
}
