/*
 * Stacks a vertical outer RecyclerView under an optional float view, and routes touches so that
 * drags starting on the float view can still scroll the outer list. Each scroll of the outer list
 * calls updateFloatViewVisibility, which pins the float view at the top once the view-pager item
 * has scrolled past and hides it before that item appears. dispatchTouchEvent keeps per-gesture
 * state in lastX/lastY, downPoint, movePoint, verticalScrolling and floatViewTouched; ACTION_DOWN
 * resets it and later events of the same gesture read it. Until setFloatView is called, floatView
 * is null and every gesture takes the default dispatch path.
 */
package com.torbedor.iReader.ui.view.widget.linkageView;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.tools.Util;

public class LinkageView extends FrameLayout {
    /**
     * 外层RecyclerView
     */
    public LinkageOutRecyclerView outRecyclerView;

    /**
     * 滚动时会悬浮在顶部的悬浮View
     */
    public View floatView;

    /**
     * 上一次触摸点X
     */
    public int lastX;

    /**
     * 上一次触摸点Y
     */
    public int lastY;

    /**
     * Set once a drag that began on the float view passes the slop in a mostly vertical direction.
     * ACTION_UP reads it to decide whether the outer list or the normal hierarchy receives the
     * real UP.
     */
    public boolean verticalScrolling;

    /**
     * 最小滑动距离
     */
    public int touchSlop;

    /**
     * True when ACTION_DOWN landed inside the visible float view. Later events of the gesture use
     * the custom routing only while this is set.
     */
    public boolean floatViewTouched;

    /**
     * 缓存downPoint
     */
    public Point downPoint = new Point();

    /**
     * 缓存movePoint
     */
    public Point movePoint = new Point();


    public LinkageView(@NonNull Context context) {
        this(context, null);
    }

