package ui

import android.content.Context
import android.view.ViewManager

interface UiScope<out T> : ViewManager {
    val ctx: Context
    val owner: T

    companion object {
        val defaultId: Int = 0
    }
}
