package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed 12-byte packet with ID 28: the remote control status at offset 8 (answered by the screen
 * status, ID 24).
 */
public class CompanionUtilPacketRemoteControlStatus extends CompanionUtilPacket {

    public CompanionUtilPacketRemoteControlStatus(int status) {
        byteBuffer = ByteBuffer.allocate(12);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(12);
        byteBuffer.putInt(28);
        byteBuffer.putInt(status);
    }
}
