// Stand-in for JetBrains Anko (org.jetbrains.anko intents, 0.10 shapes), which no registry here serves.
// Own code written from the app's callers: only the members the app calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(AnkoInternals.createIntent(this, T::class.java, params))
