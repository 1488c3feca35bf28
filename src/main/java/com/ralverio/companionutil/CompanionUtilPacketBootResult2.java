package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed 280-byte packet with ID 37. The string fields are decoded once in the constructor, and the
 * int fields are read from the buffer on each call.
 */
public class CompanionUtilPacketBootResult2 extends CompanionUtilPacket {
    public String obstructionTitleName = null;
    public String obstructionTitleName2 = null;
    public String bootTitleId = null;
    public String bootTitleName = null;

    /**
     * Writes only the header and result; the remaining bytes up to 280 stay zero.
     */
    public CompanionUtilPacketBootResult2(int packetResult) {
        byteBuffer = ByteBuffer.allocate(280);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putInt(280);
        byteBuffer.putInt(37);
        byteBuffer.putInt(packetResult);
    }

    /**
     * The size check runs before any fixed-offset read, so every read below stays inside the 280
     * bytes.
     */
    public CompanionUtilPacketBootResult2(ByteBuffer buffer) throws CompanionUtilPacketCreateException {
        super.byteBuffer = buffer;

        super.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        super.checkPacketBasic();
        super.checkPacketSize(280);
        super.checkPacketId(37);

        // obstruction_title_name
        byte[] temp0 = new byte[128];
        byteBuffer.position(32);
        byteBuffer.get(temp0, 0, 128);
        // clear() after each read puts position back to 0, so each field's absolute positioning
        // starts from a known state.
        byteBuffer.clear();
        if (temp0[0] != 0) {
            try {
                // Decodes up to the first zero byte. A leading zero byte leaves the field null.
                obstructionTitleName = new String(temp0, 0, indexOfNullByte(temp0), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
            }
        }

        // obstruction_title_name2
        byte[] temp2 = new byte[128];
        // This name is built from 116 bytes at offset 160 followed by the 12 bytes at offset 20.
        // 160 + 116 = 276 is where the option int begins.
        byteBuffer.position(160);
        byteBuffer.get(temp2, 0, 128 - 12);
        byteBuffer.clear();

        byteBuffer.position(20);
        byteBuffer.get(temp2, 128 - 12, 12);
        byteBuffer.clear();
        if (temp2[0] != 0) {
            try {
                obstructionTitleName2 = new String(temp2, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
            }
        }

        // boot_title_id
        byte[] temp3 = new byte[12];
        // The title ID is the 12 bytes at offset 20, the same bytes that end the second
        // obstruction name.
        byteBuffer.position(20);
        byteBuffer.get(temp3, 0, 12);
        byteBuffer.clear();
        if (temp3[0] != 0) {
            try {
                bootTitleId = new String(temp3, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
            }
        }

        // boot_title_name
        byte[] temp4 = new byte[128];
        byteBuffer.position(32);
        byteBuffer.get(temp4, 0, 128);
        byteBuffer.clear();
        if (temp4[0] != 0) {
            try {
                bootTitleName = new String(temp4, 0, indexOfNullByte(temp4), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
            }
        }
    }

    public String getBootTitleId() {
        String executedTitleId;

        if (bootTitleId == null) {
            executedTitleId = null;
        } else {
            // trim() removes characters up to U+0020, which includes the U+0000 padding kept by
            // the fixed 12-byte decode.
            executedTitleId = bootTitleId.trim();
        }
        return executedTitleId;
    }

    public String getBootTitleName() {
        return bootTitleName;
    }

    public int getObstructionDialogId() {
        return byteBuffer.getInt(16);
    }

    public String getObstructionTitleName() {
        return obstructionTitleName;
    }

    public String getObstructionTitleName2() {
        return obstructionTitleName2;
    }

    public int getObstructionType() {
        return byteBuffer.getInt(12);
    }

    public int getOption() {
        // 0x114 = 276, the last int of the 280-byte packet.
        return byteBuffer.getInt(0x114);
    }

    public int getResult() {
        return byteBuffer.getInt(8);
    }

    @Override
    public String toString() {

        return new StringBuffer()
                .append("result[" + getResult() + "],")
                .append("obstruction_type[" + getObstructionType() + "],")
                .append("obstruction_DialogId[" + getObstructionDialogId() + "],")
                .append("obstruction_TitleName[" + getObstructionTitleName() + "],")
                .append("obstruction_TitleName2[" + getObstructionTitleName2() + "],")
                .append("option[" + getOption() + "]")
                .toString();
    }
}
