/*
 * Hides the soft keyboard through InputMethodManager, using the window token of the given view.
 * The fragment version does nothing if the fragment has no view or no activity.
 */
@file:JvmName("CloseKeyboardExtensionKt")

package com.jalmetia.myme.infrastructure.extensions

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

fun Fragment.hideKeyboard() {
    view?.run {
        activity?.hideKeyboard(this)
    }
}

fun Activity.hideKeyboard() {
    // With nothing focused, a new View that is not attached to any window is passed instead.
    hideKeyboard(currentFocus ?: View(this))
}

fun Context.hideKeyboard(view: View) {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}
