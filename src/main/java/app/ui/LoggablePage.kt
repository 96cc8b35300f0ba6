/*
 * Gives each Anko page a logger tag that LogUtils derives from its runtime class.
 */
package app.ui

import ui.LogUtils
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.AnkoComponent

interface LoggablePage<T> : AnkoComponent<T>, AnkoLogger {

    override val loggerTag: String
        get() = LogUtils.loggerTagOf(javaClass)
}
