/*
 * Collects the bytes of one multi-chunk BLE message for BlePacketsParser. Chunks are written into
 * a ByteArrayOutputStream while dataIndex tracks how many bytes are buffered. finalizeData then
 * copies them into data, marks the packet complete and drops the stream, after which appends are
 * only logged.
 */
package com.jalmetia.ble.parser;

import com.syroza.LogKt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public class JalmetiaPacket {

    private UUID packetType;
    private boolean complete;
    private ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    private int totalSize;
    /**
     * Count of payload bytes buffered so far; BlePacketsParser treats 0 as a packet that has not
     * had its first chunk.
     */
    private int dataIndex;
    private byte header;
    private byte[] data;


    public JalmetiaPacket() {
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public UUID getPacketType() {
        return packetType;
    }

    public void setPacketType(UUID packetType) {
        this.packetType = packetType;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setHeader(byte header) {
        this.header = header;
    }

    public void setTotalSize(Integer totalSize) {
        this.totalSize = totalSize;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Appends the whole array, starting at index 0.
     */
    public void appendData(byte[] array) {
        appendData(array, array.length, 0);
    }

    /**
     * Arguments are length then offset, the reverse of ByteArrayOutputStream.write.
     */
    public void appendData(byte[] array, int len, int offset) {
        if (complete || byteBuffer == null) {
            LogKt.getLogger().error("Adding data to finalized package " + packetType);
        } else {
            byteBuffer.write(array, offset, len);
            this.dataIndex = byteBuffer.size();
        }
    }

    /**
     * getData returns null until this runs.
     */
    public void finalizeData() {
        data = byteBuffer.toByteArray();
        setComplete(true);
        try {
            byteBuffer.close();
            byteBuffer = null;
        } catch (IOException e) {
            LogKt.getLogger().error("got exception IO exception during JalmetiaPacket:finalizeData", e);
        }
    }

    @Override
    public String toString() {
        return String.format("JalmetiaPacket: header %d, size: %d, index: %d, complete: %s, packetType: %s", this.header, this.totalSize, this.dataIndex, this.complete, this.packetType);
    }
}
