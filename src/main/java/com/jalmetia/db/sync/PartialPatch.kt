/*
 * Holds one incoming server change: a field path, an operation, and the serialized value to apply.
 */
package com.jalmetia.db.sync

import com.jalmetia.db.Op

data class PartialPatch(
    val fields: List<String>,
    val op: Op,
    val serializedValue: String
)
