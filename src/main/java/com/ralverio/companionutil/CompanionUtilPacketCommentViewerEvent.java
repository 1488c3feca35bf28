package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed 16-byte packet with ID 48: the event type at offset 8 and the info at offset 12.
 */
public class CompanionUtilPacketCommentViewerEvent extends CompanionUtilPacket {

    public CompanionUtilPacketCommentViewerEvent(ByteBuffer buffer) throws CompanionUtilPacketCreateException {

        super.byteBuffer = buffer;
        super.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        super.checkPacketBasic();
        super.checkPacketSize(16);
        super.checkPacketId(48);
    }

    public int getInfo() {
        // For type 5, only bit0 is returned, so the result is 0 or 1. Every other type returns the
        // raw int.
        switch (this.getType()) {
            case 5:
                // bit0 : visible
                return byteBuffer.getInt(0x0c) & 0x01;
            default:
                return byteBuffer.getInt(0x0c);
        }
    }

    public int getType() {
        return byteBuffer.getInt(0x08);
    }

    @Override
    public String toString() {

        return new StringBuffer()
                .append("getType[" + getType() + "],")
                .append("getInfo[" + getInfo() + "]")
                .toString();
    }

}
