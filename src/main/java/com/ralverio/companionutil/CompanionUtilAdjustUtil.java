package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Keeps a view's layout attributes, converted once to pixels, and rescales them by mRatio each
 * time the setters run; scaled paddings are cached so unchanged results are not written back.
 */
public class CompanionUtilAdjustUtil {

    /** Object of View whose size is adjusted. */
    public View mView;

    /** Height [pixel]. */
    public float mHeight;
    /** Width [pixel]. */
    public float mWidth;
    /** Left margin [pixel]. */
    public float mMarginLeft;
    /** Right margin [pixel]. */
    public float mMarginRight;
    /** Top margin [pixel]. */
    public float mMarginTop;
    /** Bottom margin [pixel]. */
    public float mMarginBottom;
    /** Left padding [pixel]. */
    public float mPaddingLeft;
    /** Right padding [pixel]. */
    public float mPaddingRight;
    /** Top padding [pixel]. */
    public float mPaddingTop;
    /** Bottom padding [pixel]. */
    public float mPaddingBottom;

    /** Adjusted left padding (by display ratio) [pixel]. */
    public int mRatioPaddingLeft;
    /** Adjusted top padding (by display ratio) [pixel]. */
    public int mRatioPaddingTop;
    /** Adjusted right padding (by display ratio) [pixel]. */
    public int mRatioPaddingRight;
    /** Adjusted bottom padding (by display ratio) [pixel]. */
    public int mRatioPaddingBottom;

    /** Display ratio. */
    public float mRatio = 1;

    /** Screen density associate with the resource system. */
    public float mDensity;
    /** Display scaled density basically associating with the resource system. */
    public float mScaleDensity;

