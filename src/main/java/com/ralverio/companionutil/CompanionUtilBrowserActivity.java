package com.ralverio.companionutil;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.draratro.snei.np.android.sso.client.BrowserActivity;

import java.lang.ref.WeakReference;

/**
 * Companion browser activity.
 *
 */
public class CompanionUtilBrowserActivity extends BrowserActivity {

	/**
	 * Messages with what == 1 drive the loading-image rotation. The handler keeps only a weak
	 * reference, so a pending message does not keep a closed activity alive.
	 */
	public final MyHandler mHandler = new MyHandler(this);
	public float mDegree = 0F;
	public Bitmap mLoadingBitmap;

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Apply the theme mainly for status bar.
		setTheme(R.style.CompanionUtil_Legacy_Theme_NoActionBar_Translucent);

		// Runs after setTheme so the status bar colour is applied on top of the translucent theme.
		CompanionUtilBaseActivity.setStatusBarColor(this, getWindow());
		updateView();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stops the rotation loop while the activity is not visible. onStart starts it again.
		mHandler.removeMessages(1);
	}

	@Override
	public void onStart() {
		super.onStart();

		// rotateProgressImage() for ProgressImage
		mHandler.removeMessages(1);
		// First frame comes 40 ms after start. From then on rotateProgressImage reschedules itself
		// until onStop removes the message.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 40);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	public final void updateView() {

		int resId = R_layout("companionutil_layout_activity_signin_browser");
		setContentView(resId);
	}

	// called by Button.
	public void onButtonCancelClick(View v) {
		// finish() on cancel button pressed event
		finish();
	}

	
	/**
	 * 
	 * change Rotation Image(ProgressImage)
	 * 
	 */
	public final void rotateProgressImage() {
	    final int resId = R_id("com_ralverio_companionutil_id_phone_loading_image_view");
	    final ImageView image = (ImageView)findViewById(resId);

	    // The loading image may be absent from the layout. The loop still reschedules below, so it
	    // keeps polling every 40 ms.
	    if (image != null) {

	    	// for ProgressImage of Rotation
	    	if (mLoadingBitmap == null) {
	    		// Decoded once on the first frame and reused for every later frame.
	    		mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R_drawable("companionutil_drawable_podracer_loading_blue"));
	    	}

	    	final int width = mLoadingBitmap.getWidth();
	    	final int height = mLoadingBitmap.getHeight();
	    	// Maps bitmap pixels to view pixels. Before layout the view size is 0, so the scale is
	    	// 0 and nothing is drawn.
	    	final float scaleWidth = (float)(image.getWidth()) / (float)(width);
	    	final float scaleHeight = (float)(image.getHeight()) / (float)(height);
	    	
	    	final Matrix mx = new Matrix();
	    	// The pivot is the bitmap centre in bitmap coordinates, so rotation must come before
	    	// postScale.
	    	mx.postRotate(mDegree, (float)width/2, (float)height/2); // rotates the ProgressImage(circular image)
	    	mx.postScale(scaleWidth, scaleHeight);    // ProgressImage scale to fit the view
	    	// 12 degrees every 40 ms gives 30 frames per turn, one turn in 1.2 s. The angle keeps
	    	// growing and is never wrapped.
	    	mDegree += 12;         // rotation step per frame
	        image.setScaleType(ImageView.ScaleType.MATRIX); // Change the Rotation of the ProgressImage
	        image.setImageMatrix(mx);
	    }
	    
	    // continue ProgressImage Rotation
	    mHandler.removeMessages(1);
	    // removeMessages just above keeps at most one frame message pending.
	    mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 40);
	}

	public final int R_drawable(final String name) {
		return CompanionUtilResource.getResourceId(this, "drawable", name);
	}

	public final int R_id(final String name) {
		return CompanionUtilResource.getResourceId(this, "id", name);
	}

	public final int R_layout(final String name) {
		return CompanionUtilResource.getResourceId(this, "layout", name);
	}

	/**
	 * Handler that drives the ProgressImage rotation without holding a strong reference to the activity.
	 */
	private static class MyHandler extends Handler{
		/**
		 * Reference of the container activity.
		 */
		public final WeakReference<CompanionUtilBrowserActivity> mActivity;

		/**
		 * 
		 * @param activity
		 *            Reference of the container activity.
		 */
		private MyHandler(final CompanionUtilBrowserActivity activity) {
			mActivity = new WeakReference<CompanionUtilBrowserActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final CompanionUtilBrowserActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}

			// Frames are dropped once finishing begins, which ends the loop.
			if (activity.isFinishing()) {
				return;
			}

			switch (msg.what) {
				case 1:
        			// change Rotation Image(ProgressImage)
    				activity.rotateProgressImage();
					break;
			}
		}
	}

	@Override
	public boolean isCancelTaskOnSecondResume() {
		return false;
	}

	@Override
	public void finish() {
		super.finish();
		// Removes the close animation. Back and the cancel button both pass through here.
		overridePendingTransition(0, 0);
	}
}
