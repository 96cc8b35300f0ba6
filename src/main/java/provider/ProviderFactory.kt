package provider

import app.random.IntSource
import app.util.random.ThreadLocalRandomProvider
import compat.ThrowableSuppressor

/**
 * A factory class to create the [IntSource].
 */
open class ProviderFactory : ThrowableSuppressor() {
    /**
     * Create a thread local [IntSource] provider.
     */
    override fun createProvider(): IntSource = ThreadLocalRandomProvider()
}
