package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Comment viewer start request: header only, ID 42 (answered by the start result, ID 43).
 */
public class CompanionUtilPacketCommentViewerStartRequest extends CompanionUtilPacket {

    public CompanionUtilPacketCommentViewerStartRequest() {
        byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(8);
        byteBuffer.putInt(42);
    }
}
