package com.ralverio.companionutil;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Adjust BackgroundImage for use in CompanionUtil.
 *
 */
public class CompanionUtilCustomImageView extends ImageView {
	public static final String TAG = "CompanionUtilCustomImageView";
	
	/**
	 * mResId
	 */
	public int mResId = 0;

	/**
	 * mEnableGarbageCollection
	 */
	public static Boolean mEnableGarbageCollection = null;

	public CompanionUtilCustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads android:src. It stays 0 when src is not set, so isReady is false and the drawable
		// is never swapped for the cached one.
		mResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
		initialize(context);
	}

	/**
	 * Called when this view is attached to a window.
	 */
	@Override
	public void onAttachedToWindow() {
		CompanionUtilLogUtil.d(TAG, "### onAttachedToWindow ###");
		super.onAttachedToWindow();

		if (!isInEditMode()) {
			if (isReady()) {
				// setting Drawable.
				Drawable d = CompanionUtilCustomImageViewManager.INSTANCE.getDrawable(mResId);
				if (d != null) {
					setImageDrawable(d);
					// Each call swaps in a freshly decoded Drawable from the cache file.
					garbageCollection(); // forcible memory release
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (!isInEditMode()) {
			if (isReady()) {
				// resetting Drawable
				Drawable d = CompanionUtilCustomImageViewManager.INSTANCE.getDrawable(mResId);
				if (d != null) {
					setImageDrawable(d);
					garbageCollection(); // forcible memory release
				}
			}
		}
		// The drawable is replaced before super. The cache file is chosen by the current display
		// orientation.
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// clean Drawable.
		setImageDrawable(null);
		garbageCollection(); // forcible memory release
	}

	/**
	 * initialize config.
	 * @param context Context.
	 */
	public final void initialize(Context context) {
		// Static, so the decision is made once per process by the first view constructed.
		if (mEnableGarbageCollection != null) {
			return;
		}
		mEnableGarbageCollection = false;

		// forcible memory release only on API level 18 and below
		if (Build.VERSION.SDK_INT <= 18) {
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				int mem;
				// Large-heap apps get a larger per-app limit, so that limit is the one compared.
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0) {
					// Large heap apps are judged by getLargeMemoryClass().
					mem = am.getLargeMemoryClass();
				} else {
					mem = am.getMemoryClass();
				}
		
				// The condition of size of the memory should be adjusted if necessary.
				if (mem <= 64) {
					mEnableGarbageCollection = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
		    	CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
			}
		}
	}

	/**
	 * isReady.
	 * @return true: ready. false: not ready.
	 */
	public final boolean isReady() {
		return mResId != 0 && CompanionUtilCustomImageViewManager.INSTANCE.isReady();
	}

	/**
	 * forcible memory release
	 */
	public final void garbageCollection() {
		// Unboxes the static flag. initialize runs in the constructor, so it is never null here.
		if (mEnableGarbageCollection) {
			System.gc();
		}
	}
}
