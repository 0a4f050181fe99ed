/*
 * Hosts a single floating child pinned to the bottom-right corner, lifted by a dimension offset
 * plus the distance between this view's bottom and the bottom of the activity's content area.
 * setScrolling(true) or setExpanded(true) animates the child into a tucked state, scaled to 80%
 * and shifted right and down, as progress runs from 0 to 1. setExpanded(false) posts resetRunnable
 * 700 ms later to animate progress back to 0. Both directions share one ValueAnimator and the
 * progress field, so a reversal starts where the last animation stopped and its duration shrinks
 * with the distance left. With any other child count the layout falls back to FrameLayout and
 * setExpanded returns at once.
 */
package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class FloatViewGroup extends FrameLayout {
    /**
     * Scale reached at progress 1; the child loses 1 - 0.8 = 0.2 of its size.
     */
    public static final float SCALE_FACTOR = 0.8f;

    public static final int ANIMATION_DURATION = 250;
    public BaseFragment fragment;
    public int bottomOffset = IreaderApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.float_view_bottome_offset);
    /**
     * Stored by setPendingOffset and copied into layoutOffset only in layoutChild, so a new value
     * takes effect at the next layout pass.
     */
    public int pendingOffset = 0;
    public int childWidth = 0;

    public FloatViewGroup(@NonNull Context context) {
        super(context);
    }

    public FloatViewGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns how far this view's bottom extends below the bottom of the activity's content view,
     * in pixels. Example: view top 100 on screen, height 1800, content top 75, height 1800 gives
     * 100 + 1800 - 75 - 1800 = 25. Uses APP.getCurrActivity when the context is not an Activity.
     */
    private int getScreenOffset() {
        Activity activity;
        Context context = getContext();
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = APP.getCurrActivity();
        }
        int bottom = 0;
        if (activity != null) {
            View content = activity.findViewById(android.R.id.content);
            int[] loc = new int[2];
            getLocationOnScreen(loc);
            bottom = loc[1];
            if (content != null) {
                content.getLocationOnScreen(loc);
                bottom += getHeight() - loc[1] - content.getHeight();
            }
        }
        // getLocationOnScreen includes translationY, so subtracting it keeps the animated or
        // offset translation from feeding back into the layout.
        return (int) (bottom - getTranslationY());
    }

    public void layoutChild() {
        if (getChildCount() == 1) {
            // Example: bottomOffset 60 plus screen offset 25 gives 85; with height 1800 and child
            // height 150 the child spans 1565 to 1715 vertically, flush with the right edge.
            int bottom = bottomOffset + getScreenOffset();
            View child = getChildAt(0);
            // Cached for the animation listeners, which compute translations from it.
            childWidth = child.getMeasuredWidth();
            child.layout(getWidth() - childWidth, getHeight() - child.getMeasuredHeight() - bottom, getWidth(), getHeight() - bottom);
            layoutOffset = pendingOffset;
        }
    }


    public BaseFragment getFragment() {
        return fragment;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public void setPendingOffset(int offset) {
        pendingOffset = offset;
    }

    /**
     * Subtracted from every translationY passed to setTranslationY.
     */
    public int layoutOffset = 0;
    /**
     * Target state; the checks in setExpanded ignore calls that repeat the current value.
     */
    public boolean expanded = false;
    /**
     * Current animation fraction, 0 for normal and 1 for fully tucked, shared by the expand and
     * reset animations.
     */
    public float progress = 0f;

    /**
     * After scrolling stops, the entry comes back once this many ms have passed without a scroll.
     */
    public static final int RESTORE_DELAY = 500;

    public int getRestoreDelay() {
        return RESTORE_DELAY;
    }

    /**
     * While the page under it scrolls, the entry is tucked aside (expanded state); it returns when
     * scrolling stops.
     */
    public void setScrolling(boolean scrolling) {
        setExpanded(scrolling);
    }

    public void setExpanded(boolean state) {
        if (getChildCount() != 1)
            return;
        // Removing before posting leaves at most one pending restore; expanding again within 700
        // ms cancels it at the next branch.
        if (!state && expanded) {
            expanded = false;
            removeCallbacks(resetRunnable);
            postDelayed(resetRunnable, 700);
        } else if (state && !expanded) {
            expanded = true;
            removeCallbacks(resetRunnable);
            // Cancelling leaves progress at its last animated value, which the new animation
            // starts from.
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            if (animator == null) {
                animator = ValueAnimator.ofFloat(0f, 1f);
            } else {
                // Already fully tucked, so there is nothing to animate.
                if (progress == 1.0f)
                    return;
                animator.setFloatValues(progress, 1f);
            }
            // Scales with the distance left: progress 0.4 gives 250 * 0.6 = 150 ms.
            animator.setDuration((long) (ANIMATION_DURATION * (1f - progress)));
            // Clearing old listeners leaves exactly one listener per run.
            animator.removeAllUpdateListeners();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    if (getChildCount() == 1) {
                        // At progress 1 with childWidth 200: 200 * 0.2 / 2 = 20 plus 200 * 0.8 / 2
                        // = 80, a 100 px shift right, half the child off the edge.
                        getChildAt(0).setTranslationX(childWidth * progress * (1f - SCALE_FACTOR) / 2f + progress * (childWidth * SCALE_FACTOR / 2f));
                        getChildAt(0).setScaleX(1f - (progress * (1f - SCALE_FACTOR)));
                        getChildAt(0).setScaleY(1f - (progress * (1f - SCALE_FACTOR)));
                        // The vertical shift is also derived from childWidth: 20 px at progress 1
                        // for a 200 px child.
                        getChildAt(0).setTranslationY(childWidth * progress * (1f - SCALE_FACTOR) / 2f);
                    }
                }
            });
            animator.start();
        }
    }

    public ValueAnimator animator = null;

    /**
     * Reverses the tuck from the current progress back to 0; run 700 ms after setExpanded(false).
     */
    public Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            if (animator == null) {
                animator = ValueAnimator.ofFloat(1f, 0f);
            } else {
                animator.setFloatValues(progress, 0f);
            }
            // Progress 0.6 gives 0.6 * 250 = 150 ms; at progress 0 the duration is 0.
            animator.setDuration((long) (progress * ANIMATION_DURATION));
            animator.removeAllUpdateListeners();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    if (getChildCount() == 1) {
                        getChildAt(0).setTranslationX(childWidth * progress * (1f - SCALE_FACTOR) / 2f + progress * (childWidth * SCALE_FACTOR / 2f));
                        getChildAt(0).setScaleX(1f - (progress * (1f - SCALE_FACTOR)));
                        getChildAt(0).setScaleY(1f - (progress * (1f - SCALE_FACTOR)));
                        getChildAt(0).setTranslationY(childWidth * progress * (1f - SCALE_FACTOR) / 2f);
                    }
                }
            });
            animator.start();
        }
    };

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A single child gets the bottom-right placement; other counts use FrameLayout's layout.
        if (getChildCount() == 1) {
            layoutChild();
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    public void setTranslationY(float translationY) {
        // Example: a caller setting 0 with layoutOffset 30 moves the view to -30, i.e. 30 px up.
        super.setTranslationY(translationY - layoutOffset);
    }

    /**
     * Time an expand from the current progress would take, matching the duration used in
     * setExpanded.
     */
    public long getAnimationDuration() {
        return (long) (ANIMATION_DURATION * (1f - progress));
    }
}
