package app.ui

import ui.LogUtils
import ui.Loggable
import ui.ViewBuilder

interface LoggablePage<T> : ViewBuilder<T>, Loggable {

    /**
     * Uses the runtime class, so each concrete page gets its own tag.
     */
    override val loggerTag: String
        get() = LogUtils.loggerTagOf(javaClass)
}
