/*
 * Outer vertical list of a linkage layout. As a nested-scrolling parent, it takes a child's
 * vertical scroll and fling before the child does, until it reaches its bottom or the top of
 * floatView. After that, the rest goes to the inner list. A private ScrollerCompat replays each
 * fling started here from offset 0, so onScrolled can read the fling's remaining speed and
 * direction and pass them to the inner RecyclerView of the current LinkageViewPager page.
 * nestedScrollEnabled is the shared switch: updateNestedScrollState turns it off at the bottom and
 * back on when scrolling up. Touch handling adds its own 1000 ms long-press timer and, when
 * canInnerTabRefresh is set, lets downward drags through to the inner page.
 */
package com.torbedor.iReader.ui.view.widget.linkageView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;

import androidx.annotation.Nullable;
import androidx.core.view.NestedScrollingParent;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ScrollerCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;

public class LinkageOutRecyclerView extends RecyclerView
        implements NestedScrollingParent {
    /**
     * Shadow scroller used only to track fling velocity. It is started in fling and stopped on
     * touch down, in stopScroll, or when an upward scroll hits the top.
     */
    public ScrollerCompat scroller;
    public int touchSlop;
    public View.OnLongClickListener longClickListener;
    /**
     * Pending long-press callback, non-null only between postLongClickCheck and cancelLongPress.
     */
    public Runnable longPressRunnable;
    /**
     * While true, this list consumes nested pre-scroll and pre-fling. It is cleared at the bottom
     * or at floatView's top, and any upward scroll sets it again through updateNestedScrollState.
     */
    public boolean nestedScrollEnabled = true;
    /**
     * dispatchTouchEvent resets this to true on every down, up and cancel, so a false set
     * mid-gesture lasts only until that gesture ends. It is read only when canInnerTabRefresh is
     * set.
     */
    public boolean interceptTouchEnabled = true;
    public int nestedScrollAxes;
    public View floatView; //吸顶view的顶点就是不能滑动的警戒线
    /**
     * onTouchEvent sets these at down for the slop check. onInterceptTouchEvent overwrites them on
     * each move, so its deltas are per move.
     */
    public float downX;
    public float downY;
    public boolean canInnerTabRefresh = false;

    public interface OnFlingTopBottomListener {
        void onFlingToBottom(int velocity);
    }

    public OnFlingTopBottomListener flingListener;
    /*------------------ animation ------------------*/
    public static final Interpolator quintOutInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float v) {
            // Quintic ease-out, (v-1)^5+1, which maps 0 to 0 and 1 to 1. For example, v=0.5 gives
            // -0.03125+1 = 0.96875, so most of the motion happens early.
            return ((v -= 1.0f) * v * v * v * v + 1.0f);
        }
    };

    public LinkageOutRecyclerView(Context context) {
        this(context, null);
    }

    public LinkageOutRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinkageOutRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        scroller = ScrollerCompat.create(getContext(), quintOutInterpolator);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public void onDetachedFromWindow() {
        // Any exception thrown while the RecyclerView detaches is logged and swallowed instead of
        // propagating.
        try {
            super.onDetachedFromWindow();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /*-------------------- override -------------------*/
    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Accepts nested scrolling from any descendant as long as the vertical axis is among those
        // requested.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Never consumes the fling left over after the child; flings are taken earlier, in
        // onNestedPreFling.
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // While enabled, this list runs the whole fling and the child gets none of it; once
        // disabled, the child flings itself.
        if (nestedScrollEnabled) {
            fling((int) velocityX, (int) velocityY);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (nestedScrollEnabled) {
            if (floatView != null) {
                // floatView's Y is the distance left before it reaches the top. A larger dy is cut
                // to that distance and nested scrolling is switched off so later deltas go to the
                // child; for example, Y=120 and dy=200 scrolls by 120.
                if (dy > floatView.getY()) {
                    dy = (int) floatView.getY();
                    nestedScrollEnabled = false;
                }
            }
            scrollBy(0, dy);
            // The full dy (clamped or not) is reported as consumed even if the list moves less, so
            // the child does not scroll during this pass.
            consumed[1] = dy;
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Scroll the child could not use is taken by this list, for example when the child is at
        // its top and the finger keeps pulling down.
        if (dyUnconsumed != 0 && nestedScrollEnabled)
            scrollBy(0, dyUnconsumed);
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int nestedScrollAxes) {
        this.nestedScrollAxes = nestedScrollAxes;
    }

    @Override
    public void onStopNestedScroll(View child) {
        // Ends any nested scroll this view started as a child and clears the axes returned by
        // getNestedScrollAxes.
        stopNestedScroll();
        nestedScrollAxes = 0;
    }

    @Override
    public void scrollBy(int x, int y) {
        super.scrollBy(x, y);
        // Every programmatic scroll re-checks the bottom state.
        updateNestedScrollState(y);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        updateNestedScrollState(dy);
        // On reaching the bottom while moving down, if the shadow fling is still running, its
        // leftover speed is handed to the inner list and the listener so the motion continues
        // there.
        if (dy > 0 && !canScrollVertically(1)) {
            if (scroller.computeScrollOffset() && scroller.getCurrY() != scroller.getFinalY()) {
                // The shadow fling starts at 0, so a negative current Y means an upward fling, and
                // the magnitude from getCurrVelocity gets that sign.
                int velocity = scroller.getCurrY() < 0 ? -(int) scroller.getCurrVelocity() : (int) scroller.getCurrVelocity();
                flingInnerRecyclerView(velocity);
                if (flingListener != null) {
                    flingListener.onFlingToBottom(velocity);
                }
            }
        } else if (dy < 0 && !canScrollVertically(-1)) {
            // On reaching the top while moving up, the shadow fling is stopped so no leftover
            // velocity is passed on later.
            if (scroller != null && !scroller.isFinished())
                scroller.abortAnimation();
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return super.canScrollVertically(direction);
    }

    @Override
    public void setOnLongClickListener(@Nullable OnLongClickListener l) {
        // The listener is kept here rather than handed to View, so it fires only through the 1000
        // ms runnable posted on touch down.
        this.longClickListener = l;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        boolean result = super.fling(velocityX, velocityY);
        // The shadow scroller is restarted only when RecyclerView actually began a fling. It
        // starts at 0 with unbounded limits so it mirrors the same velocity.
        if (result && scroller != null) {
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            scroller.fling(0, 0, velocityX, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
        return result;
    }

    @Override
    public int getNestedScrollAxes() {
        return nestedScrollAxes;
    }

    @Override
    public void cancelLongPress() {
        if (longPressRunnable != null) {
            // Removes the pending long press so it cannot fire after a move beyond slop, an up or
            // a cancel.
            getHandler().removeCallbacks(longPressRunnable);
            longPressRunnable = null;
        }

    }

    @Override
    public void stopScroll() {
        if (scroller != null && !scroller.isFinished()) {
            // The shadow fling is stopped together with the real one so onScrolled cannot pass on
            // stale velocity.
            scroller.abortAnimation();
        }
        super.stopScroll();
    }

    @VersionCode(11400)
    public void setCanInterceptTouchEvent(boolean canIntercept) {
        if (interceptTouchEnabled != canIntercept) {
            setInterceptEnabled(canIntercept);
        }
    }

    private void setInterceptEnabled(boolean canIntercept) {
        this.interceptTouchEnabled = canIntercept;
    }

    private void postLongClickCheck() {
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                if (longClickListener != null) {
                    longClickListener.onLongClick(LinkageOutRecyclerView.this);
                }
            }
        };
        // Fires the stored listener after 1000 ms unless cancelLongPress removes it first.
        postDelayed(longPressRunnable, 1000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Down stops the shadow fling, arms the long press and records the start point. Move
        // cancels the long press once either axis passes touchSlop, and every other action cancels
        // it.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            postLongClickCheck();
            downX = e.getX();
            downY = e.getY();
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            int offX = (int) (e.getX() - downX);
            int offY = (int) (e.getY() - downY);
            if (Math.abs(offX) > touchSlop || Math.abs(offY) > touchSlop) {
                cancelLongPress();
            }
        } else {
            cancelLongPress();
        }
        return super.onTouchEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Interception is re-enabled at the start and end of each gesture, before the event is
        // dispatched.
        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            //默认设置上
            setInterceptEnabled(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    @VersionCode(11400)
    public void setCanInnerTabRefresh(boolean canRefresh) {
        canInnerTabRefresh = canRefresh;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // A down during a settling fling stops it, so the touch catches the list where it is.
        if (getScrollState() == SCROLL_STATE_SETTLING && e.getAction() == MotionEvent.ACTION_DOWN) {
            stopScroll();
        }
        // Without inner-tab refresh, the default RecyclerView intercept logic applies.
        if (!canInnerTabRefresh) {
            return super.onInterceptTouchEvent(e);
        }

        boolean interceptState = true;
        int action = e.getAction();
        int x = (int) e.getX();
        int y = (int) e.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downY = y;
                downX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaY = (int) (y - downY);
                int deltaX = (int) (x - downX);
                // Moves that are mostly horizontal keep interception on and fall through to
                // RecyclerView's own decision.
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    interceptState = true;
                } else {
                    // Worked example: a move from y=100 to y=108 with this list at its top gives
                    // deltaY=8, so interception is declined and the inner page gets the drag.
                    if (deltaY > 0 && (!canScrollVertically(-1) || isInnerViewNotAtTop())) {
                        //下拉时外层已到顶部或内层还未滑动到顶部，不拦截
                        interceptState = false;
                    } else {
                        interceptState = true;
                    }
                }
                // The reference point advances with each move, so deltas measure only the latest
                // step.
                downX = x;
                downY = y;
                break;
        }

        // Either flag declines; otherwise RecyclerView still decides from its own drag tracking.
        if (!interceptState || !interceptTouchEnabled) {
            return false;
        }
        return super.onInterceptTouchEvent(e);
    }

    /**
     * @des 内部滚动node没有滚动到顶部
     */
    private boolean isInnerViewNotAtTop() {
        // The pager is taken to be the last child, and its child at the current item index is
        // taken as the page being shown.
        View view = getChildAt(getChildCount() - 1);
        if (view instanceof LinkageViewPager) {
            View currentView = ((LinkageViewPager) view).getChildAt(((LinkageViewPager) view).getCurrentItem());
            if (currentView instanceof LinkageInnerView) {
                LinkageInnerRecyclerView recyclerView = ((LinkageInnerView) currentView).mRecyclerView;
                // A missing or hidden inner list counts as at its top, so drags are not passed
                // down for it.
                if (recyclerView != null && recyclerView.getVisibility() == VISIBLE) {
                    return !((LinkageInnerView) currentView).mRecyclerView.isToTop();
                }
            }
        }
        return false;
    }

    public void setCanNestedScroll(boolean canNestedScroll) {
        if (this.nestedScrollEnabled != canNestedScroll) {
            nestedScrollEnabled = canNestedScroll;
        }
    }

    public void setFloatView(View view) {
        floatView = view;
    }

    public boolean canNestedScroll() {
        return nestedScrollEnabled;
    }

    private void updateNestedScrollState(int offsetY) {
        // Moving down, or not at all, while at the bottom turns nested scrolling off once and
        // scrolls 10 px past the offset, so offsetY=5 scrolls by 15. That scrollBy re-enters here
        // but finds the flag off, so it does not recurse. Any upward move turns the flag back on.
        if (offsetY >= 0 && !canScrollVertically(1)) {
            if (nestedScrollEnabled) {
                nestedScrollEnabled = false;
                scrollBy(0, offsetY + 10);
            }
        } else {
            nestedScrollEnabled = true;
        }
    }

    public void setOnFlingToBottomListener(OnFlingTopBottomListener listener) {
        flingListener = listener;
    }

    private void flingInnerRecyclerView(int velocity) {
        // Same page lookup as isInnerViewNotAtTop; the fling is skipped when the inner list is
        // missing or not visible.
        View view = getChildAt(getChildCount() - 1);
        if (view instanceof LinkageViewPager) {
            View currentView = ((LinkageViewPager) view).getChildAt(((LinkageViewPager) view).getCurrentItem());
            if (currentView instanceof LinkageInnerView) {
                LinkageInnerRecyclerView recyclerView = ((LinkageInnerView) currentView).mRecyclerView;
                if (recyclerView != null && recyclerView.getVisibility() == VISIBLE) {
                    ((LinkageInnerView) currentView).mRecyclerView.fling(0, velocity);
                }
            }
        }
    }

}