    /**
     * Constructor.
     *
     * @param view
     *            View class to adjust.
     */
    public CompanionUtilAdjustUtil(final View view) {
        // Density and scaled density are read only here, so later changes to display metrics or
        // font scale are not seen by this instance.
        mView = view;
        // Get display's density.
        mDensity = mView.getResources().getDisplayMetrics().density;
        // Get display's scaled density.
        mScaleDensity = mView.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Set display ratio.
     *
     * @param ratio
     *            display ratio.
     */
    public void setRatio(final float ratio) {
        // The value is not checked; a ratio of 0 makes every scaled size 0.
        mRatio = ratio;
    }

    /**
     * Return value that adjusted input value by display ratio.
     *
     * @param value
     *            value [pixel].
     * @return adjusted value with display ratio [pixel].
     */
    public int applyRatio(final float value) {
        // The cast truncates toward zero: 33px at ratio 1.5 gives 49, and -3.5 gives -3.
        return (int) (value * mRatio);
    }

    /**
     * Adjust size and margin value by display ratio.
     */
    public void setLayoutParams() {
        // Get original parameter.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mView
                .getLayoutParams();
        int oldHeight = lp.height;
        int oldWidth = lp.width;
        // Adjust Height.
        if (mHeight > 0) {
            // Only positive sizes are scaled; 0 and negative values such as MATCH_PARENT (-1) and
            // WRAP_CONTENT (-2) are copied as is. The cast to MarginLayoutParams above throws
            // ClassCastException if the parent supplies plain LayoutParams.
            lp.height = applyRatio(mHeight);
        } else {
            lp.height = (int) mHeight;
        }

        // Adjust Width.
        if (mWidth > 0) {
            lp.width = applyRatio(mWidth);
        } else {
            lp.width = (int) mWidth;
        }

        // When unchanged, it will not set.
        if (lp.height == oldHeight && lp.width == oldWidth
                && lp.leftMargin == applyRatio(mMarginLeft)
                && lp.rightMargin == applyRatio(mMarginRight)
                && lp.topMargin == applyRatio(mMarginTop)
                && lp.bottomMargin == applyRatio(mMarginBottom)) {
            return;
        }

        // Set adjusted margin.
        lp.leftMargin = applyRatio(mMarginLeft);
        lp.rightMargin = applyRatio(mMarginRight);
        lp.topMargin = applyRatio(mMarginTop);
        lp.bottomMargin = applyRatio(mMarginBottom);

        // Set parameter for view.
        mView.setLayoutParams(lp);
    }

    /**
     * Get display's density.
     *
     * @return display's density. 
     */
    public float getDensity() {
        return mDensity;
    }

    /**
     * Adjust the Padding setting. (Margin is not affected.)
     */
    public void setPadding() {
        // When unchanged, it will not set.
        if (mRatioPaddingLeft == applyRatio(mPaddingLeft)
                && mRatioPaddingTop == applyRatio(mPaddingTop)
                && mRatioPaddingRight == applyRatio(mPaddingRight)
                && mRatioPaddingBottom == applyRatio(mPaddingBottom)) {
            // Cached values start at 0, so when all four source paddings are 0 this returns at
            // once and the view's existing padding is never overwritten.
            return;
        }

        // Set adjusted padding.
        mRatioPaddingLeft = applyRatio(mPaddingLeft);
        mRatioPaddingTop = applyRatio(mPaddingTop);
        mRatioPaddingRight = applyRatio(mPaddingRight);
        mRatioPaddingBottom = applyRatio(mPaddingBottom);

        // Set view padding.
        mView.setPadding(applyRatio(mPaddingLeft),
                applyRatio(mPaddingTop),
                applyRatio(mPaddingRight),
                applyRatio(mPaddingBottom));
    }

    /**
     * Get adjusted value of Android attribute[pixel].
     *
     * @param attrName
     *            Android property name(exept prefix).
     * @param attrs
     *            Reading attribute values from tag.
     * @return adjusted value of Android attribute [pixel].
     */
    public float getAndroidAttrPx(final String attrName, final AttributeSet attrs) {
        // Get attribute value
        return getAttrPx("http://schemas.android.com/apk/res/android",
                         attrName, attrs);
    }

    /**
     * Get adjusted value of user attribute[pixel].
     *
     * @param attrName
     *            User property name(exept prefix).
     * @param attrs
     *            Reading attribute values from tag.
     * @return adjusted value of user attribute [pixel].
     */
    public float getUserAttrPx(final String attrName, final AttributeSet attrs) {
        // Get attribute value
        return getAttrPx(null, attrName, attrs);
    }

    /**
     * Get adjusted value for attribute whose corresponding element exist in parent tag.
     *
     * @param attrNameSpace
     *            Property prefix.
     * @param attrName
     *            Property name(exept prefix).
     * @param attrs
     *            Reading attribute values from tag.
     * @return adjusted value [pixel].
     */
    public float getAttrPx(final String attrNameSpace, final String attrName,
                           final AttributeSet attrs) {
        // Get attribute value.
        String attr = attrs.getAttributeValue(attrNameSpace, attrName);
        // When attribute doesn't exist, return default value(0).
        if (attr == null) {
            // A missing attribute reads as 0, and callers cannot tell it apart from an explicit 0.
            return (float) 0;
        }
        // If attribute includes "---px",CompanionUtilAdjustUtil returns "---" parsed as number.
        if (attr.endsWith("px")) {
            // "12px" parses as 12; px values get no density conversion.
            float m = Float.parseFloat(attr.replace("px", ""));
            return m;
        }
        // If attribute includes "---pt"
        // CompanionUtilAdjustUtil converts "---pt" into pixel by dpi.
        // Conversion formula: pixel = pt * dpi / 72
        if (attr.endsWith("pt")) {
            float m = Float.parseFloat(attr.replace("pt", ""));
            // mDensity * 160 is the screen dpi, so 9pt at density 2.0 gives 9 * 320 / 72 = 40px.
            m = m * mDensity * 160 / 72;
            return m;
        }
        // If attribute includes "---dip", "---dp" or "---sp"
        // CompanionUtilAdjustUtil converts it into pixel by density.
        float num;
        float density;
        if (attr.endsWith("dip")) {
            num = Float.parseFloat(attr.replace("dip", ""));
            density = mDensity;
        } else if (attr.endsWith("dp")) {
            num = Float.parseFloat(attr.replace("dp", ""));
            density = mDensity;
        } else if (attr.endsWith("sp")) {
            num = Float.parseFloat(attr.replace("sp", ""));
            // sp uses scaledDensity, which includes the user font scale: 14sp at scaledDensity 3.0
            // gives 42px.
            density = mScaleDensity;
        } else {
            // Otherwise CompanionUtilAdjustUtil returns value parsed as number.
            return Float.parseFloat(attr);
        }
        // dp and dip are the same unit: 16dp at density 2.0 gives 32px.
        float m = num * density;
        return m;
    }

    /**
     * Read the value of attribute and set own member.
     *
     * @param attrs
     *            Reading attribute values from tag.
     */
    public void initAttribute(final AttributeSet attrs) {
        // Get the height.
        mHeight = getAndroidAttrPx("layout_height", attrs);
        // Get the width.
        mWidth = getAndroidAttrPx("layout_width", attrs);
        // Get the left margin.
        mMarginLeft = getAndroidAttrPx("layout_marginLeft", attrs);
        // Get the right margin.
        mMarginRight = getAndroidAttrPx("layout_marginRight", attrs);
        // Get the top margin.
        mMarginTop = getAndroidAttrPx("layout_marginTop", attrs);
        // Get the bottom margin.
        mMarginBottom = getAndroidAttrPx("layout_marginBottom", attrs);
        // Get a left padding.
        mPaddingLeft = getAndroidAttrPx("paddingLeft", attrs);
        // Get a right padding.
        mPaddingRight = getAndroidAttrPx("paddingRight", attrs);
        // Get a top padding.
        mPaddingTop = getAndroidAttrPx("paddingTop", attrs);
        // Get a bottom padding.
        mPaddingBottom = getAndroidAttrPx("paddingBottom", attrs);
    }

    /**
     * Get the default Display.
     *
     * @param context
     *            application context.
     * @return Display
     */
    public static Display getDisplay(final Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
    }

    /**
     * Determine whether the orientation is landscape.
     *
     * @param display
     *            default Display
     * @return true &#58;landscape, false &#58;portrait
     */
    public static boolean isLandscape(final Display display) {
        // Values 1 and 3 are Surface.ROTATION_90 and ROTATION_270. Rotation is measured from the
        // device's natural orientation, so on a device that is naturally landscape these mean
        // portrait.
        return display.getRotation() == 1 || display.getRotation() == 3;
    }

    /**
     * Get the width of default display.
     *
     * @param context
     *            application context.
     * @return width of default display [pixel].
     */
    public static float getDisplayWidth(final Context context) {
        return getDisplaySize(getDisplay(context)).x;
    }

    /**
     * Get the height of default display.
     *
     * @param context
     *            application context.
     * @return height of default display [pixel].
     */
    public static float getDisplayHeight(final Context context) {
        return getDisplaySize(getDisplay(context)).y;
    }

    /**
     * Get the size of the display.
     *
     * @param display
     *            default Display
     * @return size of the display as Point.
     */
    public static Point getDisplaySize(final Display display) {
        Point point = new Point();
        // getSize fills the Point in place, with x as width and y as height in the current
        // rotation.
        display.getSize(point);
        return point;
    }
}
