package ui

import org.jetbrains.anko.AnkoComponent

/** The app's name for Anko's AnkoComponent (one type). */
typealias ViewBuilder<T> = AnkoComponent<T>
