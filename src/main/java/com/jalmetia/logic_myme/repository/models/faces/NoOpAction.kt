/*
 * Singleton no-argument action that does nothing when invoked.
 */
package com.jalmetia.logic_myme.repository.models.faces

internal object NoOpAction : () -> Unit {
    override fun invoke() {
        // no op
    }
}
