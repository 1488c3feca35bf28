package com.ralverio.companionutil;

/**
 * Manages log output
 * NOTE : All log methods are empty, so nothing is output.
 */
public class CompanionUtilLogUtil {

	/**
	 * Log output (debug)
	 * @param MsgTag : tag
	 * @param MsgText : output message
	 */
	public  static void d(String MsgTag, String MsgText) {
	}

	/**
	 * Log output (error)
	 * @param MsgTag : tag
	 * @param MsgText : output message
	 */
	public static void e(String MsgTag, String MsgText) {
	}

	/**
	 * Log output (info)
	 * @param MsgTag : tag
	 * @param MsgText : output message
	 */
	public static void i(String MsgTag, String MsgText) {
	}

	/**
	 * Log output (verbose)
	 * @param MsgTag : tag
	 * @param MsgText : output message
	 */
	public static void v(String MsgTag, String MsgText) {
	}

	/**
	 * Log output (warning)
	 * @param MsgTag : tag
	 * @param MsgText : output message
	 */
	public static void w(String MsgTag, String MsgText) {
	}
}
