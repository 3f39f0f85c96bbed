/*
 * A named external tag from one source, switchable on or off, with optional link.
 */
package com.jalmetia.logic_myme.repository.interfaces.faces

interface ExternalTagInterface {

    val name: String
    val source: ExternalTagSource


    fun activate(callback: (() -> Unit)?)
    fun deactivate(callback: (() -> Unit)?)

    val link: String?
    val isActive: Boolean

}
