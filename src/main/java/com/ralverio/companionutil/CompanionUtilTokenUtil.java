package com.ralverio.companionutil;

/**
 * トークンの変換を行うクラスです。
 */
public class CompanionUtilTokenUtil {
	public static final String TAG = CompanionUtilTokenUtil.class.getSimpleName();

	static {
		// Runs once, when the class is first initialised. A missing library makes that
		// initialisation fail with UnsatisfiedLinkError.
		System.loadLibrary("scecompanionutil");
	}

	/**
	 * Access tokenを変換します。
	 * 
	 * @param accessToken Access token
	 * @return 変換後のAccess token
	 */
	public static String invert(String accessToken) {
		String result = sceInvert(accessToken);

		// トークンの値はログに出力しない
		CompanionUtilLogUtil.i(TAG + ":invert", "inverted");

		return result;
	}

	public static native String sceInvert(String accessToken);
}
