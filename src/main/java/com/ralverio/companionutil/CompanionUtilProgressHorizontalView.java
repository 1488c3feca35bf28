/*
 * A progress view for a horizontal layout that supplies its parent, CompanionUtilProgressView,
 * with a layout to inflate, four drawable ids and a four-by-four exclusion table. The parent reads
 * these through the three overrides. Each instance builds both arrays when it is constructed.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class CompanionUtilProgressHorizontalView extends CompanionUtilProgressView {

    // Images used by the progress animation
    public final int[] IMAGE_ID_LIST = new int[]{R_drawable("companionutil_drawable_progress_triangle_s"), R_drawable("companionutil_drawable_progress_circle_s"), R_drawable("companionutil_drawable_progress_cross_s"), R_drawable("companionutil_drawable_progress_square_s"),};

    // Exclusion patterns for the animation
    public final int[][] EXCLUSION_PATTERN = new int[][]{
            {-1, R_drawable("companionutil_drawable_progress_cross_s"), R_drawable("companionutil_drawable_progress_cross_s"), R_drawable("companionutil_drawable_progress_cross_s")},
            {R_drawable("companionutil_drawable_progress_cross_s"), -1, R_drawable("companionutil_drawable_progress_cross_s"), R_drawable("companionutil_drawable_progress_cross_s")},
            {R_drawable("companionutil_drawable_progress_cross_s"), R_drawable("companionutil_drawable_progress_cross_s"), -1, R_drawable("companionutil_drawable_progress_cross_s")},
            {R_drawable("companionutil_drawable_progress_cross_s"), R_drawable("companionutil_drawable_progress_cross_s"), R_drawable("companionutil_drawable_progress_cross_s"), -1},
    };

    public CompanionUtilProgressHorizontalView(Context context) {
        super(context);
    }

    public CompanionUtilProgressHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public CompanionUtilProgressHorizontalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public View layoutInflate(Context context) {
        // Passing this as the root attaches the inflated children to this view, and inflate then
        // returns this view itself.
        return LayoutInflater.from(context).inflate(R_layout("companionutil_layout_progress_horizontal_view"), this);
    }

    @Override
    public final int[] getImageIdList() {
        return IMAGE_ID_LIST;
    }

    /**
     * Row i has -1 in column i and the cross drawable in every other column, giving one row and
     * one column for each of the four images.
     */
    @Override
    public int[][] getExclusionPattern() {
        return EXCLUSION_PATTERN;
    }
}
