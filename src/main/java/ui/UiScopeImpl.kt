package ui

import org.jetbrains.anko.AnkoContextImpl

/** The app's names for Anko's AnkoContextImpl (one type). */
typealias UiScopeImpl<T> = AnkoContextImpl<T>
typealias PageConfig<T> = AnkoContextImpl<T>
