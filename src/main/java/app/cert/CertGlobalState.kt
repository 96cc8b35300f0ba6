package app.cert

import kotlinx.coroutines.Job

/**
 * Shared process-wide. requestListCoroutine keeps polling while currentRequestCertListJob is
 * active.
 */
object CertGlobalState {
    var currentSignInSessionConfig: HomeFragment.WebSocketReceiver? = null

    /**
     * 轮询签名请求列表的协程
     */
    var currentRequestCertListJob: Job? = null
}
