package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Adjust BackgroundImage for use in CompanionUtil.
 * BackgroundImage is scaled to the screen size and cached in files.
 *
 */
public enum CompanionUtilCustomImageViewManager {
	/**
	 * Singleton. All methods below dereference mContext, so callers check isReady first.
	 */
	INSTANCE;
	/**
	 * A tag.
	 */
	public static final String TAG = CompanionUtilCustomImageViewManager.class.getSimpleName();

	/**
	 * context.
	 */
	public Context mContext;
	
	/**
	 * isReady.
	 * @return true is ready.
	 */
	public boolean isReady() {
		return mContext != null;
	}

	/**
	 * Provide MovingBackground Drawable.
	 * @param resId ResourceID.
	 * @return Drawable.
	 */
	public Drawable getDrawable(int resId) {
		// Version of Background cache. The file is recreated when this value is changed.
		float version = 0.35f;

		// Read a cached file.
		Drawable storeImage = getStoredImage(resId, version);
		// Falls through to recreate when the image or version file is missing, unreadable or
		// older.
		if (storeImage != null) {
			return storeImage; 
		}

		// Create the cache when the file is outdated or there was no file.
		getCreateImage(resId, version);
		
		// read a newFile.
		return getStoredImage(resId, version);
	}

	/**
	 * getStoredImage.
	 * @param resId ResourceID.
	 * @param version version
	 * @return Drawable.
	 */
	public final Drawable getStoredImage(int resId, float version) {
		// The version is not part of the name. It is kept in a separate .ver file beside the .png.
		String resourceFileName = resourceFileName(resId, version);
		try {
			// Read the file from the cache. 
			FileInputStream is = mContext.openFileInput(resourceFileName + ".png");
			// Decoded before the version check. A stale image is decoded and then discarded.
			Drawable store = Drawable.createFromStream(is, "");
			is.close();
			
			// If Background cache version is old, forced to re-create the file. 
			is = mContext.openFileInput(resourceFileName + ".ver");

			BufferedReader br;
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line = br.readLine();
			br.close();
			// An empty or missing version line throws here and is caught below, which also returns
			// null.
			float fVer = Float.parseFloat(line);
			// Only an older version invalidates. A newer or equal one is accepted.
			if (fVer < version) {
				return null;
			}
    		CompanionUtilLogUtil.i(TAG, "getStoredImage(): " + resourceFileName);
			return store;
		} catch (FileNotFoundException e) {
    		CompanionUtilLogUtil.i(TAG, "getStoredImage():FileNotFound ");
		} catch (IOException e) {
    		CompanionUtilLogUtil.e(TAG, "getStoredImage():IOException " + e.getMessage());
		} catch (Exception e) {
			// The other unanticipated everything.
    		CompanionUtilLogUtil.e(TAG, "getStoredImage():" + e.getClass().getSimpleName() + " " + e.getMessage());
		}

		// The file does not exist.
		return null;
	}

	/**
	 * resourceFileName.
	 * @param resId ResourceID.
	 * @param version version
	 * @return DrawableName.
	 */
	public final String resourceFileName(int resId, float version) {
		// The file name depends on the screen orientation.
		final String land = CompanionUtilAdjustUtil.isLandscape(CompanionUtilAdjustUtil.getDisplay(mContext)) ? "Land": "Port";
		// For example "Port" plus the id. Each orientation has its own pair of files.
		return land + resId;
	}

