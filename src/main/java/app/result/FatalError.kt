/*
 * Extends Error, so catch (e: Exception) blocks do not catch it.
 */
package app.result

class FatalError(message: String): Error(message)
