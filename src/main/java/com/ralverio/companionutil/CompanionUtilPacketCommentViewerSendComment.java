package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Comment to post, ID 47: the comment at offset 8 (UTF-8, NUL-terminated), the packet padded to 4
 * bytes.
 */
public class CompanionUtilPacketCommentViewerSendComment extends CompanionUtilPacket {

    public CompanionUtilPacketCommentViewerSendComment(String comment) {
        final byte[] text = comment.getBytes(StandardCharsets.UTF_8);
        final int size = (8 + text.length + 1 + 3) & ~3;
        byteBuffer = ByteBuffer.allocate(size);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(size);
        byteBuffer.putInt(47);
        byteBuffer.put(text);
    }
}
