/*
 * Supplies ints through nextInt. DefaultIntSource forwards every call to platformSource, which
 * ThrowableStrategy.instance creates once when the companion object initialises.
 */
package app.random

import platform.ThrowableStrategy
import java.io.Serializable

abstract class IntSource {
    abstract fun nextInt(): Int

    class DefaultIntSource : IntSource(), Serializable {
        override fun nextInt(): Int {
            return platformSource.nextInt()
        }
    }

    companion object {
        val defaultSource = DefaultIntSource()

        val platformSource: IntSource = ThrowableStrategy.instance.createIntSource()
    }
}
