/*
 * Identity mapping for image id strings that returns its argument unchanged.
 */
package com.jalmetia.logic_myme.repository.models.faces

internal object ImageIdIdentity : (String) -> String {
    override fun invoke(it: String) = it
}
