/*
 * Holds the outcome of a characteristic read or write for one device address: a success flag,
 * optional value bytes and optional error text. Equality, hashing and printing use the byte
 * content rather than array identity.
 */
package com.jalmetia.ble.multiProcess

import java.util.UUID

class CharacteristicResultEvent(
        val macAddress: String,
        val charUuid: UUID,
        val resultSuccess: Boolean,
        val charValue: ByteArray?,
        val error: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CharacteristicResultEvent

        if (macAddress != other.macAddress) return false
        if (charUuid != other.charUuid) return false
        if (resultSuccess != other.resultSuccess) return false
        if (error != other.error) return false
        // Two null values count as equal, while a null and a non-null value don't.
        if (charValue != null) {
            if (other.charValue == null) return false
            if (!charValue.contentEquals(other.charValue)) return false
        } else if (other.charValue != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = macAddress.hashCode()
        result = 31 * result + charUuid.hashCode()
        result = 31 * result + resultSuccess.hashCode()
        result = 31 * result + (error?.hashCode() ?: 0)
        // A null value hashes as 0, which matches equals treating two nulls as equal.
        result = 31 * result + (charValue?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String =
            "CharacteristicResultEvent(macAddress='$macAddress', charUuid=$charUuid, " +
                    "resultSuccess=$resultSuccess, charValue=${charValue?.contentToString()}, error=$error)"
}
