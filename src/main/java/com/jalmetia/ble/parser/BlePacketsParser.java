/*
 * Reassembles GZIP-compressed text messages that arrive over BLE in MTU-sized chunks, and cuts
 * outgoing bytes into such chunks. Incoming chunks for one characteristic UUID go through
 * findOrCreatePacket and parseControlRequest, which gathers them in a JalmetiaPacket from the
 * shared map until its declared total size is reached, then finalizes it and removes it from the
 * map. parseRequest gunzips the finished bytes, and parseResponseOrEventFromString splits the text
 * into status, a few headers and a JSON body. compress gzips text the same way, and
 * buildControlRequestPacket writes the same 5-byte prefix of one header byte and a little-endian
 * total size.
 */
package com.jalmetia.ble.parser;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.interfaces.helpers.ControlResponseOrEvent;
import com.syroza.LogKt;
import com.jalmetia.ble.BleManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BlePacketsParser {
    // packets being assembled, keyed by their characteristic UUID
    private final static Map<UUID, JalmetiaPacket> blePackets = new ConcurrentHashMap<>();
    /**
     * Time the most recent packet was started by parseControlRequest; it is shared by all UUIDs
     * and read only for the completion log.
     */
    private static Date packetTimer;

    public static boolean hasPacket(UUID packetType) {
        return blePackets.containsKey(packetType);
    }

    /**
     * Returns the in-progress packet for this UUID, creating and registering an empty one when
     * none exists. A UUID that was completed or deleted therefore starts over with dataIndex 0.
     */
    public static JalmetiaPacket findOrCreatePacket(UUID packetType) {
        JalmetiaPacket jalmetiaPacket = blePackets.get(packetType);
        if (jalmetiaPacket == null) {
            jalmetiaPacket = new JalmetiaPacket();
            jalmetiaPacket.setPacketType(packetType);
            blePackets.put(packetType, jalmetiaPacket);
        }
        return jalmetiaPacket;
    }

    /**
     * Removal is by the packet's UUID, so the next chunk on that characteristic begins a new
     * packet.
     */
    public static void complete(JalmetiaPacket jalmetiaPacket) {
        blePackets.remove(jalmetiaPacket.getPacketType());
    }

    public static void delete(UUID packetType) {
        blePackets.remove(packetType);
    }

    public static void cleanAll() {
        blePackets.clear();
    }


    /**
     * Meant for a finalized packet, since getData stays null until finalizeData runs. On a
     * decompression IOException it logs the packet and its raw bytes and returns null.
     */
    public static String parseRequest(JalmetiaPacket apiPacket) {
        try {
            return decompress(apiPacket.getData());
        } catch (IOException e) {
            LogKt.getLogger().special("could not parse jalmetia packet. here are the bytes:");
            LogKt.getLogger().special(apiPacket.toString());
            LogKt.getLogger().special(Arrays.toString(apiPacket.getData()));
            LogKt.getLogger().error("could not parse jalmetia-packet", e);
            return null;
        }
    }

    /**
     * Reads the GZIP stream in 1024-byte blocks until read returns -1 and collects the output; the
     * finally block closes both input streams even when reading throws. The result is decoded as
     * UTF-8.
     */
    private static String decompress(byte[] data) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, data.length);
        GZIPInputStream gzipStream = new GZIPInputStream(byteStream, 1024);
        ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
        byte[] bytesin = new byte[1024];
        try {
            while (true) {
                int length = gzipStream.read(bytesin);
                if (length == -1) {
                    break;
                }
                decompressed.write(bytesin, 0, length);
            }
        } finally {
            gzipStream.close();
            byteStream.close();
        }
        return new String(decompressed.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A null or empty input gives an empty ControlResponseOrEvent. Otherwise the presence of CRLF
     * decides whether the text is bare JSON or an HTTP-like block of header lines followed by a
     * body.
     */
    public static ControlResponseOrEvent parseResponseOrEventFromString(String responseOrEvent) {
        if (TextUtils.isEmpty(responseOrEvent)) {
            LogKt.getLogger().error("got empty string");
            return new ControlResponseOrEvent();
        }

        LogKt.getLogger().special("got string:");
        LogKt.getLogger().special(responseOrEvent.substring(0, Math.min(2048, responseOrEvent.length() - 1)));
        ControlResponseOrEvent response = new ControlResponseOrEvent();
        // Without CRLF the whole string is the JSON body and only the class name is searched for.
        // For example, {"event_name":"Foo","id":1} yields the part {"event_name":"Foo"; the text
        // after its first colon, with quotes and braces stripped, gives Foo.
        if (!responseOrEvent.contains("\r\n")) {
            response.setJson(responseOrEvent);
            String[] responseParts = responseOrEvent.split(",");
            // find the class name by scanning the raw json for "event_name"
            for (String part : responseParts) {
                String[] classNameOrKey = part.split(":");
                if (classNameOrKey.length > 1 && classNameOrKey[0].contains("event_name")) {
                    String className = classNameOrKey[1]; // take the part after "event_name":"
                    className = className.replace("\"", "").replace("'", "").replace("}", "").trim(); // replace quotes if there is, trim spaces
                    response.setClassName(className);
                    break;
                }
            }

            return response;
        } else {
            // Text before the first blank line holds the header lines; the text after it, when
            // present, becomes the JSON.
            String[] packetParts = responseOrEvent.split("\r\n\r\n");
            String headers = packetParts[0];
            String[] headerParts = headers.split("\r\n");
            for (String headerPart : headerParts) {
                // A line made only of digits is taken as the status. Other lines with a colon are
                // split on colons, and only Content-Type, event_name and Token are stored, with
                // quotes and spaces removed; any other key is ignored without logging.
                if (TextUtils.isDigitsOnly(headerPart))
                    response.setStatus(headerPart);
                else if (headerPart.contains(":")) {
                    String[] headersValues = headerPart.split(":");
                    switch (headersValues[0].replace("\"", "").replace("'", "").trim()) {
                        case "Content-Type":
                            response.setContentType(headersValues[1].trim().replace("\"", "").replace("'", ""));
                            break;
                        case "event_name":
                            response.setClassName(headersValues[1].trim().replace("\"", "").replace("'", ""));
                            break;
                        case "Token":
                            response.setToken(headersValues[1].trim().replace("\"", "").replace("'", ""));
                            break;
                    }
                } else LogKt.getLogger().error("UNKNOWN PART: " + headerPart);

            }
            if (packetParts.length > 1)
                response.setJson(packetParts[1]);
            return response;
        }
    }

    /**
     * Feeds one received chunk into packet and returns the bytes received so far, counting the
     * 5-byte prefix, or null when a first chunk has no valid size. A packet with dataIndex 0 is
     * treated as new, so its chunk must start with the header byte followed by a little-endian
     * total size at bytes 1–4.
     */
    public static Integer parseControlRequest(byte[] packetBytes, JalmetiaPacket packet) {
        int dataIndex;
        if (packet.getDataIndex() == 0) {
            packetTimer = Calendar.getInstance().getTime();

            // the first packet starts with a header byte followed by the 4-byte total size
            Integer totalSize = getIntValue(packetBytes, 20, 1);
            LogKt.getLogger().special(String.format("Started packet %s, total size %d", packet.getPacketType(), totalSize));

            if (totalSize == null || totalSize <= 0) {
                LogKt.getLogger().warning("wrong total size for packet: " + totalSize);
                LogKt.getLogger().error("Wrong packet size");

                return null;
            } else {
                packet.setHeader(packetBytes[0]);
                packet.setTotalSize(totalSize);
                // Number of payload bytes to copy from index 5 of this chunk, capped by the total
                // size. For example, a 20-byte chunk with total size 100 copies 15 bytes, so
                // dataIndex becomes 15 and 20 is returned.
                dataIndex = (int) (Math.min(packetBytes.length, packet.getTotalSize()) - 5);
                packet.appendData(packetBytes, dataIndex, 5);
            }
        } else
            packet.appendData(packetBytes);

        // The total size counts the 5 prefix bytes, so the packet is done once stored payload plus
        // 5 reaches it. Continuing the example, later chunks adding 85 bytes bring it to 100. The
        // packet is then finalized and removed from the map, so further chunks on this UUID start
        // a new packet.
        if (packet.getDataIndex() + 5 >= packet.getTotalSize()) {
            LogKt.getLogger().special(String.format("Packet %s complete", packet.getPacketType()));
            packet.finalizeData();
            complete(packet);
            LogKt.getLogger().special("packet completed. total time for jalmetia packet = " + (Calendar.getInstance().getTime().getTime() - packetTimer.getTime()) + " ms. here are the bytes:");
            LogKt.getLogger().special(Arrays.toString(Arrays.copyOfRange(packet.getData(), 0, packet.getData().length - 1)));
        }
        return packet.getDataIndex() + 5;
    }

    /**
     * Gzips the UTF-8 bytes of data. The GZIP stream must be closed before toByteArray so its
     * trailer is flushed into byteStream.
     */
    public static byte[] compress(String data) throws IOException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(bytes.length);
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteStream);
        gzipOutputStream.write(bytes);
        gzipOutputStream.close();
        byteStream.close();
        return byteStream.toByteArray();
    }

    /**
     * build buffers for sending to Vinci (based on MTU size)
     *
     * @param packetBytes bytes which need to sent
     * @return the packets to send, in order
     */
    public static List<byte[]> buildControlRequestPacket(byte[] packetBytes) {
        // Each chunk holds at most MTU minus 3 bytes, and the loop bound adds 5 for the prefix
        // carried by the first chunk. With an MTU of 23 and 30 payload bytes, the loop runs for i
        // = 0 and 20 and stops at 40, since 40 ≥ 35. The first chunk is 0, size 35 and payload
        // bytes 0–14, 20 bytes in all; the second is bytes 15–29.
        List<byte[]> buffers = new ArrayList<>();

        int packetAvailSize = (int) (BleManager.getInstance().getNegotiatedMtuSize() - 3); // -3 for the ATT op code and handle
        int offset = 0;

        // Loop over the buffer until all bytes were split
        for (int i = 0; i < packetBytes.length + 5; i += packetAvailSize) {
            LogKt.getLogger().special("packetAvailSize: " + packetAvailSize + " i: " + i + " data.length: " + packetBytes.length);
            // Allocate
            ByteBuffer buffer = ByteBuffer.allocate(packetAvailSize);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            if (i == 0) {
                // The first packet is really small because we need to send length too, with some descriptors in the beginning (hence the 5)
                buffer.put((byte) 0); // "Binary" header
                buffer.putInt(packetBytes.length + 5); // Size (including header byte & length size)
                offset += Math.min(packetAvailSize - 5, packetBytes.length); // copy if packet leftover size is lower than the buffer size
                buffer.put(Arrays.copyOfRange(packetBytes, 0, offset));
            } else {
                LogKt.getLogger().verbose("sending data from: " + offset + " to: " + (offset + Math.min(packetAvailSize, packetBytes.length - offset)));
                // Later packets continue from the remembered offset
                int end = offset + Math.min(packetAvailSize, packetBytes.length - offset); // copy if packet leftover size is lower than the buffer size
                buffer.put(Arrays.copyOfRange(packetBytes, offset, end));
                offset = end;
            }

            LogKt.getLogger().special("sending packet - total size in header " + buffer.getInt(1) + ", here are the bytes:");
            // Only the bytes actually written are copied, so the last chunk can be shorter than
            // packetAvailSize.
            byte[] packet = Arrays.copyOfRange(buffer.array(), 0, buffer.position());
            LogKt.getLogger().special(Arrays.toString(packet));
            buffer.clear();
            buffers.add(packet);
        }
        return buffers;
    }


    /**
     * Current Unix time in whole seconds as 4 little-endian bytes; the long is cast to int,
     * keeping only its low 32 bits.
     */
    public static byte[] buildCurrentTimePacket() {
        long timeSecs = System.currentTimeMillis() / 1000;
        ByteBuffer buffer = ByteBuffer.allocate(4); // 4 bytes
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt((int) timeSecs);
        return buffer.array();
    }

    /**
     * Local time as day, month, year, hour and minute, plus seconds when requested, followed by
     * '#' and the default time zone ID. The string is encoded with the platform default charset.
     */
    public static byte[] buildTimeAndTimezonePacket(boolean withSeconds) {
        String pattern = withSeconds ? "ddMMyyyyHHmmss" : "ddMMyyyyHHmm";
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        Calendar timeCalendar = Calendar.getInstance();
        TimeZone timeZone = timeCalendar.getTimeZone();
        String formattedDate = String.format("%s#%s",
                dateFormat.format(timeCalendar.getTime()),
                timeZone.getID());
        return formattedDate.getBytes();
    }

    /**
     * Reads a little-endian value of the given BluetoothGattCharacteristic format at offset. It
     * returns null when fewer bytes than the format's length remain after offset, or when the
     * format is not one of the six handled.
     */
    public static Integer getIntValue(byte[] data, int type, int offset) {
        if (getTypeLen(type) + offset > data.length) {
            return null;
        }

        switch (type) {
            case BluetoothGattCharacteristic.FORMAT_UINT8:
                return unsignedByteToInt(data[offset]);
            case BluetoothGattCharacteristic.FORMAT_UINT16:
                return unsignedBytesToInt(data[offset], data[(offset + 1)]);
            case BluetoothGattCharacteristic.FORMAT_UINT32:
                return unsignedBytesToInt(data[offset], data[(offset + 1)],
                        data[(offset + 2)], data[(offset + 3)]);
            case BluetoothGattCharacteristic.FORMAT_SINT8:
                return unsignedToSigned(unsignedByteToInt(data[offset]), 8);
            case BluetoothGattCharacteristic.FORMAT_SINT16:
                return unsignedToSigned(unsignedBytesToInt(data[offset],
                        data[(offset + 1)]), 16);
            case BluetoothGattCharacteristic.FORMAT_SINT32:
                return unsignedToSigned(unsignedBytesToInt(data[offset],
                        data[(offset + 1)], data[(offset + 2)], data[(offset + 3)]), 32);

            default:
                return null;
        }
    }

    private static int unsignedBytesToInt(byte b0, byte b1) {
        // b0 is the least significant byte, e.g. 0x34, 0x12 gives 0x1234.
        return unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8);
    }

    private static int unsignedBytesToInt(byte b0, byte b1, byte b2, byte b3) {
        return unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8)
                + (unsignedByteToInt(b2) << 16) + (unsignedByteToInt(b3) << 24);
    }

    private static int getTypeLen(int formatType) {
        // The low four bits of these format values are their byte count, e.g. 20 (0x14) & 0xF = 4.
        return formatType & 0xF;
    }

    private static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    private static int unsignedToSigned(int unsigned, int size) {
        // 1 << size - 1 shifts by size - 1 because subtraction binds tighter. When that sign bit
        // is set, the result is -(2^(size-1) - lower bits); for example 0xFF with size 8 gives
        // -(128 - 127) = -1.
        int mask = (1 << size - 1);
        if ((unsigned & mask) != 0) {
            unsigned = -1 * ((1 << size - 1) - (unsigned & ((1 << size - 1) - 1)));
        }
        return unsigned;
    }
}
