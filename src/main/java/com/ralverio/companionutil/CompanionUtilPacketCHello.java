package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed 28-byte packet: length, ID, client ID, then a 16-byte seed.
 */
public class CompanionUtilPacketCHello extends CompanionUtilPacket {

    public CompanionUtilPacketCHello(int clientId, ByteBuffer seedBuffer) throws CompanionUtilPacketCreateException {

        byteBuffer = ByteBuffer.allocate(28);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // totallength and commandID
        byteBuffer.putInt(28);
        byteBuffer.putInt(1868784496);

        // clientID
        byteBuffer.putInt(clientId);

        // seedbyte
        if (seedBuffer.limit() > 16) {
            // The seed buffer's limit may not exceed the 16-byte slot.
            throw new CompanionUtilPacketCreateException("seedBuffer is wrong size");
        }

        byte[] seedByte = new byte[16];
        // Reads exactly 16 bytes from the seed buffer's current position and advances it.
        seedBuffer.get(seedByte);

        byteBuffer.put(seedByte);
    }
}
