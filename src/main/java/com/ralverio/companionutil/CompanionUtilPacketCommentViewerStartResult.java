package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed 12-byte packet with ID 43: the result of a comment viewer start request at offset 8.
 */
public class CompanionUtilPacketCommentViewerStartResult extends CompanionUtilPacket {

    public CompanionUtilPacketCommentViewerStartResult(ByteBuffer buffer) throws CompanionUtilPacketCreateException {
        super.byteBuffer = buffer;
        super.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        super.checkPacketBasic();
        super.checkPacketSize(12);
        super.checkPacketId(43);
    }

    public int getResult() {
        return byteBuffer.getInt(0x08);
    }

    @Override
    public String toString() {
        return "getResult[" + getResult() + "]";
    }
}
