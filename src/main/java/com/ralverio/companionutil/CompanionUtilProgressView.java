/*
 * Shows a progress indicator made of four image views that each replay one shared animation,
 * staggered 200 ms apart. Each view's state lives in an AnimationData entry: its image, start
 * offset, animation and the alpha it had when inflated. onStart loads and starts the animations.
 * Each time one ends, a new random shape is picked for that view, rejecting any set of four shapes
 * that matches an exclusion row. Only the first view's end sets the base start time for the next
 * cycle. onStop and onDestroy cancel every animation, and initialize resets every view to its
 * initial image.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CompanionUtilProgressView extends LinearLayout {

    /**
     * Per-view animation state, held in mAnimationData in the same order as the index passed to
     * the constructor.
     */
    private static class AnimationData {
        public CompanionUtilProgressImageView mImageView;
        public long mStartOffset;
        public long mStartTime;
        public Animation mAnimation;
        public boolean mIsFirstDraw;
        public int mImageResourceId;
        /**
         * Alpha read from the view at construction, and put back at each animation start after
         * onAnimationEnd has set it to 0.
         */
        public final float mAlpha;

        public AnimationData(int index, CompanionUtilProgressImageView imageView) {
            mImageView = null;
            mStartOffset = 0;
            mStartTime = 0;
            mIsFirstDraw = false;

            mImageView = imageView;
            // Index 0 to 3 gives 0, 200, 400 and 600 ms, used as the first-cycle start offset and
            // added to the shared base time in later cycles.
            mStartOffset = index * 200L;
            mAlpha = mImageView.getAlpha();
            initialize();
        }

        /**
         * Sets mIsFirstDraw, so the next onAnimationEnd keeps this initial image rather than a
         * random one.
         */
        public void initialize() {
            mImageResourceId = mImageView.getInitialImageResourceId();
            mImageView.setInitialImageResource();
            mIsFirstDraw = true;
        }

        /**
         * Uses the start time from setNextAnimationStartTime; in the first cycle that is 0 and the
         * animation's own start offset staggers the views.
         */
        public void startAnimation() {
            mAnimation.setStartTime(mStartTime);
            mImageView.setAnimation(mAnimation);
        }

        /**
         * For a base time of 1000 ms, the four views get 1000, 1200, 1400 and 1600 ms.
         */
        public void setNextAnimationStartTime(long startTime) {
            mStartTime = startTime + mStartOffset;
        }

        /**
         * The listener is removed before cancel, so an end callback fired by the cancel cannot
         * pick a new image and restart the animation.
         */
        public void stopAnimation() {
            if (mAnimation != null) {
                mAnimation.setAnimationListener(null);
                mAnimation.cancel();
                mAnimation = null;
            }
        }
    }

    /**
     * Shapes the random pick in onAnimationEnd chooses from, each found by resource name.
     */
    public final int[] IMAGE_ID_LIST = {
            R_drawable("companionutil_drawable_progress_triangle"),
            R_drawable("companionutil_drawable_progress_circle"),
            R_drawable("companionutil_drawable_progress_cross"),
            R_drawable("companionutil_drawable_progress_square")};

    /*
     * Start offset of each image's animation.
     * mAnimationData[0]: 0ms
     * mAnimationData[1]: 200ms
     * mAnimationData[2]: 400ms
     * mAnimationData[3]: 600ms
     */

    /*
     * Exclusion pattern.
     *
     * A combination of images that matches a whole row is not allowed.
     * -1: Any image matches.
     * Otherwise: Only this image matches.
     */
    public final int[][] EXCLUSION_PATTERN =
        {{-1, R_drawable("companionutil_drawable_progress_cross"), R_drawable("companionutil_drawable_progress_cross"), R_drawable("companionutil_drawable_progress_cross")},
         {R_drawable("companionutil_drawable_progress_cross"), -1, R_drawable("companionutil_drawable_progress_cross"), R_drawable("companionutil_drawable_progress_cross")},
         {R_drawable("companionutil_drawable_progress_cross"), R_drawable("companionutil_drawable_progress_cross"), -1, R_drawable("companionutil_drawable_progress_cross")},
         {R_drawable("companionutil_drawable_progress_cross"), R_drawable("companionutil_drawable_progress_cross"), R_drawable("companionutil_drawable_progress_cross"), -1}};

    /**
     * Holds four entries after construction, or none in edit mode. isValidPattern reads indices 0
     * to 3, so it needs all four.
     */
    public final List<AnimationData> mAnimationData = new ArrayList<AnimationData>();


    public CompanionUtilProgressView(Context context) {
        super(context);
        ConstructorInternal(context);
    }

    public CompanionUtilProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ConstructorInternal(context);
    }

    public CompanionUtilProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ConstructorInternal(context);
    }

    /**
     * Inflates with this view as the root, so findViewById on the result finds the four image
     * views inside it.
     */
    public View layoutInflate(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R_layout("companionutil_layout_progress_view"), this);
    }

    public int[] getImageIdList() {
        return IMAGE_ID_LIST;
    }

    public int[][] getExclusionPattern() {
        return EXCLUSION_PATTERN;
    }

    /**
     * In the layout editor the list stays empty, so onStart, onStop and initialize have nothing to
     * loop over.
     */
    public final void ConstructorInternal(Context context) {
        if (this.isInEditMode()) {
            return; // Avoid drawing preview for the animation.
        }

        View view = layoutInflate(context);

        mAnimationData.add(new AnimationData(0, (CompanionUtilProgressImageView)view.findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview1"))));
        mAnimationData.add(new AnimationData(1, (CompanionUtilProgressImageView)view.findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview2"))));
        mAnimationData.add(new AnimationData(2, (CompanionUtilProgressImageView)view.findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview3"))));
        mAnimationData.add(new AnimationData(3, (CompanionUtilProgressImageView)view.findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview4"))));
    }

    /**
     * Each call loads a fresh animation per view and replaces any earlier one without cancelling
     * it, so onStop is meant to come between two calls.
     */
    public void onStart() {
        for (final AnimationData animationData: mAnimationData) {
            animationData.mAnimation = AnimationUtils.loadAnimation(animationData.mImageView.getContext(), R_anim("companionutil_anim_progress"));
            animationData.mAnimation.setStartOffset(animationData.mStartOffset);
            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animationData.mImageView.setAlpha(animationData.mAlpha);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // None
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When the animation reports it has ended, the listener stops here: no new
                    // image is picked and the animation is not restarted.
                    if (animation.hasEnded()) {
                        return;
                    }

                    // Hides the view until onAnimationStart restores its alpha for the next cycle.
                    animationData.mImageView.setAlpha(0);

                    int previousImageResourceId =  animationData.mImageResourceId;
                    Random rand = new Random();
                    int[] image_ids = getImageIdList();
                    // Tries up to seven random shapes. The chosen ID is stored in the entry before
                    // the check, because isValidPattern reads all four stored IDs.
                    final int FIND_TRY_MAX = 7;
                    int i;
                    for (i = 0; i < FIND_TRY_MAX; i++) {
                        animationData.mImageResourceId = image_ids[rand.nextInt(image_ids.length)];
                        if (isValidPattern()) {
                            break;
                        }
                    }
                    if (FIND_TRY_MAX <= i) {
                        // No valid image was found, so keep the previous one.
                        animationData.mImageResourceId = previousImageResourceId;
                    }
                    if (animationData.mIsFirstDraw) {
                        // The first draw keeps the initial image.
                        animationData.mImageResourceId = previousImageResourceId;
                        animationData.mIsFirstDraw = false;
                    }
                    animationData.mImageView.setImageResource(animationData.mImageResourceId);

                    // The next animation starts at the time set by setNextAnimationStartTime().
                    animationData.mAnimation.setStartOffset(0);

                    // Only the first view sets the new base time, so all four keep their 200 ms
                    // spacing from that one moment.
                    if(animationData == mAnimationData.get(0)) {
                        long start_time = AnimationUtils.currentAnimationTimeMillis();
                        for (final AnimationData animationData2: mAnimationData) {
                            animationData2.setNextAnimationStartTime(start_time);
                        }
                    }
                    animationData.startAnimation();
                }
            };
            animationData.mAnimation.setAnimationListener(animationListener);

            // First run; later runs are started from onAnimationEnd.
            animationData.startAnimation();
        }
    }

    public void onStop() {
        for (AnimationData animationData: mAnimationData) animationData.stopAnimation();
    }

    public void onDestroy() {
        // Hides the whole view before cancelling, so no partly run frame stays visible.
        this.setVisibility(View.INVISIBLE);
        onStop();
    }

    /**
     * Puts every view back on its initial image, and the next end of each view's animation keeps
     * that image.
     */
    public void initialize() {
        for (int i = 0; i < mAnimationData.size(); i++) {
            mAnimationData.get(i).initialize();
        }
    }

    /**
     * Returns false when some exclusion row matches: each non -1 entry equals the image at that
     * position. With the rows as defined, any three crosses match, for example cross, cross,
     * cross, square matches the last row.
     */
    public final boolean isValidPattern() {
        int[] image_ids = {mAnimationData.get(0).mImageResourceId,
                           mAnimationData.get(1).mImageResourceId,
                           mAnimationData.get(2).mImageResourceId,
                           mAnimationData.get(3).mImageResourceId};
        for (int[] ids: getExclusionPattern()) {
            int i;
            for (i = 0; i < image_ids.length; i++) {
                if ((ids[i] != -1) && (ids[i] != image_ids[i])) {
                    break;
                }
            }
            // The inner loop ran to the end without a mismatch, so this row matches.
            if (i >= image_ids.length) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves the ID by name at run time; CompanionUtilResource returns 0 and logs an error when
     * the name is not found.
     */
    public final int R_anim(String name) {
        return CompanionUtilResource.getResourceId(getContext(), "anim", name);
    }

    public final int R_id(String name) {
        return CompanionUtilResource.getResourceId(getContext(), "id", name);
    }

    public int R_drawable(String name) {
        return CompanionUtilResource.getResourceId(getContext(), "drawable", name);
    }

    public int R_layout(String name) {
        return CompanionUtilResource.getResourceId(getContext(), "layout", name);
    }
}
