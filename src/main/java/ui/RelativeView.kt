package ui

import org.jetbrains.anko._RelativeLayout

/** The app's name for Anko's _RelativeLayout (one type). */
typealias RelativeView = _RelativeLayout
