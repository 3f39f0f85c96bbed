/*
 * Lifecycle owner whose lifecycle is a registry assigned from outside; registry must be set before
 * getLifecycle is called, or the lateinit read throws.
 */
package com.jalmetia.myme.cloudManager

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

class AlwaysOnOwner : LifecycleOwner {
    lateinit var registry: LifecycleRegistry
    override fun getLifecycle(): Lifecycle {
            return registry
        }
}
