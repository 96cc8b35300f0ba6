package ui

import org.jetbrains.anko._FrameLayout

/** The app's name for Anko's _FrameLayout (one type). */
typealias FrameView = _FrameLayout
