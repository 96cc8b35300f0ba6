package app.account

import android.widget.EditText

/** Receiver form of [setCursorDrawable]. */
fun EditText.setCursorDrawableRes(drawableRes: Int) = setCursorDrawable(this, drawableRes)
