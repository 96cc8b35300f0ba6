/*
 * Serializable two-value holder; toString prints (first, second), e.g. (200, ok).
 */
package app.result

import java.io.Serializable

data class Pair<out A, out B>(val first: A, val second: B) : Serializable {
    override fun toString(): String = "(" + first + ", " + second + ")"
}
