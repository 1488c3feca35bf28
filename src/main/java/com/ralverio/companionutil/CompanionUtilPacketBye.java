package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Header-only 8-byte packet with ID 4; the length and ID are its whole content.
 */
public class CompanionUtilPacketBye extends CompanionUtilPacket {
    public CompanionUtilPacketBye() {
        byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putInt(8);
        byteBuffer.putInt(4);
    }
}
