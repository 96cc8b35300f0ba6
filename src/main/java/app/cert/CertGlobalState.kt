package app.cert

import kotlinx.coroutines.Job

/**
 * Shared process-wide. pendingJob is the running requestListCoroutine, kept so it can be
 * cancelled.
 */
object CertGlobalState {
    var webSocketReceiver: FgHome.WebSocketReceiver? = null

    /**
     * 轮询签名请求列表的协程
     */
    var pendingJob: Job? = null
}
