package com.dorralio.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorralio.mynba2k20.CDAndroidNativeCalls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native game (libmynba2k20), which is not had here: a Robolectric shadow of
 * {@link CDAndroidNativeCalls}. Each call into native code is printed with its arguments and kept,
 * in order, for tests to read. It answers what lets the Java side go on: true from
 * onEmbeddedBrowserEvent, so that a page loads, and false from the input events.
 */
@Implements(CDAndroidNativeCalls.class)
public class NativeGame {
	/** One call into native code. */
	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				if (i > 0)
					text.append(", ");
				if (arg instanceof byte[])
					text.append("byte[").append(((byte[]) arg).length).append(']');
				else if (arg instanceof Object[])
					text.append(Arrays.toString((Object[]) arg));
				else if (arg instanceof Bundle)
					text.append(((Bundle) arg).keySet().isEmpty() ? "Bundle[]" : arg.toString());
				else
					text.append(arg);
			}
			return text.append(')').toString();
		}
	}

	private static final List<Call> calls = new ArrayList<>();

	/** What onEmbeddedBrowserEvent answers: true unless a test sets it. */
	public static boolean browserEventAnswer = true;

	/** The calls that reached native code so far, oldest first. */
	public static synchronized List<Call> calls() {
		return new ArrayList<>(calls);
	}

	/** The calls with this name, oldest first. */
	public static synchronized List<Call> calls(String name) {
		List<Call> found = new ArrayList<>();
		for (Call call : calls)
			if (call.name.equals(name))
				found.add(call);
		return found;
	}

	/** Forgets the calls; the phone calls it at each start. */
	public static synchronized void reset() {
		calls.clear();
		browserEventAnswer = true;
	}

	private static void record(String name, Object... args) {
		Call call = new Call(name, args);
		synchronized (NativeGame.class) {
			calls.add(call);
		}
		System.out.println("native: " + call);
	}

	@Implementation
	protected static void onGamepadButtonEvent(int deviceId) {
		record("onGamepadButtonEvent", deviceId);
	}

	@Implementation
	protected static boolean onKeyEvent(int action, int keyCode, int uchar, int scanCode, int buttonState, int modifiers, int gamepadDeviceId, int toolType, String characters, long stateChanged) {
		record("onKeyEvent", action, keyCode, uchar, scanCode, buttonState, modifiers, gamepadDeviceId, toolType, characters, stateChanged);
		return false;
	}

	@Implementation
	protected static boolean onTouchEvent(int type, int action, int toolType, int buttonState, int modifierFlags, float x, float y, long timestamp, boolean touchscreen, int flags, int deviceID) {
		record("onTouchEvent", type, action, toolType, buttonState, modifierFlags, x, y, timestamp, touchscreen, flags, deviceID);
		return false;
	}

	@Implementation
	protected static void onJoystickEvent(float left_x, float left_y, float right_x, float right_y) {
		record("onJoystickEvent", left_x, left_y, right_x, right_y);
	}

	@Implementation
	protected static void onTextChanged(String theString, int byteCount) {
		record("onTextChanged", theString, byteCount);
	}

	@Implementation
	protected static boolean onEmbeddedBrowserEvent(int event, String userAgent) {
		record("onEmbeddedBrowserEvent", event, userAgent);
		return browserEventAnswer;
	}

	@Implementation
	protected static void onSensorChanged(int sensorType, long timestamp, float one, float two, float three, int accuracy) {
		record("onSensorChanged", sensorType, timestamp, one, two, three, accuracy);
	}

	@Implementation
	protected static void setHTTPProcessInstance(long id, Object response) {
		record("setHTTPProcessInstance", id, response);
	}

	@Implementation
	protected static void onSaveInstanceState(Bundle savedInstance) {
		record("onSaveInstanceState", savedInstance);
	}

	@Implementation
	protected static void onStop() {
		record("onStop");
	}

	@Implementation
	protected static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		record("onActivityResult", activity, requestCode, resultCode, data);
	}

	@Implementation
	protected static void onResume() {
		record("onResume");
	}

	@Implementation
	protected static void onPause() {
		record("onPause");
	}

	@Implementation
	protected static void onStart(Activity activity) {
		record("onStart", activity);
	}

	@Implementation
	protected static void onCreate(Activity activity, Bundle savedInstance) {
		record("onCreate", activity, savedInstance);
	}

	@Implementation
	protected static void onNewIntent(Activity activity, Intent intent) {
		record("onNewIntent", activity, intent);
	}

	@Implementation
	protected static void onDestroy() {
		record("onDestroy");
	}

	@Implementation
	protected static void deliverHTTPResults(long key, byte[] buffer, int emscriptenCode, String status, String headers, String method) {
		record("deliverHTTPResults", key, buffer, emscriptenCode, status, headers, method);
	}

	@Implementation
	protected static void deliverConsumptionResponse(int responseCode, String sku, String orderID, Object consumptionMap, boolean restored, int innerResponse) {
		record("deliverConsumptionResponse", responseCode, sku, orderID, consumptionMap, restored, innerResponse);
	}

	@Implementation
	protected static void deliverPurchaseResponse(int responseCode, String sku, String orderID, String receiptBase64) {
		record("deliverPurchaseResponse", responseCode, sku, orderID, receiptBase64);
	}

	@Implementation
	protected static void deliverString(int which, String value) {
		record("deliverString", which, value);
	}

	@Implementation
	protected static void deliverDouble(int which, double value) {
		record("deliverDouble", which, value);
	}

	@Implementation
	protected static void deliverLong(int which, long value) {
		record("deliverLong", which, value);
	}

	@Implementation
	protected static void deliverObject(int which, Object value) {
		record("deliverObject", which, value);
	}

	@Implementation
	protected static void deliverBoolean(int which, boolean value) {
		record("deliverBoolean", which, value);
	}

	@Implementation
	protected static void deliverBundle(int which, Bundle value) {
		record("deliverBundle", which, value);
	}

	@Implementation
	protected static void deliverBundleArray(int which, Bundle[] value) {
		record("deliverBundleArray", which, value);
	}

	@Implementation
	protected static void deliverPurchaseItemDescription(String sku, String title, String description, String price, String price_currency_code, String price_amount_micros, String subscription_period, String introductory_price_amount) {
		record("deliverPurchaseItemDescription", sku, title, description, price, price_currency_code, price_amount_micros, subscription_period, introductory_price_amount);
	}

	@Implementation
	protected static void initalizeEGLSuccessful(int version, int renderable, int red, int green, int blue, int depth) {
		record("initalizeEGLSuccessful", version, renderable, red, green, blue, depth);
	}

	@Implementation
	protected static String returnGooglePlayPublicKey() {
		record("returnGooglePlayPublicKey");
		return System.getProperty("stubs.playPublicKey");
	}

	@Implementation
	protected static void lifeCycleEvent(int eventType, Object param_1, Object param_2, int EGLVersion, int EGLRenderableType, int EGLRedSize, int EGLBlueSize) {
		record("lifeCycleEvent", eventType, param_1, param_2, EGLVersion, EGLRenderableType, EGLRedSize, EGLBlueSize);
	}
}
