package com.jalmetia.ble.scanning

import com.jalmetia.ble.AdvertisingPacket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Reads the AD structures of a scan record (a length byte, a type byte and the data, until a zero length) and
 * the 128-bit service data that the peripheral advertises.
 */
object BleScanUtils {

    /**
     * null when the record is cut short inside a structure.
     */
    fun parseAdvertisingPackets(bytes: ByteArray): List<AdvertisingPacket>? {
        val packets = ArrayList<AdvertisingPacket>()
        var offset = 0
        while (offset < bytes.size) {
            val length = bytes[offset].toInt() and 0xff
            if (length == 0) break
            if (offset + 1 + length > bytes.size) return null
            val type = bytes[offset + 1].toInt() and 0xff
            packets.add(AdvertisingPacket(AdvertisingPacket.PACKET_TYPE.fromCode(type), bytes.copyOfRange(offset + 2, offset + 1 + length)))
            offset += 1 + length
        }
        return packets
    }

    /**
     * The service UUID at the start of 128-bit service data (sent little-endian), in the upper-case
     * form of BleConfig.advertisingUuid; null when the data is shorter than a UUID.
     */
    fun getUuidFromAdvertising(data: ByteArray): String? {
        if (data.size < 16) return null
        val buffer = ByteBuffer.wrap(data.copyOfRange(0, 16).reversedArray()).order(ByteOrder.BIG_ENDIAN)
        return UUID(buffer.long, buffer.long).toString().uppercase()
    }

    /**
     * The first byte of service data after the UUID (0xff while the device's button is pressed);
     * 0 when there is none.
     */
    fun getAdvertisingExtra(data: ByteArray): Byte = if (data.size > 16) data[16] else 0
}
