/*
 * Slides a white filter header in and out above an anchor view while stretching the anchor, and
 * reports tag selection, cancellation and animation state to a FilterListener. bind() must run
 * before animateExpand(), since it supplies the anchor and listener that animateExpand() reads,
 * and it sets the status-bar top padding. animateExpand() drives the header's translation, its own
 * alpha and the anchor's height from one animator. The header's alpha also serves as its expanded
 * or collapsed state. Tag clicks go through onClick(), which recolours the tags so the pressed one
 * is accented, and a finished collapse clears that selection.
 */
package com.torbedor.iReader.bookshelf.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import filter.FilterListener;

public class ShelfHeaderFilterLayout extends LinearLayout implements View.OnClickListener {
    public FilterListener listener;
    public View anchorView;
    /**
     * Extra height the anchor gains during an expand; recomputed as getCollapsedHeight() minus
     * dp_48 on each animateExpand() call and zeroed after a collapse.
     */
    public int filterHeight;
    public DecelerateInterpolator interpolator;
    /**
     * Currently accented tag: set to allTextView on expand, to the pressed tag in onClick(), and
     * cleared after a collapse finishes.
     */
    public TextView selectedView = null;
    public boolean statusBarPadding;
    public TextView allTextView;
    public LinearLayout bookLayout;
    public LinearLayout readLayout;
    /**
     * Kept so that a new animateExpand() call can cancel the run still in progress before starting
     * its own.
     */
    private ValueAnimator expandAnimator;

    public ShelfHeaderFilterLayout(@NonNull Context context) {
        super(context);
        initViews();
    }

    public ShelfHeaderFilterLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ShelfHeaderFilterLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        interpolator = new DecelerateInterpolator();
        inflate(getContext(), R.layout.shelf_filter_header, this);
        setOrientation(VERTICAL);
        // Clickable so that touches on the header's empty area are consumed rather than reaching
        // the views beneath it.
        setClickable(true);
        setBackgroundResource(com.vellelor.iReaderFree.R.color.white);
        // Starting fully transparent is what animateExpand() reads as collapsed, so the first call
        // with expand true is not skipped.
        setAlpha(0);

        TextView cancelTextView = findViewById(R.id.tv_filter_cancel);
        allTextView = findViewById(R.id.tv_filter_all);
        bookLayout = findViewById(R.id.filter_book_layout);
        readLayout = findViewById(R.id.filter_read_layout);
        // Index 0 is skipped, and each child of every later child group becomes a tag handled by
        // onClick(), so those later children must be ViewGroups.
        for (int i = 1; i < getChildCount(); i++) {
            ViewGroup viewGroup = (ViewGroup) getChildAt(i);
            for (int j = 0; j < viewGroup.getChildCount(); j++) {
                viewGroup.getChildAt(j).setOnClickListener(this);
            }
        }

        cancelTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                animateExpand(false);
                if (listener != null) {
                    listener.onResetShelf(); //点击取消
                }
            }
        });

    }

    public void hide() {
        animateExpand(false);
    }

    /**
     * Builds the fade for the book row, the read row and the all tag but does not start it; the
     * direction follows bookLayout's alpha, fading in from 0 and out otherwise.
     */
    public ValueAnimator createAlphaAnimator() {
        ValueAnimator valueAnimator;
        if (bookLayout.getAlpha() == 0f) {
            valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        } else {
            valueAnimator = ValueAnimator.ofFloat(1f, 0f);
        }
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alphaAnim = (float) valueAnimator.getAnimatedValue();
                bookLayout.setAlpha(alphaAnim);
                readLayout.setAlpha(alphaAnim);
                allTextView.setAlpha(alphaAnim);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The same alpha check runs at the start and the end of the fade: a fade-in starts
                // at 0, so the view is shown first, and a fade-out ends at 0, so the view is then
                // hidden.
                if (bookLayout.getAlpha() == 0f) {
                    setVisibility(GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (bookLayout.getAlpha() == 0f) {
                    setVisibility(VISIBLE);
                }
            }
        });
        return valueAnimator;
    }


    public int getCollapsedHeight() {
        return PluginRely.getDimen(R.dimen.dp_72);
    }

    public int getTotalHeight() {
        // Full slide distance is dp_72 plus dp_48 plus the status-bar inset when padding is on;
        // with 72, 48 and 24 px that gives 144.
        int extendHeight = (statusBarPadding ? Util.getStatusBarHeight() : 0) + PluginRely.getDimen(R.dimen.dp_48);
        int totalHeight = PluginRely.getDimen(R.dimen.dp_72) + extendHeight;
        return totalHeight;
    }

    public void bind(boolean paddingStatusBar, View view, FilterListener mListener) {
        this.statusBarPadding = paddingStatusBar;
        this.anchorView = view;
        this.listener = mListener;
        // The top padding keeps the content below the status bar, and getTotalHeight() adds the
        // same inset so the slide clears it.
        int statusBarPadding = paddingStatusBar ? Util.getStatusBarHeight() : 0;
        setPadding(0, statusBarPadding, 0, 0);
    }

    @Override
    public void onClick(View view) {
        // Every tag in the child groups after index 0 is recoloured, the pressed one accented and
        // the rest secondary.
        for (int i = 1; i < getChildCount(); i++) {
            ViewGroup viewGroup = (ViewGroup) getChildAt(i);
            for (int j = 0; j < viewGroup.getChildCount(); j++) {
                TextView tagView = (TextView) viewGroup.getChildAt(j);
                if (view == tagView) {
                    selectedView = tagView;
                    tagView.setTextColor(PluginRely.getColor(R.color.common_accent));
                } else {
                    tagView.setTextColor(PluginRely.getColor(R.color.common_text_secondary));
                }
            }
        }
        if (listener != null) {
            // Each tag's view tag must be a numeric String, because it is parsed into the sort
            // value passed to the listener.
            listener.onSortSelected(view, Integer.parseInt((String) view.getTag()));
        }
    }

    public void animateExpand(final boolean expand) {
        // Only an alpha of exactly 1 or 0 counts as a settled state, so a call made mid-animation
        // sees an in-between alpha and goes ahead.
        if ((expand && getAlpha() == 1.0f) || (!expand && getAlpha() == 0f)) {
            //状态未改变，不做展开 / 收起动作
            return;
        }
        // Removing the listeners before cancel() keeps the old run's onAnimationEnd from firing,
        // which would otherwise hide the view or reset the anchor mid-transition.
        if (expandAnimator != null) {
            expandAnimator.removeAllListeners();
            expandAnimator.cancel();
        }
        final int totalHeight = getTotalHeight();
        // The anchor height is captured once per call; on a collapse it already includes the
        // filterHeight added by the earlier expand.
        final int anchorHeight = anchorView.getMeasuredHeight();
        filterHeight = getCollapsedHeight() - PluginRely.getDimen(R.dimen.dp_48);
        ValueAnimator valueAnimator;
        if (expand) {
            allTextView.setTextColor(PluginRely.getColor(R.color.common_accent));
            selectedView = allTextView;
            // An expand slides from fully above (-totalHeight) down to rest at 0; a collapse runs
            // the reverse.
            valueAnimator = ValueAnimator.ofInt(-totalHeight, 0);
        } else {
            valueAnimator = ValueAnimator.ofInt(0, -totalHeight);
        }
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int anim = (int) (valueAnimator.getAnimatedValue());
                setTranslationY(anim);

                int value = (anim * 1);

                // Alpha tracks the slide position: 0 at -totalHeight and 1 at 0; for example, a
                // total of 144 and anim -72 give 0.5.
                float alpha = 1 - Math.abs((float) value / totalHeight);
                setAlpha(alpha);

                ViewGroup.LayoutParams layoutParams = anchorView.getLayoutParams();
                // The anchor grows or shrinks by the same fraction; with anchor 100, filterHeight
                // 24 and anim -72 of 144, an expand gives 112 and a collapse gives 88.
                if (expand) {
                    layoutParams.height = (int) (anchorHeight + filterHeight * alpha);
                } else {
                    layoutParams.height = (anchorHeight - (int) (filterHeight * Math.abs((float) value / totalHeight)));
                }
                anchorView.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (expand) {
                    setVisibility(VISIBLE);
                }
                // The listener is told true when the animation starts and false when it ends,
                // bracketing every run that is not cancelled.
                if (listener != null) {
                    listener.onAnimatingChanged(true);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // After a collapse the accent is cleared, the anchor goes back to WRAP_CONTENT and
                // the selection state resets, so the next expand starts fresh.
                if (!expand) {
                    if (selectedView != null) {
                        selectedView.setTextColor(PluginRely.getColor(R.color.common_text_secondary));
                    }
                    setVisibility(GONE);
                    ViewGroup.LayoutParams layoutParams = anchorView.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    anchorView.setLayoutParams(layoutParams);
                    filterHeight = 0;
                    selectedView = null;
                }
                if (listener != null) {
                    listener.onAnimatingChanged(false);
                }
            }
        });

        valueAnimator.setDuration(250);
        valueAnimator.setInterpolator(interpolator);
        expandAnimator = valueAnimator;
        valueAnimator.start();

    }
}
