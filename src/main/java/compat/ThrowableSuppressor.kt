package compat

import util.SuppressorBase

/**
 * Attaches suppressed exceptions through the platform's [Throwable.addSuppressed].
 */
open class ThrowableSuppressor : SuppressorBase() {
    /**
     * Delegates straight to the platform call, which records exception on cause.
     */
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
