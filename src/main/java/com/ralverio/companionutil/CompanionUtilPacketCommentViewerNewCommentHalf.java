package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * New comment with ID 46: the user name at offset 8 (552 bytes) and the comment after it, up to
 * the declared length (UTF-8, NUL-terminated).
 */
public class CompanionUtilPacketCommentViewerNewCommentHalf extends CompanionUtilPacket {
    public String userName = null;
    public String comment = null;

    public CompanionUtilPacketCommentViewerNewCommentHalf(ByteBuffer buffer) throws CompanionUtilPacketCreateException {
        super.byteBuffer = buffer;
        super.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        super.checkPacketBasic();
        super.checkPacketMinSize(0x230);
        super.checkPacketMaxSize(5120);
        super.checkPacketId(46);

        final int length = length();
        userName = getStringFromByteBuffer(0x08, 552);
        comment = (length > 0x230) ? getStringFromByteBuffer(0x230, length - 0x230) : "";
    }

    @Override
    public String toString() {
        return "UserName[" + userName + "],Comment[" + comment + "]";
    }
}
