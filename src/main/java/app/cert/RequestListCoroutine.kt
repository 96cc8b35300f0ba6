package app.cert

import app.sign.QrCodeActionHandler
import app.sign.requireLogin
import kotlinx.coroutines.delay

suspend fun requestListCoroutine(page: HomeFragment, service: QrCodeActionHandler) {
    // Polls until the shared job stops or requireLogin fails. The first check comes only after 180
    // s.
    while (CertGlobalState.currentRequestCertListJob?.isActive == true) {
        if (page.requireLogin(false)) {
            delay(180_000) // 3分钟
            service.verifyWithScanner()
        } else {
            break
        }
    }
}
