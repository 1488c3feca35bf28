/*
 * A LinearLayout that reads its size and its left and right margins for each orientation from XML
 * attributes once, at construction. On every measure and every configuration change it scales them
 * by the shared CompanionUtilAdjustRatio value and writes them into its own layout params. Top and
 * bottom margins come from the standard layout attributes and are the same in both orientations.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class CompanionUtilSideMarginLinearLayout extends LinearLayout {

	public CompanionUtilAdjustUtil mAdjustUtil;
	/**
	 * Set in initAttribute; they stay 0 when it returns early.
	 */
	public float mLandLeft = 0;
	public float mLandRight = 0;
	public float mLandTop = 0;
	public float mLandBottom = 0;

	public float mPortLeft = 0;
	public float mPortRight = 0;
	public float mPortTop = 0;
	public float mPortBottom = 0;

	public float mWidth;
	public float mHeight;

	public CompanionUtilSideMarginLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAdjustUtil = new CompanionUtilAdjustUtil(this);
		initAttribute(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int height = View.MeasureSpec.getSize(heightMeasureSpec);
		final int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// Square or wider sizes count as landscape: 1080 by 1920 is portrait, while 1920 by 1080
		// and 1000 by 1000 are not.
		final boolean portrait = height > width;

		resizeMargin(portrait);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final boolean portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		resizeMargin(portrait);
	}

	public final void resizeMargin(boolean portrait) {
		// Does nothing in the layout editor or before the ratio singleton exists.
		if (isInEditMode() || !isReady()) {
			return;
		}
		mAdjustUtil.setRatio(CompanionUtilAdjustRatio.getInstance().getRatio());
		mAdjustUtil.setPadding();

		// Needs the parent to supply margin-capable layout params; the same object is changed and
		// then set back.
		final MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();

		// Only positive sizes are scaled; zero or negative values are copied unchanged, so the
		// negative constants MATCH_PARENT (-1) and WRAP_CONTENT (-2) keep their meaning if stored
		// here.
		if (mHeight > 0) {
			params.height = mAdjustUtil.applyRatio(mHeight);
		} else {
			params.height = (int) mHeight;
		}

		if (mWidth > 0) {
			params.width = mAdjustUtil.applyRatio(mWidth);
		} else {
			params.width = (int) mWidth;
		}

		if (portrait) {
			params.leftMargin = mAdjustUtil.applyRatio(mPortLeft);
			params.rightMargin = mAdjustUtil.applyRatio(mPortRight);
			params.topMargin = mAdjustUtil.applyRatio(mPortTop);
			params.bottomMargin = mAdjustUtil.applyRatio(mPortBottom);
		} else {
			params.leftMargin = mAdjustUtil.applyRatio(mLandLeft);
			params.rightMargin = mAdjustUtil.applyRatio(mLandRight);
			params.topMargin = mAdjustUtil.applyRatio(mLandTop);
			params.bottomMargin = mAdjustUtil.applyRatio(mLandBottom);
		}
		setLayoutParams(params);
	}

	public final void initAttribute(Context context, AttributeSet attrs) {
		if (isInEditMode() || !isReady()) {
			return;
		}
		mAdjustUtil.initAttribute(attrs);
		// Width, height, top and bottom come from the android layout attributes; left and right
		// come from the custom landscape and portrait attributes.
		mHeight = mAdjustUtil.getAndroidAttrPx("layout_height", attrs);
		mWidth = mAdjustUtil.getAndroidAttrPx("layout_width", attrs);
		mLandLeft = mAdjustUtil.getUserAttrPx("landscape_marginLeft", attrs);
		mLandRight = mAdjustUtil.getUserAttrPx("landscape_marginRight", attrs);
		mPortLeft = mAdjustUtil.getUserAttrPx("portrait_marginLeft", attrs);
		mPortRight = mAdjustUtil.getUserAttrPx("portrait_marginRight", attrs);
		mLandTop = mAdjustUtil.getAndroidAttrPx("layout_marginTop", attrs);
		mLandBottom = mAdjustUtil.getAndroidAttrPx("layout_marginBottom", attrs);
		// Portrait reuses the landscape top and bottom, since there are no separate portrait
		// attributes for them.
		mPortTop = mLandTop;
		mPortBottom = mLandBottom;
	}

	/**
	 * Needs both the helper and the ratio singleton; in the constructor the helper is already set,
	 * so there it depends on the singleton alone.
	 */
	public final boolean isReady() {
		if ((mAdjustUtil == null) || (CompanionUtilAdjustRatio.getInstance() == null)) {
			return false;
		}
		return true;
	}
}