    public LinkageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinkageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * outRecyclerView is added first, so a float view added later by setFloatView is drawn above
     * it and receives touches before it. Item animations are turned off.
     */
    private void initViews(Context context) {
        outRecyclerView = new LinkageOutRecyclerView(context);
        outRecyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        outRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        outRecyclerView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        outRecyclerView.setItemAnimator(null);
        outRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onRecyclerScrolled(recyclerView);
            }
        });
        addView(outRecyclerView);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private void onRecyclerScrolled(RecyclerView outRecycler) {
        updateFloatViewVisibility(outRecycler);
    }

    /**
     * FloatView 是否在最顶部
     *
     * @return true 在最顶部
     */
    private boolean isFloatViewAtTop() {
        // Uses an exact float comparison: only a float view whose Y, including translation, is
        // exactly 0 counts as pinned. This is reached only when floatViewTouched is set, so
        // floatView is not null here.
        return floatView.getY() == 0;
    }

    /**
     * 是否触摸到FolatView
     *
     * @param x
     * @param y
     * @return
     */
    private boolean isTouchInFloatView(float x, float y) {
        // Bounds come from getX/getY, which include translation and share the event's coordinate
        // space. Edges are inclusive, so with the view at Y 0 and height 120, a touch at y 120
        // still counts as inside.
        if (floatView != null && floatView.getVisibility() == View.VISIBLE) {
            int left = (int) floatView.getX();
            int top = (int) floatView.getY();
            int right = left + floatView.getMeasuredWidth();
            int bottom = top + floatView.getMeasuredHeight();
            return y >= top && y <= bottom && x >= left && x <= right;
        }
        return false;
    }

    /**
     * 当ViewPager不可见时，FloatView临时隐藏
     *
     * @param outRecycler
     */
    private void updateFloatViewVisibility(RecyclerView outRecycler) {
        if (floatView == null) {
            return;
        }
        if (outRecycler.getAdapter() instanceof LinkageOutRecyclerViewAdapter) {
            LinearLayoutManager manager = (LinearLayoutManager) outRecycler.getLayoutManager();
            // The view-pager item is taken to be the second-to-last adapter item; with 5 items it
            // is position 3. With fewer than 2 items the index is negative and nothing changes.
            int viewPagerPosition = outRecycler.getAdapter().getItemCount() - 2;
            if (viewPagerPosition < 0) {
                return;
            }
            int firstVisible = manager.findFirstVisibleItemPosition();
            int lastVisible = manager.findLastVisibleItemPosition();
            // With the pager at position 3 and the first visible item at 4, the pager has scrolled
            // past, so the float view is shown and pinned at Y 0. With the last visible item at 2,
            // the pager has not appeared yet, so the float view is hidden. While the pager item is
            // on screen, visibility and position are left unchanged here.
            if (viewPagerPosition < firstVisible) {
                if (floatView.getVisibility() != VISIBLE) {
                    floatView.setVisibility(VISIBLE);
                }
                floatView.setY(0);
            } else if (viewPagerPosition > lastVisible) {
                floatView.setVisibility(INVISIBLE);
            }
        }
    }

    private void scrollInnerViewsToTop() {
        // Checks the last attached child of the outer list. With no children the index is -1 and
        // getChildAt returns null, so the method returns.
        int pageIndex = outRecyclerView.getChildCount() - 1;
        if (outRecyclerView.getChildAt(pageIndex) == null) {
            return;
        }
        if (outRecyclerView.getChildAt(pageIndex) instanceof LinkageViewPager) {
            LinkageViewPager vp = (LinkageViewPager) outRecyclerView.getChildAt(pageIndex);
            for (int i = 0; i < vp.getChildCount(); i++) {
                View v = vp.getChildAt(i);
                if (v instanceof LinkageInnerView) {
                    LinkageInnerView innerView = (LinkageInnerView) v;
                    // Only inner lists that are currently visible are reset to their first item.
                    if (innerView.mRecyclerView.getVisibility() == VISIBLE) {
                        innerView.mRecyclerView.scrollToPosition(0);
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        switch (ev.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                downPoint.set(x, y); // 按下
                verticalScrolling = false;
                floatViewTouched = false;
                if (isTouchInFloatView(x, y)) {
                    floatViewTouched = true;
                }

                // 按下事件不触碰Float_view，按默认，父类去分发
                if (!floatViewTouched) {
                    // The down landed outside the float view, so the whole gesture goes through
                    // normal dispatch and its result is returned.
                    return super.dispatchTouchEvent(ev);
                }

                // A down on the float view goes to the normal hierarchy, so the float view can
                // react to clicks and horizontal drags. It also goes straight to the outer list,
                // so that list can scroll if the gesture turns vertical.
                super.dispatchTouchEvent(ev);
                outRecyclerView.dispatchTouchEvent(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // 按下事件不触碰Float_view，按默认，父类去分发
                if (!floatViewTouched) {
                    return super.dispatchTouchEvent(ev);
                }

                // dx and dy are the change since the previous handled move, not since the down.
                final int dx = x - lastX;
                final int dy = y - lastY;
                movePoint.set(x, y);
                // Direction is decided only after the value Util.calculateA2B gives for the down
                // and current points exceeds touchSlop. Before that, the move is swallowed except
                // that lastX/lastY are updated.
                if (Util.calculateA2B(downPoint, movePoint) > touchSlop) {

                    //确定滚动方向
                    if (Math.abs(dy) > Math.abs(dx)) {
                        verticalScrolling = true;
                        // While the float view is not pinned at Y 0, the outer list gets the move
                        // with nested scrolling enabled. Once pinned, only a positive dy (finger
                        // moving down) is passed to it, and that also returns the inner lists to
                        // their first item. A zero or negative dy goes through normal dispatch and
                        // returns before lastX/lastY are updated.
                        if (!isFloatViewAtTop()) {
                            outRecyclerView.setCanNestedScroll(true);
                            outRecyclerView.dispatchTouchEvent(ev);
                        } else {
                            if (dy > 0) {
                                // 往上滑动
                                outRecyclerView.dispatchTouchEvent(ev);
                                // 只要有往上滑动，顺便滚动内部recyclerView到顶部
                                scrollInnerViewsToTop();

                            } else {
                                // 往下滚动，不往下传
                                return super.dispatchTouchEvent(ev);
                            }
                        }

                    } else {
                        // 水平滚动，交给父类分发
                        super.dispatchTouchEvent(ev);
                    }

                }
                lastX = x;
                lastY = y;
                break;

            case MotionEvent.ACTION_UP:
                // 按下事件不触碰Float_view，按默认，父类去分发
                if (!floatViewTouched) {
                    return super.dispatchTouchEvent(ev);
                }

                // ev is changed in place to CANCEL, so the receiver that must see the real UP gets
                // it first. After a vertical drag that is the outer list, so it can finish its
                // scroll; otherwise it is the normal hierarchy, so the float view can complete a
                // click.
                if (verticalScrolling) {
                    outRecyclerView.dispatchTouchEvent(ev);
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                } else {
                    super.dispatchTouchEvent(ev);
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    outRecyclerView.dispatchTouchEvent(ev);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // The outer list received this gesture only if it began on the float view, so only
                // then is it cancelled too.
                if (floatViewTouched) {
                    outRecyclerView.dispatchTouchEvent(ev);
                }
                super.dispatchTouchEvent(ev);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                super.dispatchTouchEvent(ev);
                break;
        }
        // For a gesture that began on the float view, the event is reported as consumed whatever
        // the children returned.
        return true;
    }

    public View getFloatView() {
        return floatView;
    }

    public LinkageOutRecyclerView getOutRecyclerView() {
        return outRecyclerView;
    }

    /**
     * 设置悬浮View和高度
     *
     * @param floatView
     * @param spacing
     */
    public void setFloatView(View floatView, int spacing) {
        // The float view is added above the outer list at full width and a height of spacing, and
        // the same view is handed to outRecyclerView.
        this.floatView = floatView;
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacing);
        addView(this.floatView, layoutParams);
        outRecyclerView.setFloatView(this.floatView);
    }

}
