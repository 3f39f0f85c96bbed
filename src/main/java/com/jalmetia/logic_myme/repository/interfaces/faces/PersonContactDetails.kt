/*
 * One contact entry: its kind, its text value, and origin.
 */
package com.jalmetia.logic_myme.repository.interfaces.faces

data class PersonContactDetails(
    val type: PersonContactDetailsType,
    val value: String,
    val source: PersonContactDetailsSource
)
