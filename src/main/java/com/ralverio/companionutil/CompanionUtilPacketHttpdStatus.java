package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed 20-byte packet with ID 22: status at 8, port at 12, and the option bitfield at 16.
 */
public class CompanionUtilPacketHttpdStatus extends CompanionUtilPacket {

    public CompanionUtilPacketHttpdStatus(ByteBuffer buffer) throws CompanionUtilPacketCreateException {
        super.byteBuffer = buffer;

        super.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        super.checkPacketBasic();
        super.checkPacketSize(20);
        super.checkPacketId(22);
    }

    public int getOption() {
        return byteBuffer.getInt(16);
    }

    /**
     * Date format is bits 11-12. For example, option 0x1900 has bit 8 set and gives 3. It returns
     * 0 whenever host information is unsupported.
     */
    public int getOptionDateFormat() {
        if (!isSupportHostInformation()) {
            return 0;
        }

        return (getOption() & 0x1800) >>> 11;
    }

    public int getOptionLanguage() {
        if (!isSupportHostInformation()) {
            return 0;
        }

        // Language is bits 2-7, range 0 to 63.
        return (getOption() & 0xfc) >>> 2;
    }

    // option mask
    public int getOptionOrientation() {
        // Orientation is bits 0-1 and is read even when host information is unsupported.
        return getOption() & 0x03;
    }

    public int getOptionSummertimeSetting() {
        if (!isSupportHostInformation()) {
            return 0;
        }

        // Summer-time setting is bit 10.
        return (getOption() & 0x400) >>> 10;
    }

    public int getOptionTimeFormat() {
        if (!isSupportHostInformation()) {
            return 0;
        }

        // Time format is bit 9.
        return (getOption() & 0x200) >>> 9;
    }

    public int getOptionTimeZoneOffset() {
        int ret;

        if (!isSupportHostInformation()) {
            return 0;
        }

        // 11-bit signed value
        int offset = (getOption() & 0xffe000) >>> 13;
        // Bits 13-23 are read as two's complement. For example, a raw 2047 gives -1 and a raw 1023
        // stays 1023, so the range is -1024 to 1023.
        if (offset >= 1024) {
            offset -= 2048;
        }

        ret = offset;

        return ret;
    }

    public int getPort() {
        return byteBuffer.getInt(12);
    }

    public int getStatus() {
        return byteBuffer.getInt(8);
    }

    public int getStatusHttpd() {
        // Only the low two bits of the status describe the httpd state.
        return getStatus() & 0x03;
    }

    /**
     * Bit 8 gates all the host-information getters.
     */
    public boolean isSupportHostInformation() {
        return (getOption() & 0x100) != 0;
    }

    /**
     * Bit 24 is independent of the host-information flag.
     */
    public boolean isSupportZoom() {
        return (getOption() & 0x1000000) != 0;
    }

    @Override
    public String toString() {

        return new StringBuffer()
                .append("status[" + getStatus() + "],")
                .append("port[" + getPort() + "],")
                .append("option[" + getOption() + "]")
                .toString();
    }
}
