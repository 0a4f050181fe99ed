package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torbedor.iReader.ui.extension.view.ZYViewPager;

/**
 * The reader's pager. setIsEnable(false) stops all such pagers from swiping for the rest of the
 * current touch gesture, e.g. while a seek bar on a page is dragged; the gesture's end lets them
 * swipe again.
 */
public class IreaderViewPager extends ZYViewPager {

    private static boolean isEnable = true;

    public IreaderViewPager(Context context) {
        super(context);
    }

    public IreaderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setIsEnable(boolean enable) {
        isEnable = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnable) {
            resetOnGestureEnd(ev);
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnable) {
            resetOnGestureEnd(ev);
            return false;
        }
        return super.onTouchEvent(ev);
    }

    private static void resetOnGestureEnd(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isEnable = true;
        }
    }
}
