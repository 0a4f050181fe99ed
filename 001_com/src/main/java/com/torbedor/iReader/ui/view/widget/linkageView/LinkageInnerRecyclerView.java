/*
 * A vertical RecyclerView that coordinates touch and fling with its ancestors, in particular the
 * nearest LinkageOutRecyclerView. Touch handling stops ancestor RecyclerViews from intercepting
 * the gesture, and stops ViewPagers too once a drag is clearly vertical. A shadow scroller replays
 * each fling only to track its velocity, so when the list reaches its top mid-fling the remaining
 * speed is handed to the outer list. smoothScrollTo drives a separate OverScroller through
 * computeScroll and offers each step to the nested-scroll parent first.
 */
package com.torbedor.iReader.ui.view.widget.linkageView;

import android.content.Context;
import android.support.extend.swipeRefreshLayout.ZYSwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ScrollerCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.tools.LOG;

public class LinkageInnerRecyclerView extends RecyclerView implements ZYSwipeRefreshLayout.OnChildScrollUpCallback {
    /**
     * Quintic ease-out: f(t) = (t - 1)^5 + 1, so f(0) = 0, f(0.5) = 0.96875 and f(1) = 1.
     */
    public static final Interpolator SCROLL_INTERPOLATOR = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };
    /**
     * A shadow fling started alongside each real fling. Only its position and velocity are read,
     * and they are used to hand leftover speed to the outer list.
     */
    public ScrollerCompat scrollerCompat;
    public int mLastTouchY;
    public int mLastTouchX;
    public int mTouchSlop;
    public OnLoadListener preLoadListener;
    /**
     * Set once a drag passes the touch slop in a mostly vertical direction, and reset on each
     * ACTION_DOWN.
     */
    public boolean mVerticalScrollLocked = false;
    public OverScroller smoothScroller;
    public int mLastScrollY;


    private void init(Context context) {
        setNestedScrollingEnabled(true);
        scrollerCompat = ScrollerCompat.create(getContext(), SCROLL_INTERPOLATOR);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    }

    private void checkParentNestedScroll(int dy) {
        // A negative dy means moving toward the list's top. Only then, and only with the first
        // item at the top, is the outer list's nested scrolling switched back on.
        if (dy < 0 && isToTop()) {
            enableParentNestedScroll();
        }
    }

    private void flingParent(int velocityY) {
        if (velocityY == 0) {
            return;
        }
        ViewParent parentView = getParent();
        // Walks up to the nearest LinkageOutRecyclerView ancestor, skipping wrappers such as a
        // swipe-refresh layout, and does nothing if there is no such ancestor.
        while (parentView != null) {
            if (parentView instanceof LinkageOutRecyclerView) {
                ((LinkageOutRecyclerView) parentView).fling(0, velocityY);
                break;
            }
            parentView = parentView.getParent();
        }
    }


    @Override
    public boolean canChildScrollUp(ZYSwipeRefreshLayout parent, @Nullable View child) {
        return !isToTop();
    }

    private void enableParentNestedScroll() {
        ViewParent parentView = getParent();
        while (parentView != null) {
            if (parentView instanceof LinkageOutRecyclerView) {
                ((LinkageOutRecyclerView) parentView).setCanNestedScroll(true);
                break;
            }
            parentView = parentView.getParent();
        }
    }

    private void requestRecyclerParentDisallowIntercept() {
        ViewParent parentView = getParent();
        while (parentView != null) {
            if (parentView instanceof RecyclerView) {
                parentView.requestDisallowInterceptTouchEvent(true);
                break;
            }
            parentView = parentView.getParent();
        }
    }

    private void requestViewPagerDisallowIntercept() {
        ViewParent parentView = getParent();
        while (parentView != null) {
            if (parentView instanceof ViewPager) {
                parentView.requestDisallowInterceptTouchEvent(true);
                break;
            }
            parentView = parentView.getParent();
        }
    }

    @Override
    public void computeScroll() {
        if (smoothScroller != null && smoothScroller.computeScrollOffset()) {
            int[] consumed = new int[2];
            int currY = smoothScroller.getCurrY();
            // Turns the scroller's absolute position into a per-frame delta. Example: with currY
            // 120 and a last value of 80, dy is 40; if the parent consumes 15, the list scrolls
            // 25.
            int dy = currY - mLastScrollY;
            mLastScrollY = currY;
            int[] offsetInWindow = new int[2];
            dispatchNestedPreScroll(0, dy, consumed, offsetInWindow);
            int scrollY = dy - consumed[1];
            scrollBy(0, scrollY);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            mVerticalScrollLocked = false;
            requestRecyclerParentDisallowIntercept();
            if (scrollerCompat != null && !scrollerCompat.isFinished()) {
                // A new touch ends any tracked fling, so stale velocity is not handed to the outer
                // list.
                scrollerCompat.abortAnimation();
            }
            mLastTouchX = (int) (e.getX() + 0.5f);
            mLastTouchY = (int) (e.getY() + 0.5f);
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            int deltaX = mLastTouchX - (int) (e.getX() + 0.5f);
            // Deltas are measured from the down point, not the previous move, because the
            // last-touch fields are set only on ACTION_DOWN. A positive deltaY means the finger
            // moved up.
            int deltaY = mLastTouchY - (int) (e.getY() + 0.5f);
            if (!mVerticalScrollLocked) {
                if (Math.abs(deltaY) > mTouchSlop && Math.abs(deltaX) <= Math.abs(deltaY)) {
                    requestViewPagerDisallowIntercept();
                    mVerticalScrollLocked = true;
                }
            }
            checkParentNestedScroll(deltaY);
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        boolean fling = super.fling(velocityX, velocityY);
        if (fling && scrollerCompat != null) {
            if (!scrollerCompat.isFinished()) {
                scrollerCompat.abortAnimation();
            }
            // Starts at 0 with unbounded limits so the shadow fling is never clamped, and the sign
            // of its position shows which way the fling is going.
            scrollerCompat.fling(0,
                    0,
                    velocityX,
                    velocityY,
                    Integer.MIN_VALUE,
                    Integer.MAX_VALUE,
                    Integer.MIN_VALUE,
                    Integer.MAX_VALUE);
        }
        return fling;
    }

    public OnLoadListener getLoadListener() {
        return preLoadListener;
    }

    public boolean isToTop() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        View view = layoutManager.findViewByPosition(0);
        if (view != null) {
            // Counts as at the top when item 0 is laid out and its top edge is not above the list.
            // If item 0 is not laid out, the list has scrolled past it and this returns false.
            return view.getY() >= 0;
        }
        return false;
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            // Exceptions thrown while detaching are logged instead of propagated.
            super.onDetachedFromWindow();
        } catch (Exception e) {
            LOG.e(e);
        }

    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (dy < 0 && isToTop()) {
            checkParentNestedScroll(dy);

            if (scrollerCompat != null && scrollerCompat.computeScrollOffset() && scrollerCompat.getCurrY() != scrollerCompat.getFinalY()) {
                // getCurrVelocity is a magnitude, so the sign comes from the shadow position: a
                // fling toward the top has moved below 0 and hands a negative velocity to the
                // outer list.
                flingParent(scrollerCompat.getCurrY() < 0 ? -(int) scrollerCompat.getCurrVelocity() : (int) scrollerCompat.getCurrVelocity());
            }
        } else if (dy > 0 && isToTop() && scrollerCompat != null && !scrollerCompat.isFinished()) {
            // Scrolling down while still at the top cancels the shadow fling, so no handoff
            // follows.
            scrollerCompat.abortAnimation();
        }
    }

    public void setPreLoadListener(OnLoadListener listener) {
        preLoadListener = listener;
    }

    public void smoothScrollTo(int dy) {
        if (smoothScroller == null) {
            smoothScroller = new OverScroller(getContext());
        }
        // startScroll begins at 0, so the last position is reset to 0 to make the first delta
        // correct. startNestedScroll lets the pre-scroll in computeScroll reach a parent, and
        // invalidate triggers computeScroll.
        mLastScrollY = 0;
        startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        smoothScroller.startScroll(0, 0, 0, dy);
        invalidate();
    }

    @Override
    public void stopScroll() {
        if (scrollerCompat != null && !scrollerCompat.isFinished()) {
            scrollerCompat.abortAnimation();
        }
        super.stopScroll();
    }

    public LinkageInnerRecyclerView(Context context) {
        this(context, null);
    }

    public LinkageInnerRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinkageInnerRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public interface OnLoadListener {
        void loadMore();
    }
}