	/**
	 * getCreateImage.
	 * @param resId ResourceID.
	 * @param version version
	 */
	public final void getCreateImage(int resId, float version) {
		try {
			final String fileName = resourceFileName(resId, version);
			
			// 25 dp in pixels. At density 2.0 it is 50 px, taken off the usable height.
			final int HARD_INPUT = (int) (25 * mContext.getResources().getDisplayMetrics().density); // height reserved at the top of the screen
			final float hardWidth = CompanionUtilAdjustUtil.getDisplayWidth(mContext); // resize.Max
			final float hardHeight = CompanionUtilAdjustUtil.getDisplayHeight(mContext) - HARD_INPUT; // resize.Max
			
			// Size-check of resource image.
			BitmapFactory.Options bmpOption = new BitmapFactory.Options();
			bmpOption.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(mContext.getResources(), resId, bmpOption);
			
			// Scale of resource.
			CompanionUtilLogUtil.i(TAG, "Hard w:" + hardWidth + " h:" + hardHeight + " BG w:" + bmpOption.outWidth + " h:" + bmpOption.outHeight);
			// A ratio above 1 means the resource is larger than the target area on that axis.
			final float sampleWidth = ( (float)(bmpOption.outWidth) / hardWidth);
			final float sampleHeight = ( (float)(bmpOption.outHeight) / hardHeight);
			
			// resize
			bmpOption = new BitmapFactory.Options();
			// Sampling by at most the smaller ratio keeps both decoded sides at least the target
			// size.
			bmpOption.inSampleSize = getRoundDownPower2(Math.min(sampleWidth, sampleHeight));
			bmpOption.inJustDecodeBounds = false;
			if (Build.VERSION.SDK_INT < 21) {
				bmpOption.inPurgeable = true;
			}
			Bitmap normalBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId, bmpOption);
			float bmpWidth = normalBitmap.getWidth();
			float bmpHeight = normalBitmap.getHeight();
			CompanionUtilLogUtil.i(TAG, "scale w:" + sampleWidth + " h:" + sampleHeight + " scale:" + Math.min(sampleWidth, sampleHeight) + " Sample:" + bmpOption.inSampleSize+ " Bmp w:" + bmpWidth + " h:" + bmpHeight);
			
			final float scaleWidth = (hardWidth / bmpWidth);
			final float scaleHeight = (hardHeight / bmpHeight);
			
			// Extension process of the Background
			final Matrix mx = new Matrix();
			// The larger factor covers the target on both axes. The overflowing axis is cropped
			// below.
			final float maxScalse = Math.max(scaleWidth, scaleHeight);
			mx.postScale(maxScalse, maxScalse);

			CompanionUtilLogUtil.i(TAG, "Matrix scale w:" + scaleWidth + " h:" + scaleHeight + " scale:" + Math.max(scaleWidth, scaleHeight));
			
			// Cut the Bitmap to the aspect ratio of the screen.
			int w, h;
			// Example: 1000x1000 bitmap, 720x1230 target. The scales are 0.72 and 1.23, so w =
			// 720/1.23 = 585, h = 1000, x = 207.
			if (scaleWidth > scaleHeight) {
				w = normalBitmap.getWidth();
				h = (int) (hardHeight / maxScalse);
			} else {
				w = (int) (hardWidth / maxScalse);
				h = normalBitmap.getHeight();
			}
			// Centres the crop. w and h never exceed the bitmap sides, so x and y are not
			// negative.
			final int x = (((int) (bmpWidth)) - w) / 2; // Original Width - Scaled Width
			final int y = (((int) (bmpHeight)) - h) / 2; // Original Height - Scaled Height

			Bitmap croppedBitmap = Bitmap.createBitmap(normalBitmap, x, y, w, h, null, false);
			CompanionUtilLogUtil.i(TAG, "Cut w:" + w + " h:" + h + " scale:" + maxScalse + " Bmp w:" + croppedBitmap.getWidth() + " h:" + croppedBitmap.getHeight());

			//Rescaling Background (Reduce the screen size)
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, (int) hardWidth, (int) hardHeight, true);
			
			CompanionUtilLogUtil.i(TAG, "Bmp(scaled) w:" + scaledBitmap.getWidth() + " h:" + scaledBitmap.getHeight());

			// Save the Window width Background image to use as wallpaper.
			FileOutputStream out = mContext.openFileOutput(fileName + ".png", Context.MODE_PRIVATE);
			// PNG is lossless, so the quality argument is ignored.
			scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();

			if (!scaledBitmap.isRecycled()) {
				scaledBitmap.recycle();
			}

			// Write the version number of the cache to its own file.
			out = mContext.openFileOutput(fileName + ".ver", Context.MODE_PRIVATE);
			try {
				// For example "0.35", read back by Float.parseFloat in getStoredImage.
				byte[] versionNum = (version + "").getBytes("UTF-8");
				out.write(versionNum);
			} finally {
				out.close();
			}
			CompanionUtilLogUtil.i(TAG, "getCreateImage():Create New StoreImage " + fileName);   
		} catch (IOException e) {
    		// Failures are only logged. getDrawable then reads again and may return null.
    		CompanionUtilLogUtil.e(TAG, "getCreateImage():IOException" + e.getMessage());
		} catch (Exception e) {
			// The other unanticipated everything.
    		CompanionUtilLogUtil.e(TAG, "getCreateImage():" + e.getClass().getSimpleName() + " " + e.getMessage());   
		}
	}

	/**
	 * Largest power of two below value, at least 1. 1.22 gives 1 and 2.78 gives 2. An exact power
	 * gives half: 4.0 gives 2.
	 */
	public static int getRoundDownPower2(float value) {
		int roundDown = 1;
		while (roundDown < value) {
			roundDown *= 2;
		}
		return Math.max(1, roundDown / 2);
	}
}
