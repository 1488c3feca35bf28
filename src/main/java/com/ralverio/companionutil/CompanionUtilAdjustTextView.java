package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Companion for Android SDK utilities class which adjusting TextView by
 * current screen ratio.
 *
 */
public class CompanionUtilAdjustTextView extends TextView {

    /** Class name for log's output. */
    public static final String TAG = "CompanionUtilAdjustTextView";

    /** Object of CompanionUtilAdjustUtil. */
    public CompanionUtilAdjustUtil mAdjustUtil = new CompanionUtilAdjustUtil(
            this);

    /** Minimum width [pixel]. */
    public float mMinWidth;
    /** Text size [pixel]. */
    public float mTextSize;

    /** Adjusted(By current screen ratio) minimum width [pixel]. */
    public int mRatioMinWidth;
    /** Adjusted(By current screen ratio) text size [pixel]. */
    public int mRatioTextSize;

    /**
     * Constructor.
     *
     * @param context
     *            application context.
     * @param attrs
     *            Reading attribute values from tag.
     */
    public CompanionUtilAdjustTextView(final Context context,
            final AttributeSet attrs) {
        // mAdjustUtil is assigned by its initializer only after super returns, so initAttribute
        // must follow this call, and isReady guards any call made before that.
        super(context, attrs);
        initAttribute(context, attrs);
    }

    /**
     * Resize the view when it is attached to the window.
     *
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    public void onAttachedToWindow() {
        CompanionUtilLogUtil.d(TAG, "### onAttachedToWindow ###");
        super.onAttachedToWindow();
        // Scaling is applied on attach and again on every draw; the change checks in resize keep
        // the repeat calls from rewriting unchanged values.
        resize();
    }

    /**
     * Draw the View on the canvas in specified size.
     *
     * @param canvas
     *            canvas
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    public void onDraw(final Canvas canvas) {
        CompanionUtilLogUtil.d(TAG, "### onDraw ###");
        // resize runs first so sizes changed by a new ratio are set before the base class draws.
        resize();
        // Draw the View on the canvas in specified size to which Android
        // screen size is adjusted by RATIO.
        super.onDraw(canvas);
    }

    /**
     * Resize the view according to current screen. Called when attached
     * and drawn.
     */
    public void resize() {
        // In edit mode (layout tools) do nothing.
        if (isInEditMode()) {
            return;
        }
        // When CompanionUtilAdjustRatio has no instance yet, nothing is scaled and the view keeps
        // the sizes from its layout.
        if (!isReady()) {
            return;
        }

        // Get display ratio.
        mAdjustUtil.setRatio(CompanionUtilAdjustRatio.getInstance().getRatio());

        // Adjust width and height by set current screen ratio.
        mAdjustUtil.setLayoutParams();
        mAdjustUtil.setPadding();

        // Get resized minimum width.
        if (mRatioMinWidth != mAdjustUtil.applyRatio(mMinWidth)) {
            mRatioMinWidth = mAdjustUtil.applyRatio(mMinWidth);
            setMinWidth(mRatioMinWidth);
        }

        // Get a resized text size.
        if (mRatioTextSize != mAdjustUtil.applyRatio(mTextSize)) {
            // applyRatio truncates, so a 15px text size at ratio 1.1 gives 16, not 16.5.
            mRatioTextSize = mAdjustUtil.applyRatio(mTextSize);
            // The size is already in pixels, so PX keeps TextView from scaling it again as sp.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mRatioTextSize);
        }
    }

    /**
     * Read the value of attribute and set own member.
     *
     * @param context
     *            application context.
     * @param attrs
     *            Reading attribute values from tag.
     */
    public final void initAttribute(final Context context,
            final AttributeSet attrs) {
        // In edit mode (layout tools) do nothing.
        if (isInEditMode()) {
            return;
        }
        // If not ready here, mMinWidth and mTextSize stay 0; resize then computes 0, which equals
        // the initial cached 0, and leaves minWidth and text size untouched.
        if (!isReady()) {
            return;
        }

        // Loads layout size, margins and padding into mAdjustUtil before the two text attributes
        // below.
        mAdjustUtil.initAttribute(attrs);
        // Get minimum width.
        mMinWidth = mAdjustUtil.getAndroidAttrPx("minWidth", attrs);

        // Get a text size.
        mTextSize = mAdjustUtil.getAndroidAttrPx("textSize", attrs);
    }

    /**
     * Return whether preparation of CompanionUtilAdjustUtil and 
     * CompanionUtilAdjustRatio was completed.
     *
     * @return true : both were already created. false : either wasn't created yet.
     */
    public final boolean isReady() {
        return mAdjustUtil != null && CompanionUtilAdjustRatio.getInstance() != null;
    }
}
