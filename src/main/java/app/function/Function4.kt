/*
 * A callable type with four parameters that returns R and is called as f(p1, ..., p4).
 */
package app.function

import result.BaseFunction

/**
 * 4个参数
 */
interface Function4<P1, P2, P3, P4, R> : BaseFunction<R> {
    operator fun invoke(p1: P1, p2: P2, p3: P3, p4: P4): R
}
