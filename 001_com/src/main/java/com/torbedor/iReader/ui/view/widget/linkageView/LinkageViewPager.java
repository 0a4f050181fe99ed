/*
 * A view pager placed as an item of the linkage outer list. It declines to intercept mostly
 * vertical drags, and keeps any visible loading view in its pages centred on the part of the pager
 * that is on screen. Both layout and every vertical offset recompute that position through
 * updateLoadingViewPositions.
 */
package com.torbedor.iReader.ui.view.widget.linkageView;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.torbedor.iReader.ui.extension.view.ZYViewPager;

/**
 * ViewPager 拥有自己的OnInterceptTouch事件
 */
public class LinkageViewPager extends ZYViewPager {

    public int lastInterceptY;
    public int lastInterceptX;
    public int touchSlop;

    public LinkageViewPager(Context context) {
        this(context, null);
    }

    public LinkageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        visibleRect = new Rect();
    }

    /**
     * ViewPager 里面是否存在页面（显示加载条，空view）露出在ViewPager可视区域的部分
     * 存在则动态跟随其居中
     */
    public Rect visibleRect;

    /**
     * getLocalVisibleRect fills visibleRect with the on-screen part in this view's own
     * coordinates, and returns false when no part is visible. Example: a visible part from 600 to
     * 1400 has centre 1000, so a loading view 200 high is placed at Y 900. A negative result is
     * clamped to 0.
     */
    private void updateLoadingViewPositions() {
        if (getLocalVisibleRect(visibleRect)) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = getChildAt(i);
                if (view instanceof LinkageInnerView) {
                    LinkageInnerView innerView = (LinkageInnerView) view;
                    if (innerView.mLoadingView != null && innerView.mLoadingView.getVisibility() == VISIBLE) {
                        int point = visibleRect.centerY() - innerView.mLoadingView.getHeight() / 2;
                        if (point < 0) {
                            point = 0;
                        }
                        innerView.mLoadingView.setY(point);
                    }
                }
            }
        }
    }

    /**
     * RecyclerView moves its children with offsetTopAndBottom while scrolling, so the loading
     * views are repositioned on every scroll step.
     */
    @Override
    public void offsetTopAndBottom(int offset) {
        super.offsetTopAndBottom(offset);
        updateLoadingViewPositions();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastInterceptX = (int) (ev.getX() + 0.5F);
            lastInterceptY = (int) (ev.getY() + 0.5F);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            final int x = (int) (ev.getX() + 0.5F);
            final int y = (int) (ev.getY() + 0.5F);
            // Distances are measured from the down point, which moves do not update. Once vertical
            // travel exceeds touchSlop and also exceeds horizontal travel, interception is
            // refused, so the vertical drag stays with the children.
            if (Math.abs(lastInterceptY - y) > touchSlop) {
                if (Math.abs(lastInterceptX - x) < Math.abs(lastInterceptY - y)) {
                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateLoadingViewPositions();
    }

}
