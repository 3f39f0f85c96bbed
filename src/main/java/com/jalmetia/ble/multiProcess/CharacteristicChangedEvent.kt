/*
 * Pairs a characteristic UUID with its changed value bytes. Equality, hashing and printing use the
 * bytes' content, so separate arrays holding the same bytes compare equal.
 */
package com.jalmetia.ble.multiProcess

import java.util.UUID

class CharacteristicChangedEvent(
        val uuid: UUID,
        val value: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CharacteristicChangedEvent

        if (uuid != other.uuid) return false
        if (!value.contentEquals(other.value)) return false

        return true
    }

    /**
     * Mixes both hashes so it agrees with equals.
     */
    override fun hashCode(): Int = uuid.hashCode() * 31 + value.contentHashCode()

    override fun toString(): String =
            "CharacteristicChangedEvent(uuid='$uuid', value=${value.contentToString()})"
}
