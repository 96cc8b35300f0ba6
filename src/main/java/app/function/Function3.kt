/*
 * A callable type with three parameters that returns R and is called as f(p1, p2, p3).
 */
package app.function

import result.BaseFunction

/**
 * 3个参数
 */
interface Function3<P1, P2, P3, R> : BaseFunction<R> {
    operator fun invoke(p1: P1, p2: P2, p3: P3): R
}
