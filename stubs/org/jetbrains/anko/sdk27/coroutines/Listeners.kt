// Stand-in for JetBrains Anko (org.jetbrains.anko.sdk27.coroutines, 0.10 shapes), which no registry here
// serves. Own code written from the app's callers: only the members the app calls. Anko's `UI` context is
// Dispatchers.Main here.
package org.jetbrains.anko.sdk27.coroutines

import android.view.MotionEvent
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/** Each click starts handler in a new coroutine on context. */
fun View.onClick(context: CoroutineContext = Dispatchers.Main, handler: suspend CoroutineScope.(v: View?) -> Unit) {
    setOnClickListener { v -> GlobalScope.launch(context) { handler(v) } }
}

fun View.onFocusChange(
    context: CoroutineContext = Dispatchers.Main,
    handler: suspend CoroutineScope.(v: View, hasFocus: Boolean) -> Unit
) {
    setOnFocusChangeListener { v, hasFocus -> GlobalScope.launch(context) { handler(v, hasFocus) } }
}

/** The listener answers returnValue at once; handler runs later in its coroutine. */
fun View.onTouch(
    context: CoroutineContext = Dispatchers.Main,
    returnValue: Boolean = false,
    handler: suspend CoroutineScope.(v: View, event: MotionEvent) -> Unit
) {
    setOnTouchListener { v, event ->
        GlobalScope.launch(context) { handler(v, event) }
        returnValue
    }
}
