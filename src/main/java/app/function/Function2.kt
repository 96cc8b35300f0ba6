/*
 * A callable type with two parameters that returns R and is called as f(p1, p2).
 */
package app.function

import result.BaseFunction

/**
 * 2个参数
 */
interface Function2<P1, P2, R> : BaseFunction<R> {
    operator fun invoke(p1: P1, p2: P2): R
}
