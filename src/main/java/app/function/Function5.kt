package app.function

import result.BaseFunction

/**
 * 5个参数
 */
interface Function5<P1, P2, P3, P4, P5, R> : BaseFunction<R>
