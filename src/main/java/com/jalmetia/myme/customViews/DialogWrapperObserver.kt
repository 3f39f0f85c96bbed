package com.jalmetia.myme.customViews

import android.app.Dialog
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

/**
 * A shown dialog tied to a lifecycle: it is dismissed, and the observer removed, when the lifecycle
 * reaches the event its subclass names.
 */
abstract class DialogWrapperObserver(private val lifecycle: Lifecycle, val dialog: AlertDialog) : LifecycleObserver, DialogInterface by dialog {
    init {
        lifecycle.addObserver(this)
    }

    protected fun release() {
        lifecycle.removeObserver(this)
        if (dialog.isShowing) dialog.dismiss()
    }
}

class DialogOnStopWrapperObserver(lifecycle: Lifecycle, dialog: AlertDialog) : DialogWrapperObserver(lifecycle, dialog) {
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun releaseOnStop() = release()
}

class DialogOnDestroyWrapperObserver(lifecycle: Lifecycle, dialog: AlertDialog) : DialogWrapperObserver(lifecycle, dialog) {
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun releaseOnDestroy() = release()
}

/**
 * Runs listener each time the dialog is shown (the dialog's buttons exist only from then on).
 */
fun addOnShowListener(dialog: Dialog, listener: () -> Unit) = dialog.setOnShowListener { listener() }

@JvmName("addOnShowListenerTo")
fun Dialog.addOnShowListener(listener: () -> Unit) = addOnShowListener(this, listener)
