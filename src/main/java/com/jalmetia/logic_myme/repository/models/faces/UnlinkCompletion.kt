/*
 * A commit completion that always reports false to the optional Boolean callback.
 */
package com.jalmetia.logic_myme.repository.models.faces

internal class UnlinkCompletion(private val completion:((Boolean)->Unit)?):()->Unit {
    override fun invoke() {
        completion?.invoke(false)
    }

}
