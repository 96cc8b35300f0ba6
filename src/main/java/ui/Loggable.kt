package ui

import org.jetbrains.anko.AnkoLogger

/** The app's name for Anko's AnkoLogger (one type). */
typealias Loggable = AnkoLogger
