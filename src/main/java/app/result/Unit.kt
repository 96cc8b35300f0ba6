/*
 * Single instance whose toString returns the same text as Kotlin's Unit.
 */
package app.result

object Unit {
    override fun toString() = "kotlin.Unit"
}
