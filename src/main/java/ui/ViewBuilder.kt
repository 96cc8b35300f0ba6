package ui

import android.view.View

fun interface ViewBuilder<T> {
    fun createView(ui: UiScope<out T>): View
}
