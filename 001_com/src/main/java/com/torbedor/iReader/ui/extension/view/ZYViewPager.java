package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off with setCanScroll(false); pages can then only
 * be changed from code.
 */
public class ZYViewPager extends ViewPager {

    public boolean mCanScroll = true;

    public ZYViewPager(Context context) {
        super(context);
    }

    public ZYViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        mCanScroll = canScroll;
    }

    /**
     * Shows the page at index, for example the one its tab strip selected.
     */
    public void setScrollIndex(int index) {
        if (index != getCurrentItem()) {
            setCurrentItem(index);
        }
    }

    public boolean isCanScroll() {
        return mCanScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mCanScroll) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // A pointer index that went stale during a multi-touch gesture; the event is dropped.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mCanScroll) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
