package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed 12-byte packet with ID 11: the header plus a result int at offset 8.
 */
public class CompanionUtilPacketBootResult extends CompanionUtilPacket {

    public CompanionUtilPacketBootResult(int packetResult) {
        byteBuffer = ByteBuffer.allocate(12);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putInt(12);
        byteBuffer.putInt(11);
        byteBuffer.putInt(packetResult);
    }

    /**
     * Keeps the caller's buffer as is. Size and ID must match exactly, or construction throws
     * before any field is read.
     */
    public CompanionUtilPacketBootResult(ByteBuffer buffer) throws CompanionUtilPacketCreateException {
        super.byteBuffer = buffer;

        super.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        super.checkPacketBasic();
        super.checkPacketSize(12);
        super.checkPacketId(11);
    }

    public int getResult() {
        return byteBuffer.getInt(8);
    }

    @Override
    public String toString() {
        return new StringBuffer()
                .append("result[" + getResult() + "],")
                .toString();
    }
}
