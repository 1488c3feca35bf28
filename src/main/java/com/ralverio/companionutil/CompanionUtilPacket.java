package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base for every packet here: byteBuffer holds the whole packet, which starts with a 4-byte
 * little-endian total length at offset 0 and a 4-byte packet ID at offset 4.
 */
public abstract class CompanionUtilPacket {
    public ByteBuffer byteBuffer;

    /**
     * Returns the index of the first zero byte, or buffer.length when there is none, so the result
     * is always a valid end for decoding the whole array.
     */
    public static int indexOfNullByte(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == (byte) 0) {
                return i;
            }
        }
        return buffer.length;
    }

    /**
     * Sets little-endian before any read. A buffer under 8 bytes is rejected before getInt(0) is
     * attempted, and the declared length must equal limit() exactly.
     */
    public void checkPacketBasic() throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // short packet
        if (byteBuffer.limit() < 0x08) {
            throw new CompanionUtilPacketCreateException("Packet is too short: less than 8 byte");
        }

        // Length check
        else if (byteBuffer.limit() != byteBuffer.getInt(0)) {
            throw new CompanionUtilPacketCreateException("Packet length differ to Length value");
        }
    }

    public void checkPacketId(int correctType) throws CompanionUtilPacketCreateException {
        if (byteBuffer.getInt(0x04) != correctType) {
            throw new CompanionUtilPacketCreateException("Illegal packet ID! correct=" + correctType + " real=" + byteBuffer.getInt(0x04));
        }
    }

    public void checkPacketMaxSize(int maxSize) throws CompanionUtilPacketCreateException {
        if (byteBuffer.limit() > maxSize) {
            throw new CompanionUtilPacketCreateException("Packet is too long! max=" + maxSize + " real=" + byteBuffer.limit());
        }
    }

    public void checkPacketMinSize(int minSize) throws CompanionUtilPacketCreateException {
        if (byteBuffer.limit() < minSize) {
            throw new CompanionUtilPacketCreateException("Packet is too short! min=" + minSize + " real=" + byteBuffer.limit());
        }
    }

    public void checkPacketSize(int correctSize) throws CompanionUtilPacketCreateException {
        if (byteBuffer.limit() != correctSize) {
            throw new CompanionUtilPacketCreateException("Illegal packet size! correct=" + correctSize + " real=" + byteBuffer.limit());
        }
    }

    public byte[] getByte() {
        return byteBuffer.array();
    }

    public int getID() {
        return byteBuffer.getInt(0x04);
    }

    /**
     * Decodes the field as UTF-8 up to its first zero byte. A field whose first byte is zero
     * yields null, not an empty string.
     */
    public String getStringFromByteBuffer(int start, int length) throws CompanionUtilPacketCreateException {
        String string = null;
        byte[] temp = new byte[length];

        byteBuffer.position(start);
        byteBuffer.get(temp, 0, length);

        if (temp[0] != 0) {
            try {
                string = new String(temp, 0, indexOfNullByte(temp), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
            }
        }
        // Resets position to 0 and limit to capacity, so later relative reads and limit() checks
        // no longer see the previous position or limit.
        byteBuffer.clear();

        return string;
    }

    public int length() {
        return byteBuffer.getInt(0x00);
    }
}
