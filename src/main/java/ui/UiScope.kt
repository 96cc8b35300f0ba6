package ui

import org.jetbrains.anko.AnkoContext

/** The app's name for Anko's AnkoContext (one type). */
typealias UiScope<T> = AnkoContext<T>
