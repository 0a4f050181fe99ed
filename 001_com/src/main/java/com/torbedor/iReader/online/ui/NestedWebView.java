package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.ui.view.AbsDownloadWebView;

/**
 * A web view that takes part in nested scrolling: a vertical drag is offered to the nested
 * scrolling parent (for example a pull-to-refresh layout) before the page scrolls, and what the
 * page cannot scroll is passed on to the parent afterwards.
 */
public class NestedWebView extends AbsDownloadWebView {

    public int mLastY;
    public int mNestedOffsetY;
    public final int[] mScrollOffset = new int[2];
    public final int[] mScrollConsumed = new int[2];

    public NestedWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mNestedOffsetY = 0;
        }
        int eventY = (int) event.getY();
        event.offsetLocation(0, mNestedOffsetY);
        boolean handled;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handled = super.onTouchEvent(event);
                mLastY = eventY;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE: {
                int deltaY = mLastY - eventY;
                if (dispatchNestedPreScroll(0, deltaY, mScrollConsumed, mScrollOffset)) {
                    deltaY -= mScrollConsumed[1];
                    event.offsetLocation(0, -mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                }
                mLastY = eventY - mScrollOffset[1];
                int oldScrollY = getScrollY();
                handled = super.onTouchEvent(event);
                int consumedY = getScrollY() - oldScrollY;
                if (dispatchNestedScroll(0, consumedY, 0, deltaY - consumedY, mScrollOffset)) {
                    event.offsetLocation(0, mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                    mLastY -= mScrollOffset[1];
                }
                break;
            }
            default:
                handled = super.onTouchEvent(event);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    stopNestedScroll();
                }
                break;
        }
        event.recycle();
        return handled;
    }
}
