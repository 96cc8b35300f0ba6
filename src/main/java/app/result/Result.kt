/*
 * Inline wrapper keeping either a plain value or a Failure around a Throwable in one untyped
 * field. exceptionOrNull returns the Throwable only for a Failure, null otherwise. Failures are
 * equal when their exceptions are equal.
 */
package app.result

import java.io.Serializable

@Suppress("UNCHECKED_CAST", "RESULT_CLASS_IN_RETURN_TYPE")
inline class Result<out T> @PublishedApi internal constructor(
        @PublishedApi
        internal val value: Any?
) : Serializable {

    companion object {
        @JvmStatic
        fun exceptionOrNull(result: Any?): Throwable? =
                (result as? Failure)?.exception
    }

    @PublishedApi
    internal class Failure(
            val exception: Throwable
    ) : Serializable {
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }
}
