/*
 * Lets a view's click listener fire once per resume. On each ON_RESUME the view is enabled and
 * given a listener that disables it before forwarding the click, so further taps do nothing until
 * the next resume.
 */
package com.jalmetia.myme.infrastructure.extensions

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class ClickListenerWrapper(val view: View, private val listener: View.OnClickListener, lifecycle: Lifecycle) : LifecycleObserver {

    init {
        lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resetOneTimeClickListener(){
        view.isEnabled = true
        view.setOnClickListener {
            view.isEnabled = false
            listener.onClick(view)
        }
    }
}
