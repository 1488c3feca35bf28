/*
 * Declares the JNI boundary between this Java layer and the game's native library; the class keeps
 * no state. Java code hands results to native through the typed deliver methods and tags each
 * value with one of the ANDROID_DELIVER ids, as AdjustGlue does for attribution bundles. The other
 * natives forward input events, activity lifecycle, HTTP and purchase results, and EGL setup.
 * Every method is static native, so the library that implements them has to be loaded before the
 * first call, or Java throws UnsatisfiedLinkError.
 */
package com.dorralio.mynba2k20;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CDAndroidNativeCalls
{
	//
	//- Deliver calls
	//
	public static final int ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN = 1;
	/**
	 * Each deliver id is passed as the which argument of a deliver call, and native code receives
	 * only the number. An id must therefore stay unique and match the native side's numbering; the
	 * ids declared here are all distinct.
	 */
	public static final int ANDROID_DELIVER_FACEBOOK_EXPIRES = 2;
	public static final int ANDROID_DELIVER_FACEBOOK_SUCCESS = 3;
	public static final int ANDROID_DELIVER_FACEBOOK_CANCELED = 4;
	public static final int ANDROID_DELIVER_FACEBOOK_DIALOG_ERROR_MSG = 5;
	public static final int ANDROID_DELIVER_FACEBOOK_ERROR_MSG = 6;
	public static final int ANDROID_DELIVER_FACEBOOK_JOIN_SUCCESS = 7;
	public static final int ANDROID_DELIVER_FACEBOOK_JOIN_CANCELED = 8;

	public static final int ANDROID_DELIVER_PURCHASE_ITEM_LIST_RESPONSE = 9;
	public static final int ANDROID_DELIVER_PURCHASE_ITEM_LIST_DELIVERED= 10;
	public static final int ANDROID_DELIVER_PURCHASE_SDK_AVAILABLE = 11;
	public static final int ANDROID_DELIVER_PURCHASE_CLEAR_ENTITLEMENTS= 12;
	public static final int ANDROID_DELIVER_PURCHASE_ENTITLED_SKU = 13;
	public static final int ANDROID_DELIVER_PURCHASE_END_ENTITLEMENTS= 14;

	public static final int ANDROID_DELIVER_GAMECIRCLE_READY = 15;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_DESCRIPTION = 16;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_TITLE = 17;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_POINTS = 18;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_PROGRESS = 19;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_HIDDEN = 20;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_UNLOCKED = 21;
	public static final int ANDROID_DELIVER_GAMECIRCLE_FETCH_DONE = 22;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ERROR = 23;
	public static final int ANDROID_DELIVER_GAMECIRCLE_PLAYER_ALIAS = 24;
	public static final int ANDROID_DELIVER_GAMECIRCLE_UPDATE_DONE = 25;

	public static final int ANDROID_DELIVER_EXIT_GAME = 26;
	public static final int ANDROID_DELIVER_PLAYHAVEN_STRING = 27;
	public static final int ANDROID_DELIVER_FACEBOOK_PERMISSION_RESULT = 28;
	public static final int ANDROID_DELIVER_FACEBOOK_PICK_FRIENDS_RESULT = 29;
	public static final int ANDROID_DELIVER_FACEBOOK_PICKED_FRIEND = 30;

	public static final int ANDROID_DELIVER_SOFT_KEYBOARD_RESULT = 31;
	public static final int ANDROID_DELIVER_MY2K_SSO_RESULT = 32;

	/**
	 * Listed out of numeric order (35 comes before 34), so check the values rather than the
	 * position when adding a new id.
	 */
	public static final int ANDROID_DELIVER_DEEP_LINK = 35;
	public static final int ANDROID_DELIVER_PURCHASE_OBJECT = 34;
	public static final int ANDROID_DELIVER_AMAZON_MESSAGING_DEVICE_ID = 36;
	//Google
	public static final int ANDROID_DELIVER_GOOGLE_GAME_CONNECTED = 37;
	public static final int ANDROID_DELIVER_GOOGLE_GAME_DISCONNECTED = 38;
	public static final int ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED = 39;
	public static final int ANDROID_DELIVER_GOOGLE_ACHIEVEMENT = 40;
	public static final int ANDROID_DELIVER_GOOGLE_LOADED_ACHIEVEMENTS = 41;

	public static final int ANDROID_DELIVER_GOOGLE_ACHIEVEMENT_UPDATED = 42;

	public static final int ANDROID_DELIVER_GOOGLE_GAME_FRIEND = 43;
	public static final int ANDROID_DELIVER_GOOGLE_GAME_FRIENDS_DONE = 44;

	public static final int ANDROID_DELIVER_GCM_REGISTERED = 45;
	public static final int ANDROID_DELIVER_GCM_UNREGISTERED= 46;
	public static final int ANDROID_DELIVER_GCM_ERROR = 47;
	public static final int ANDROID_DELIVER_GCM_RECOVERABLE_ERROR= 48;
	public static final int ANDROID_DELIVER_GCM_DELETED= 49;

	public static final int ANDROID_DELIVER_GOOGLE_SIGNED_OUT = 50;
	public static final int ANDROID_DELIVER_GOOGLE_LOGIN_CANCELED = 51;
	public static final int ANDROID_DELIVER_SONY_PSN = 52;
	public static final int ANDROID_DELIVER_XBOX_LIVE = 53;
	public static final int ANDROID_DELIVER_STEAM = 54;
	public static final int ANDROID_DELIVER_EMBEDDED_WEB_VIEW = 55;
	public static final int ANDROID_DELIVER_EMBEDDED_VIDEO_VIEW = 56;
	public static final int ANDROID_DELIVER_ALERT_BUTTON_PRESS = 57;
	public static final int ANDROID_DELIVER_SURFACE_TEXTURE_FRAME_AVAILABLE = 58;
	public static final int ANDROID_DELIVER_ZXING = 59;
	public static final int ANDROID_DELIVER_AD_COLONY = 60;
	public static final int ANDROID_DELIVER_NFC_RECORDS = 61;
	public static final int ANDROID_DELIVER_PERMISSION_REQUEST_RESULT = 62;
	public static final int ANDROID_DELIVER_EMBEDDED_CAMERA_PREVIEW = 63;
	public static final int ANDROID_DELIVER_AMAZON_STORE_BUNDLE = 64;
	public static final int ANDROID_DELIVER_ADJUST_ATTRIBUTION = 65;
	public static final int ANDROID_DELIVER_ADVERTISING_ID = 66;
	public static final int ANDROID_DELIVER_FCM_REGISTERED = 67;
	public static final int ANDROID_DELIVER_IRONSOURCE = 68;
	public static final int ANDROID_DELIVER_GENERAL_DEEP_LINKING = 69;
	public static final int ANDROID_DELIVER_SAFE_TO_CONTINUE = 70;
	/**
	 * This is the highest deliver id so far; a new id needs a value not already used above.
	 */
	public static final int ANDROID_DELIVER_NETWORK_CONNECTIVITY_TYPE = 71;

	/**
	 * Billing result codes form a separate set starting at 0 that overlaps the deliver ids
	 * numerically, so a number means a billing result only where a billing code is expected.
	 */
	public static final int ANDROID_BILLING_RESPONSE_RESULT_OK					= 0;       	// success
	public static final int ANDROID_BILLING_RESPONSE_RESULT_USER_CANCELED		= 1;       	// User pressed back or canceled a dialog
	public static final int ANDROID_BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE	= 3;		// Billing API version is not supported for the type requested
	public static final int ANDROID_BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE	= 4;		// Requested product is not available for purchase
	public static final int ANDROID_BILLING_RESPONSE_RESULT_DEVELOPER_ERROR		= 5;		// Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
	public static final int ANDROID_BILLING_RESPONSE_RESULT_ERROR				= 6;		// Fatal error during the API action
	public static final int ANDROID_BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED	= 7;      	// Failure to purchase since item is already owned
	public static final int ANDROID_BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED		= 8;      	// Failure to consume since item is not owned
	public static final int ANDROID_BILLING_RESPONSE_RESULT_PURCHASE_PENDING	= 9;      	// Purchase is still in pending state

	/**
	 * The input natives take raw event fields as primitives rather than MotionEvent or KeyEvent
	 * objects, so the caller unpacks each event before the call.
	 */
	public static native void onGamepadButtonEvent(int deviceId);
	/**
	 * onKeyEvent and onTouchEvent return a boolean produced by native code back to their Java
	 * caller.
	 */
	public static native boolean onKeyEvent(int action, int keyCode, int uchar, int scanCode, int buttonState, int modifiers, int gamepadDeviceId, int toolType, String characters, long stateChanged);
	public static native boolean onTouchEvent(int type, int action, int toolType, int buttonState, int modifierFlags, float x, float y, long timestamp, boolean touchscreen, int flags,  int deviceID);

	public static native void onJoystickEvent(float left_x, float left_y, float right_x, float right_y);
	/**
	 * The byte count is passed separately from the string. For non-ASCII text it can differ from
	 * String.length(), so a caller cannot substitute the string's length.
	 */
	public static native void onTextChanged(String theString, int byteCount);
	public static native boolean onEmbeddedBrowserEvent(int event, String userAgent);
	public static native void onSensorChanged(int sensorType, long timestamp, float one, float two, float three, int accuracy);

	public static native void setHTTPProcessInstance(long id, Object response);
	/**
	 * These are named after Activity callbacks; of them, onCreate, onStart, onNewIntent and
	 * onActivityResult take the Activity and the rest do not.
	 */
	public static native void onSaveInstanceState(Bundle savedInstance);
	public static native void onStop();
	public static native void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
	public static native void onResume();
	public static native void onPause();
	public static native void onStart(Activity activity);
	public static native void onCreate(Activity activity, Bundle savedInstance);
	public static native void onNewIntent(Activity activity, Intent intent);
	public static native void onDestroy();
	/**
	 * HTTP results come back as a raw byte buffer plus status, header and method strings, keyed by
	 * a long.
	 */
	public static native void deliverHTTPResults(long key, byte[] buffer, int emscriptenCode, String status, String headers, String method);
	/**
	 * Consumption results carry an untyped map Object and a restored flag in addition to the
	 * response code, SKU and order id.
	 */
	public static native void deliverConsumptionResponse(int responseCode, String sku, String orderID, Object consumptionMap, boolean restored, int innerResponse);
	public static native void deliverPurchaseResponse(int responseCode, String sku, String orderID, String receiptBase64);
	/**
	 * The typed deliver methods all take the same which ids; the method chosen fixes the Java type
	 * of the value that native code receives.
	 */
	public static native void deliverString(int which, String value);
	public static native void deliverDouble(int which, double value);
	public static native void deliverLong(int which, long value);
	public static native void deliverObject(int which, Object value);
	public static native void deliverBoolean(int which, boolean value);
	public static native void deliverBundle(int which, Bundle value);
	public static native void deliverBundleArray(int which, Bundle[] value);
	/**
	 * All price fields, including the micros amount, are passed as strings, so no number parsing
	 * happens on the Java side of this call.
	 */
	public static native void deliverPurchaseItemDescription(String sku, String title, String description, String price, String price_currency_code, String price_amount_micros,String subscription_period,String introductory_price_amount);

	//On EGL success call this
	public static native void initalizeEGLSuccessful(int version, int renderable, int red, int green, int blue, int depth);
	/**
	 * The string comes from native code; this class holds no copy of it.
	 */
	public static native String returnGooglePlayPublicKey();

	/**
	 * Carries the EGL version, renderable type, and red and blue sizes alongside two untyped
	 * params. The arguments are positional, so swapping two ints here is not caught at compile
	 * time.
	 */
	public static native void lifeCycleEvent(int eventType, Object param_1, Object param_2, int EGLVersion, int EGLRenderableType, int EGLRedSize, int EGLBlueSize);
}
