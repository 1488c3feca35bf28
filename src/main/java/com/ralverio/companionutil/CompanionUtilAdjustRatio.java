package com.ralverio.companionutil;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display ratio that the adjusting views apply to their sizes, margins, paddings and text: the
 * shorter side of the display against the 360dp that the layouts are drawn for.
 */
public final class CompanionUtilAdjustRatio {

    /** Shorter display side the layouts are drawn for [dp]. */
    public static final float BASE_WIDTH_DP = 360f;

    public static CompanionUtilAdjustRatio instance;

    public float mRatio = 1;

    public static void initialize(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final CompanionUtilAdjustRatio ratio = new CompanionUtilAdjustRatio();
        final int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (shortSide > 0 && metrics.density > 0) {
            ratio.mRatio = shortSide / metrics.density / BASE_WIDTH_DP;
        }
        instance = ratio;
    }

    /**
     * @return the instance, or null before initialize
     */
    public static CompanionUtilAdjustRatio getInstance() {
        return instance;
    }

    public float getRatio() {
        return mRatio;
    }
}
