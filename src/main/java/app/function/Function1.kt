/*
 * A callable type with one parameter that returns R and is called as f(p1).
 */
package app.function

import result.BaseFunction

/**
 * 1个参数
 */
interface Function1<P1, R> : BaseFunction<R> {
    operator fun invoke(p1: P1): R
}
