package com.jalmetia.ble

/**
 * One AD structure of a BLE advertisement: its type and the bytes that follow the type byte.
 */
class AdvertisingPacket(val packetType: PACKET_TYPE, val data: ByteArray) {

    /**
     * AD types by their assigned number; types the scanner does not look at are OTHER.
     */
    enum class PACKET_TYPE(val code: Int) {
        DATA_TYPE_SERVICE_DATA_128BIT(0x21),
        OTHER(-1);

        companion object {
            fun fromCode(code: Int): PACKET_TYPE = values().firstOrNull { it.code == code } ?: OTHER
        }
    }
}
