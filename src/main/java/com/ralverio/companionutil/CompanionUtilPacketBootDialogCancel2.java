package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed 12-byte packet with ID 40: cancels the console's boot confirmation dialog whose id
 * (from BootResult2) is at offset 8.
 */
public class CompanionUtilPacketBootDialogCancel2 extends CompanionUtilPacket {

    public CompanionUtilPacketBootDialogCancel2(int dialogId) {
        byteBuffer = ByteBuffer.allocate(12);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(12);
        byteBuffer.putInt(40);
        byteBuffer.putInt(dialogId);
    }
}
