/*
 * LiveData used as a signal for one active observer: signal() posts Unit from any thread, and
 * going inactive resets the value to null, so a later observer gets null rather than the old Unit.
 */
package com.jalmetia.logic_myme.helper

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

class SignalToSingleListener : LiveData<Unit?>() {

    override fun onInactive() {
        value = null
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in Unit?>) {
        // Only active observers are counted, so an inactive registration does not block a new one.
        if(hasActiveObservers()) {
            throw RuntimeException("can't register to observe - only 1 observer allowed and someone is already observing")
        }

        super.observe(owner, observer)
    }

    override fun observeForever(observer: Observer<in Unit?>) {
        if(hasActiveObservers()) {
            throw RuntimeException("can't register to observe - only 1 observer allowed and someone is already observing")
        }

        super.observeForever(observer)
    }

    fun signal() {
        postValue(Unit)
    }
}
