package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class CompanionUtilPacketBootRequest2 extends CompanionUtilPacket {

    public CompanionUtilPacketBootRequest2(int packetObstruction_Type, int packetOption, ArrayList<String> packetTitleIdList) throws CompanionUtilPacketCreateException {
        // 92 = 4 length + 4 command + 4 obstruction type + 12 reserved + 64 reserved + 4 option.
        // For example, two title IDs give 92 + 32 = 124 bytes.
        int packetSize = 92 + 16 * packetTitleIdList.size();
        byteBuffer = ByteBuffer.allocate(packetSize);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // length
        byteBuffer.putInt(packetSize);

        // command
        byteBuffer.putInt(36);

        // obstruction_type
        byteBuffer.putInt(packetObstruction_Type);

        // reserved0
        byte[] reserved0 = new byte[12];
        // The reserved fields are written as zeros only to keep later fields at their offsets,
        // which puts option at offset 88 and the first title ID at 92.
        byteBuffer.put(reserved0);

        // reserved1
        byte[] reserved1 = new byte[64];
        byteBuffer.put(reserved1);

        // option
        byteBuffer.putInt(packetOption);

        // optional_data
        for (String titleId : packetTitleIdList) {
            byte[] titleIdBuffer = new byte[16];
            try {
                byte[] temp = titleId.getBytes("UTF-8");
                // Same slot rule as CompanionUtilPacketBootRequest: at most 16 UTF-8 bytes,
                // zero-padded.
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
