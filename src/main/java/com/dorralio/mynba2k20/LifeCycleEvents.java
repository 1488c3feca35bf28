package com.dorralio.mynba2k20;

import android.content.Intent;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * LifeCycleEvents
 *
 * The game activity's base. It hands the activity's lifecycle, activity results, new intents and
 * input events to the native game, and holds the game's view inside a layout with an id, to which
 * the embedded web and video views add their fragments.
 */
public class LifeCycleEvents extends CDAndroidJavaUtils
{
	protected static boolean mHasNEON = false;
	protected static boolean mLibrariesLoaded = false;

	private static LifeCycleEvents mGameInstance;
	private View mGameView;

	public static LifeCycleEvents getGameInstance() {
		return mGameInstance;
	}

	public static boolean isSharedLibraryLoaded() {
		return mLibrariesLoaded;
	}

	public View getCurrentView() {
		return mGameView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGameInstance = this;

		FrameLayout layout = new FrameLayout(this);
		layout.setId(View.generateViewId());
		mGameView = new SurfaceView(this);
		mGameView.setFocusable(true);
		mGameView.setFocusableInTouchMode(true);
		mGameView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean handled = false;
				for (int i = 0; i < event.getPointerCount(); i++) {
					int action = (i == event.getActionIndex()) ? event.getActionMasked() : MotionEvent.ACTION_MOVE;
					handled |= CDAndroidNativeCalls.onTouchEvent(event.getPointerId(i), action, event.getToolType(i), event.getButtonState(),
						event.getMetaState(), event.getX(i), event.getY(i), event.getEventTime(),
						event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN), event.getFlags(), event.getDeviceId());
				}
				return handled;
			}
		});
		layout.addView(mGameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);
		mGameView.requestFocus();

		CDAndroidNativeCalls.onCreate(this, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		CDAndroidNativeCalls.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CDAndroidNativeCalls.onResume();
	}

	@Override
	protected void onPause() {
		CDAndroidNativeCalls.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		CDAndroidNativeCalls.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		CDAndroidNativeCalls.onDestroy();
		if (mGameInstance == this)
			mGameInstance = null;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		CDAndroidNativeCalls.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CDAndroidNativeCalls.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		CDAndroidNativeCalls.onNewIntent(this, intent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int gamepad = event.isFromSource(InputDevice.SOURCE_GAMEPAD) ? event.getDeviceId() : -1;
		if (gamepad != -1 && event.getAction() == KeyEvent.ACTION_DOWN)
			CDAndroidNativeCalls.onGamepadButtonEvent(gamepad);
		if (CDAndroidNativeCalls.onKeyEvent(event.getAction(), event.getKeyCode(), event.getUnicodeChar(), event.getScanCode(),
				event.getRepeatCount(), event.getMetaState(), gamepad, 0, event.getCharacters(), event.getEventTime()))
			return true;
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if (event.isFromSource(InputDevice.SOURCE_JOYSTICK) && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			CDAndroidNativeCalls.onJoystickEvent(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y),
				event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ));
			return true;
		}
		return super.dispatchGenericMotionEvent(event);
	}
}
