package com.ralverio.companionutil;

public class CompanionUtilResult {

	/**
	 * @param result error code
	 * @return converted error code
	 */
	public static int convertErrorCode(int result) {
		int key = 0;
		// Codes without a type in the top four bits are mapped into the 0x80F80000 range.
		if(0 == (0xF0000000 & result)) {
			// The top four bits are replaced, e.g. 0x00001234 becomes 0x80F81234.
			key = 0x80F80000 | (result & 0x0FFFFFFF);
		} else {
			key = result;
		}
		return key;
	}
}
