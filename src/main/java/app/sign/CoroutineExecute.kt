package app.sign

import kotlinx.coroutines.CoroutineScope

/** A request run as a coroutine step: the caller invokes it with its scope. */
interface CoroutineExecute {
    suspend operator fun invoke(scope: CoroutineScope)
}
