/*
 * Identifies a chart source by origin type and key, and resolves a short display name for it from
 * repo. Equality and hashing use both fields, so instances can serve as map keys or set entries.
 */
package com.zalvalin.Data

import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.models.faces.EveryoneTag

class StreamableWithOrigin(
    val origin: StreamableDSOriginType, // Identifier: Enum
    val key: String
) {
    /**
     * TAGS falls back to defValue when the group is absent or unnamed, PEOPLE only when firstName
     * is null, and EVERYONE ignores key.
     */
    fun displayNameShort(defValue: String = "<No Name>"): String {
        return when (origin) {
            StreamableDSOriginType.TAGS -> repo.groups[key]?.name ?: defValue
            StreamableDSOriginType.PEOPLE -> repo.people[key]!!.firstName ?: defValue
            StreamableDSOriginType.EVERYONE -> EveryoneTag().name
        }
    }
    // Optional: Override equals and hashCode for comparison
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StreamableWithOrigin) return false
        return origin == other.origin && key == other.key
    }

    override fun hashCode(): Int {
        var result = origin.hashCode()
        result = 31 * result + key.hashCode()
        return result
    }

    // Optional: Override toString for logging and debugging
    override fun toString(): String {
        return "StreamableWithOrigin(origin=$origin, key=$key)"
    }
}
