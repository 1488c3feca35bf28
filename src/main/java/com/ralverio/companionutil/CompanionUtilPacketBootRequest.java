package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Layout is an 8-byte header (length, command 10), then one 16-byte slot per title ID.
 */
public class CompanionUtilPacketBootRequest extends CompanionUtilPacket {

    public CompanionUtilPacketBootRequest(ArrayList<String> packetTitleIdList) throws CompanionUtilPacketCreateException {
        // For example, 3 title IDs give 8 + 48 = 56 bytes. An empty list gives a header-only
        // 8-byte packet.
        int packetSize = 8 + 16 * packetTitleIdList.size();
        byteBuffer = ByteBuffer.allocate(packetSize);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // length
        byteBuffer.putInt(packetSize);

        // command
        byteBuffer.putInt(10);

        // optional data
        for (String titleId : packetTitleIdList) {
            byte[] titleIdBuffer = new byte[16];
            try {
                byte[] temp = titleId.getBytes("UTF-8");
                // IDs over 16 UTF-8 bytes are rejected. Shorter ones are zero-padded by the fresh
                // array, and a 16-byte ID has no terminator.
                if (temp.length > 16) {
                    throw new CompanionUtilPacketCreateException("Title ID is wrong");
                }
                System.arraycopy(temp, 0, titleIdBuffer, 0, temp.length);
            } catch (UnsupportedEncodingException e) {
                throw new CompanionUtilPacketCreateException("Title ID is UnsupportedEncoding");
            }
            byteBuffer.put(titleIdBuffer);
        }
    }
}
