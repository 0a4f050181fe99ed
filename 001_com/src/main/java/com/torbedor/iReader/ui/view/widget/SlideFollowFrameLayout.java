/*
 * Wraps all of its children in an inner FrameLayout that follows a downward finger drag and, on
 * release, animates either back to rest or down by the frame's full height. Every child added to
 * this frame goes into that inner layout, and each addition reruns a depth-first search for the
 * first ViewPager, ListView, RecyclerView or GridView. When a ViewPager is found, its current page
 * is searched again after each page selection or adapter change. dispatchTouchEvent uses the found
 * list to decide whether a vertical drag scrolls the list or moves the content, and settle picks
 * the end position from distance and fling speed. While the settle animation runs, every touch is
 * swallowed.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;

public class SlideFollowFrameLayout extends FrameLayout {

    /**
     * Pixel offset of the content past which a release slides it down to the full height instead
     * of back to 0.
     */
    public int translationThreshold;//下拉隐藏阈值

    /**
     * Inner holder that every child is redirected into, so one translationY moves them all
     * together.
     */
    public FrameLayout contentLayout;
    public float downX;
    public float downY;
    public float lastY;
    /**
     * Set by the pager's onPageScrolled and cleared on each ACTION_DOWN; once set, the rest of
     * that gesture never moves the content, leaving a horizontal page swipe to the pager.
     */
    public boolean pageScrolled;
    /**
     * True once translateContent ran in the current gesture; only then does the release cancel the
     * children's gesture and settle.
     */
    public boolean hasTranslated;
    public boolean isDragging;
    public int touchSlop;
    public int pagingTouchSlop;
    public boolean touchInsideTarget;
    public VelocityTracker velocityTracker;
    /**
     * While true, dispatchTouchEvent consumes every event without passing it to the children.
     */
    public boolean animating;
    public ListView listView;
    @VersionCode(11800)
    public GridView gridView;
    public RecyclerView recyclerView;
    public ViewPager viewPager;
    /**
     * Milliseconds a settle across the whole height would take; shorter distances get a
     * proportional share.
     */
    public int animDuration;
    public IListener listener;

    public interface IListener {
        /**
         * Receives true when the animation ended at the full-height offset and false when it
         * returned to 0.
         */
        void animEnd(boolean visible);

        /**
         * Receives the content offset as a fraction of this frame's height.
         */
        void translationChanged(float per);
    }

    public SlideFollowFrameLayout(@NonNull Context context) {
        super(context);
        init();
    }
    public ViewPager.OnAdapterChangeListener adapterChangeListener;

    /**
     * Built once and reused, so the remove-then-add in rebindPager finds the same instance and
     * never registers it twice.
     */
    private ViewPager.OnAdapterChangeListener getAdapterChangeListener() {
        if (adapterChangeListener == null) {
            adapterChangeListener = new ViewPager.OnAdapterChangeListener() {
                @Override
                public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
                    // Posted so the page search runs on a later main-thread pass, after the pager
                    // has handled the adapter change.
                    SlideFollowFrameLayout.this.post(new Runnable() {
                        @Override
                        public void run() {
                            findScrollTarget();
                        }
                    });
                }
            };
        }
        return adapterChangeListener;
    }

    public ViewPager.OnPageChangeListener pageChangeListener;

    private ViewPager.OnPageChangeListener getPageChangeListener() {
        if (pageChangeListener == null) {
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    pageScrolled = true;
                }

                @Override
                public void onPageSelected(int position) {
                    findScrollTarget();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };
        }
        return pageChangeListener;
    }

    /**
     * Order of preference when more than one reference is set: ListView, then RecyclerView, then
     * GridView; null means no list to defer to.
     */
    private View getScrollTarget() {
        if (listView != null) {
            return listView;
        }
        if (recyclerView != null) {
            return recyclerView;
        }
        if (gridView != null) {
            return gridView;
        }

        return null;
    }

    /**
     * Adds a finger delta to the current offset and clamps the result at 0, so the content never
     * moves above its rest position. Example: with offset 100 and delta -150 the offset becomes 0
     * and the listener gets 0; with offset 100, delta 150 and a height of 1000 it becomes 250 and
     * the listener gets 0.25.
     */
    private void translateContent(float translation) {
        float contentTranslationY = contentLayout.getTranslationY() + translation;

        contentLayout.setTranslationY(contentTranslationY < 0 ? 0 : contentTranslationY);
        if (listener != null && getHeight() > 0) {
            listener.translationChanged(contentTranslationY < 0 ? 0 : contentTranslationY / (float) getHeight());
        }
        hasTranslated = true;
    }

    public void setParams(int animDuration, int threshold) {
        this.animDuration = animDuration;
        this.translationThreshold = threshold;
    }

    public SlideFollowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlideFollowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SlideFollowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());

        touchSlop = viewConfiguration.getScaledTouchSlop();
        pagingTouchSlop = viewConfiguration.getScaledPagingTouchSlop();

        // Defaults: 300 ms for a full-height settle and a threshold made of a dimension resource
        // plus CONSTANT.DP_2.
        setParams(300, PluginRely.getDimen(R.dimen.dp_236) + CONSTANT.DP_2);
        animating = false;
        contentLayout = new FrameLayout(getContext());
        // Added through addView, whose override passes contentLayout itself to the frame and
        // redirects everything else into it.
        addView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Pages are matched by an Integer tag equal to the pager's current item, so the list is looked
     * up inside the visible page only.
     */
    private void findScrollTarget() {
        if (viewPager == null) {
            return;
        }
        // falls back to the last child when no page tag matches the current item
        View v = null;
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            v = viewPager.getChildAt(i);
            if (v != null) {
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    int index = (Integer) tag;
                    if (index == viewPager.getCurrentItem()) {
                        break;
                    }
                }
            }
        }
        // The old list references are cleared only when a ViewGroup page was found, then replaced
        // by the first list in that page.
        if (v instanceof ViewGroup) {
            listView = null;
            gridView = null;
            recyclerView = null;
            findScrollViews((ViewGroup) v);
        }
    }

    /**
     * Restarts the search from the whole tree; because findScrollViews stops at a ViewPager, lists
     * inside pages are found by the posted findScrollTarget instead.
     */
    private void rebindPager() {
        viewPager = null;
        listView = null;
        recyclerView = null;
        gridView = null;
        findScrollViews(this);
        if (viewPager != null) {
            // Removing before adding keeps one registration of each listener even when rebindPager
            // runs many times against the same pager.
            viewPager.removeOnPageChangeListener(getPageChangeListener());
            viewPager.addOnPageChangeListener(getPageChangeListener());
            viewPager.removeOnAdapterChangeListener(getAdapterChangeListener());
            viewPager.addOnAdapterChangeListener(getAdapterChangeListener());
            post(new Runnable() {
                @Override
                public void run() {
                    findScrollTarget();
                }
            });
        }
    }

    private boolean isAtTop() {
        View v = getScrollTarget();
        // canScrollVertically(-1) is false when the list cannot scroll further up; with no list
        // the content counts as at the top, so drags always move it.
        return v == null || !v.canScrollVertically(-1);
    }

    private boolean isTouchInsideTarget(@NonNull MotionEvent ev) {
        boolean ret = false;
        View v = getScrollTarget();

        if (v != null) {
            int[] loc = new int[2];

            v.getLocationOnScreen(loc);
            // Compares raw screen coordinates with the list's on-screen bounds, using strict
            // inequalities, so a touch exactly on an edge counts as outside.
            if (ev.getRawX() > loc[0] && ev.getRawX() < loc[0] + v.getWidth()) {
                ret = ev.getRawY() > loc[1] && ev.getRawY() < loc[1] + v.getHeight();
            }
        }

        return ret;
    }

    /**
     * Depth-first search that stops at the first ViewPager or list and returns true, which also
     * stops every enclosing call; the match is stored in the matching field.
     */
    private boolean findScrollViews(ViewGroup vg) {
        int size = vg.getChildCount();
        View v;

        for (int i = 0; i < size; i++) {
            v = vg.getChildAt(i);
            if (v instanceof ViewPager) {
                viewPager = (ViewPager) v;
                return true;
            }else if (v instanceof ListView) {
                listView = (ListView) v;
                return true;
            } else if (v instanceof RecyclerView) {
                recyclerView = (RecyclerView) v;
                return true;
            } else if (v instanceof GridView) {
                gridView = (GridView) v;
                return true;
            } else {
                if (v instanceof ViewGroup) {
                    if (findScrollViews((ViewGroup) v)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void settle() {
        float contentTranslationY = contentLayout.getTranslationY();
        int height = getHeight();

        // Nothing to animate when the content is at rest or the frame has not been laid out yet,
        // which also avoids dividing by a zero height.
        if (contentTranslationY <= 0 || height == 0) {
            return;
        }

        // Velocity in pixels per second; a downward fling faster than 1000 px/s slides the content
        // down even below the threshold.
        velocityTracker.computeCurrentVelocity(1000);
        float per = contentTranslationY / (float) height;
        boolean reverse = contentTranslationY > translationThreshold || velocityTracker.getYVelocity() > 1000;
        float endPos = reverse ? height : 0;
        // Duration scales with the distance left to travel. Example with animDuration 300 and
        // height 1000: an offset of 200 returning to 0 takes 300*0.2 = 60 ms, while the same
        // offset sliding down takes 300*0.8 = 240 ms.
        int duration = (int) (animDuration * (reverse ? 1.0f - per : per));

        // Keeps the animator from getting a zero duration when the content is already at its end
        // position.
        if (duration <= 0) {
            duration = 1;
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "translationY", contentTranslationY, endPos);

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (listener != null) {
                    listener.animEnd(reverse);
                }
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (listener != null) {
                    // Uses the height read when settle started to report the animated offset as a
                    // fraction.
                    listener.translationChanged((float) contentLayout.getTranslationY() / (float) height);
                }
            }
        });
        animator.start();
        animating = true;
    }

    @Override
    public void removeViewAt(int index) {
        // contentLayout is null only until init has created it; after that, removals act on the
        // redirected children rather than on the holder.
        if (contentLayout != null) {
            contentLayout.removeViewAt(index);
        } else {
            super.removeViewAt(index);
        }
    }

    @Override
    public void removeAllViews() {
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        } else {
            super.removeAllViews();
        }
    }

    @Override
    public void removeView(View view) {
        if (contentLayout != null) {
            contentLayout.removeView(view);
        } else {
            super.removeView(view);
        }
    }

    @Override
    public void removeViews(int start, int count) {
        if (contentLayout != null) {
            contentLayout.removeViews(start, count);
        } else {
            super.removeViews(start, count);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Recycles the tracker; the next touch obtains a new one in dispatchTouchEvent.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * The other ViewGroup addView overloads end up in this one, so children added in code or from
     * XML all land in contentLayout, and each one triggers a new list search.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child == contentLayout) {
            super.addView(child, index, params);
        } else {
            contentLayout.addView(child, index, params);
            rebindPager();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean disturb = false;
        if (animating) {
            // Swallows the whole gesture during the settle animation so the children and the
            // offset cannot change mid-animation.
            return true;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                pageScrolled = false;
                touchInsideTarget = isTouchInsideTarget(ev);
                isDragging = false;
                hasTranslated = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    if (pageScrolled) {
                        break;
                    }
                    if (touchInsideTarget) {
                        // Inside the list, the content moves only when the list cannot scroll
                        // further up, and not for an upward delta while the offset is already 0,
                        // so the list keeps its normal scrolling.
                        if (isAtTop()) {
                            float dis = ev.getY() - lastY;

                            if (!(contentLayout.getTranslationY() == 0 && dis < 0)) {
                                translateContent(dis);
                                disturb = true;
                            }
                        }
                    } else {
                        translateContent(ev.getY() - lastY);
                        disturb = true;
                    }
                    // lastY is updated on every move so each step translates by the change since
                    // the previous event, not since ACTION_DOWN.
                    lastY = ev.getY();
                } else {
                    // Dragging starts once the finger passes the paging slop sideways or the touch
                    // slop vertically; until then the children see the events unchanged.
                    if (Math.abs(ev.getX() - downX) > pagingTouchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                        isDragging = true;
                    }
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (hasTranslated) {
                    // Turning the release into ACTION_CANCEL makes the children drop the gesture
                    // instead of treating it as a tap or fling.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    settle();
                }
                break;
        }
        // The short circuit means a move that shifted the content is never passed to the children.
        if (disturb || super.dispatchTouchEvent(ev)) {
            return true;
        } else {
            return false;
        }
    }

    public void setListener(IListener l) {
        listener = l;
    }

    /**
     * Reruns the search for when the list or pager is attached deeper in the tree after this
     * frame's own children were added, because only addView on this frame triggers it otherwise.
     */
    @VersionCode(20410)
    public void onTargetViewAttached() {
        rebindPager();
    }

}
