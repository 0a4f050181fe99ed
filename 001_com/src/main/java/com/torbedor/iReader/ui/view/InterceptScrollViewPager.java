/*
 * A ViewPager whose vertical translation follows one of two values: an offset in spread mode
 * (mIsCanSpread true) or a clamped scroll amount otherwise. setScrollTo, setOffset and
 * setIsCanSpread update these fields and reapply the translation, and the getters report the same
 * mode-dependent choice. Touch handling consults a global flag in APP: while it is off, the pager
 * neither intercepts nor pages, and any non-move event turns the flag back on.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class InterceptScrollViewPager extends ViewPager {

    public float mOffset;
    /**
     * Kept between 0 and mScrollTag by setScrollTo.
     */
    public float mScroll = 0;
    /**
     * Threshold of 50 dp minus one pixel; at 3x density that is 150 - 1 = 149.
     */
    public int mScrollTag = 0;
    public boolean mIsCanSpread = true;

    public InterceptScrollViewPager(Context context) {
        super(context);
        init(context);
    }

    public InterceptScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mScrollTag = Util.dipToPixel(getResources(), 50) - 1;
    }

    /**
     * Spread mode uses a positive mOffset, otherwise a positive mScroll; everything else resets
     * translation to 0.
     */
    private void resetTranslationY() {
        if (mOffset > 0 && mIsCanSpread) {
            setTranslationY(mOffset);
        } else if (mScroll > 0 && !mIsCanSpread) {
            setTranslationY(mScroll);
        } else {
            setTranslationY(0);
        }
    }

    public void setScrollTo(float scroll) {
        mScroll = scroll;
        // Negative scroll amounts are treated as 0.
        if (mScroll < 0) {
            mScroll = 0;
        }

        // Reaching the threshold switches to spread mode and pins both values to it. For example,
        // scroll = 200 with tag 149 gives translation 149.
        if (mScroll >= mScrollTag) {
            mIsCanSpread = true;
            mScroll = mScrollTag;
            mOffset = mScrollTag;
        }
        resetTranslationY();
    }

    public float getScrollOffset() {
        // In spread mode the scroll amount is not reported.
        if (mIsCanSpread) {
            return 0;
        } else {
            return mScroll;
        }
    }

    public boolean isScrollTop() {
        // True only outside spread mode while the scroll amount is still below the threshold.
        if (mIsCanSpread) {
            return false;
        } else {
            if (mScroll >= mScrollTag) {
                return false;
            } else {
                return true;
            }
        }
    }

    public boolean isCanSpread() {
        return mIsCanSpread;
    }

    public void setIsCanSpread(boolean canSpread) {
        mIsCanSpread = canSpread;
        // Turning spread mode on drops the scroll amount; turning it off keeps both stored values.
        if (mIsCanSpread) {
            mScroll = 0;
        }
        resetTranslationY();
    }

    public void setOffset(float offset) {
        mOffset = offset;
        // Outside spread mode, or for a non-positive value, the offset is only stored and applied
        // by a later resetTranslationY.
        if (mOffset > 0 && mIsCanSpread) {
            setTranslationY(mOffset);
        }
    }

    public float getOffset() {
        if (mOffset > 0 && mIsCanSpread) {
            return mOffset;
        } else if (mScroll > 0 && !mIsCanSpread) {
            return mScroll;
        } else {
            return 0;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	if (!APP.getEnableScrollToRigh()){
			// Any event other than a move re-enables the flag, so only the current drag is
			// blocked.
			if(ev.getAction() != MotionEvent.ACTION_MOVE){
				APP.setEnableScrollToRight(true);
			}
    		return  false;
    	}else {
    		// Exceptions from ViewPager's handling are printed and treated as no interception.
    		try {
    			return super.onInterceptTouchEvent(ev);
    		}catch (Throwable e){
    			e.printStackTrace();
    			return false;
    		}

		}

    }


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!APP.getEnableScrollToRigh()){
			if(ev.getAction() != MotionEvent.ACTION_MOVE){
				APP.setEnableScrollToRight(true);
				// The up event still reaches ViewPager so it can finish any drag state it holds.
				if (ev.getAction()==MotionEvent.ACTION_UP){
					return super.onTouchEvent(ev);
				}
			}
			// Consuming the event keeps it from reaching other views while paging is blocked.
			return true;
		}else {
			try {
				return super.onTouchEvent(ev);
			}catch (Throwable e){
				e.printStackTrace();
				return false;
			}

		}

	}

	/**
	 * Returning false stops ViewPager from handing horizontal drags to scrollable children.
	 */
	@Override
    public boolean canScroll(View view, boolean checkV, int dx, int x, int y) {
        // Children are never treated as scrollable
        return false;
    }
	
	/**
	 * These three overrides only call ViewPager's versions; declaring them public widens access to
	 * these protected ViewGroup methods.
	 */
	@Override
	public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
		return super.addViewInLayout(child, index, params, preventRequestLayout);
	}

	@Override
	public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
		super.attachViewToParent(child, index, params);
	}

	@Override
	public void detachViewFromParent(View child) {
		super.detachViewFromParent(child);
	}

}
