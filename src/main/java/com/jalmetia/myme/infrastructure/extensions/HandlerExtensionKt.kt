/*
 * Runs a block on the main thread, calling it directly when already on the main looper and
 * otherwise posting it to run later.
 */
@file:JvmName("HandlerExtensionKt")

package com.jalmetia.myme.infrastructure.extensions

import android.os.Handler
import android.os.Looper

fun runOnUiThread(func: () -> Unit) {
    when {
        isInMainLooper() -> func()
        else -> Handler(Looper.getMainLooper())
                .post { func() }
    }
}
private fun isInMainLooper(): Boolean {
    return Looper.myLooper() == Looper.getMainLooper()
}
