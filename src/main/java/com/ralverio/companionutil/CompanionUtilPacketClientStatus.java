package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed 12-byte packet with ID 20 whose payload is the status bitfield from generateStatus.
 */
public class CompanionUtilPacketClientStatus extends CompanionUtilPacket {

    public CompanionUtilPacketClientStatus(int packetStatus) {
        byteBuffer = ByteBuffer.allocate(12);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Length
        byteBuffer.putInt(12);
        // Type
        byteBuffer.putInt(20);
        // Status
        byteBuffer.putInt(packetStatus);
    }

    // Client status and option to status.
    public static int generateStatus(boolean disabled, boolean optionEnabled) {
        // For example, enabled with the option on gives 3, enabled alone gives 1, and disabled
        // without the option gives 0.
        int status = 0x00000000;

        // bit0 & bit1
        if (!disabled) status |= 0x00000001;
        if (optionEnabled) status |= 0x00000002;

        return status;
    }

}
