/*
 * Attaches a ClickListenerWrapper, which installs the listener when the lifecycle reaches
 * ON_RESUME, or at once if it is already resumed.
 */
@file:JvmName("ClickListenerWrapperKt")

package com.jalmetia.myme.infrastructure.extensions

import android.view.View
import androidx.lifecycle.Lifecycle

fun View.setOnFirstClickListener(listener: View.OnClickListener, lifecycle: Lifecycle){
    ClickListenerWrapper(this, listener, lifecycle)
}
