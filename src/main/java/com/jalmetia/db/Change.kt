/*
 * Immutable record of one change: a key, an operation, and optional previous and new values.
 */
package com.jalmetia.db

data class Change(
    val pk: String,
    val op: Op,
    val prevValue: Any? = null,
    val newValue: Any? = null,
    private val containerName: String = "",
)
