/*
 * True only when the calling thread owns the main looper.
 */
package com.interfaces.extensions

import android.os.Looper

fun isOnMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
