/*
 * Shared lifecycle owner kept in RESUMED from creation, so observers bound to it stay active.
 */
package com.jalmetia.myme.cloudManager

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry

val alwaysOnOwner = AlwaysOnOwner().apply {
    registry = LifecycleRegistry(this).apply {
        currentState = Lifecycle.State.RESUMED
    }
}
