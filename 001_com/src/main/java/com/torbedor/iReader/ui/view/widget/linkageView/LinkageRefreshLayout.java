/*
 * Pull-to-refresh container around a LinkageView that claims a gesture only for a downward, mostly
 * vertical drag while the LinkageView's outer list is at its top; every other gesture is left to
 * the children.
 */
package com.torbedor.iReader.ui.view.widget.linkageView;

import android.content.Context;
import android.support.extend.swipeRefreshLayout.MultiSwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 嵌套 LinkageView 的下拉刷新布局
 */

public class LinkageRefreshLayout extends MultiSwipeRefreshLayout {
    public int lastTouchY;
    public int lastTouchX;

    public LinkageRefreshLayout(Context context) {
        super(context);
    }

    public LinkageRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isOutRecyclerViewAtTop() {
        // Stays false when the first child is missing, is not a LinkageView, or has no outer list.
        boolean isScrollToTop = false;
        if (getChildAt(0) != null) {
            View view = getChildAt(0);
            if (view instanceof LinkageView) {
                if (((LinkageView) view).getOutRecyclerView() != null) {
                    isScrollToTop = !((LinkageView) view).getOutRecyclerView().canScrollVertically(-1);
                }
            }
        }
        return isScrollToTop;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int y = (int) ev.getY();
        int x = (int) ev.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The down point is the reference for later moves, and it advances only when a
                // move passes every check.
                lastTouchY = y;
                lastTouchX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                int dy = y - lastTouchY;
                int dx = x - lastTouchX;
                //只在纵向下拉时才可能拦截
                if (Math.abs(dx) > Math.abs(dy)) {
                    return false;
                }
                // This also declines ties such as dx=dy=0 and any upward or level drag. From a
                // down at y=200, a move to y=195 gives dy=-5 and is declined, while a move to
                // y=210 with dx=2 goes on to the top check.
                if (Math.abs(dx) >= Math.abs(dy) || dy <= 0) {
                    return false;
                }
                //外层列表未到顶部时不拦截
                if (!isOutRecyclerViewAtTop()) {
                    return false;
                }
                lastTouchX = x;
                lastTouchY = y;
                break;
        }
        // Down, up and other actions, and moves that pass the checks, reach the refresh layout's
        // own intercept logic.
        return super.onInterceptTouchEvent(ev);
    }
}
