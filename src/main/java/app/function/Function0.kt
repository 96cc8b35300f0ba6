/*
 * A callable type with no parameters that returns R and is called as f().
 */
package app.function

import result.BaseFunction

/**
 * 无参数
 */
interface Function0<R> : BaseFunction<R> {
    operator fun invoke(): R
}
