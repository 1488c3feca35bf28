package com.draratro.snei.np.android.sso.share.util;

/**
 * Utility class for handling byte array related operations
 * 
 */
public class ByteUtils {

    public static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Hex-encodes the whole array with lowercase digits.
	 */
	public static String byteArrayToHexString(byte[] in) {
		return byteArrayToHexString(in, 0, in.length, HEX_DIGITS);
	}

    /**
     * Gets the hex string presentation of the specified value.
     * 
     * @param in src
     * @param offset offset
     * @param end end range
     * @param digits a 16 elements char array
     * @return the hex string of the bytes between offset and end
     */
    public static String byteArrayToHexString(byte[] in, int offset, int end, char[] digits) {
        // offset equal to end is allowed and yields an empty string.
        if (offset > end) {
            throw new IllegalArgumentException();
        }
        /**
         * If offset is not in the range between zero and the length of this
         * byte[], shall throws an exception.
         */
        int size = in.length;
        if (offset < 0 || offset > size) {
            throw new ArrayIndexOutOfBoundsException();
        }
        if (digits.length != 16) {
            throw new IllegalArgumentException();
        }
        /**
         * The provided length shall not exceed the maximum size of byte[].
         */
        if (end > size) {
            // An end past the array is clamped rather than rejected, so passing Integer.MAX_VALUE
            // converts up to the last byte.
            end = size;
        }
        StringBuilder result = new StringBuilder((end - offset) * 2);
        for (int i = offset; i < end; i++) {
            // Masking with 255 before shifting stops sign extension, so byte -1 gives digits[15]
            // twice, i.e. "ff".
            result.append(digits[(in[i] & 255) >>> 4]);
            result.append(digits[in[i] & 15]);
        }
        return result.toString();
    }
}
