package ui

import org.jetbrains.anko._LinearLayout

/** The app's names for Anko's _LinearLayout (one type). */
typealias LinearView = _LinearLayout
typealias UiLinearLayout = _LinearLayout
