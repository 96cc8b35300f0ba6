/*
 * Process-wide holder for the shared countdown channel and its running job.
 */
package app.ui2

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

object CountdownState {
    val countdownChannel = Channel<Int>()
    var countdownJob: Job? = null
}
