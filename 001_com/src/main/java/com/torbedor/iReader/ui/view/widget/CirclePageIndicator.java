package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.vellelor.iReaderFree.R;

import java.util.List;

/**
 * A row of dots for the pages of a ViewPager, the current page's dot filled with the accent
 * colour. With display groups (setDisplaySubs) the pages are split into consecutive groups and
 * only the dots of the current page's group are shown.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    public ViewPager mViewPager;
    public ViewPager.OnPageChangeListener mListener;
    public final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float mRadius;
    public int mCurrentPage;
    public float mPageOffset;
    /**
     * Page count of each display group, in page order; null shows all pages as one group.
     */
    public int[] mDisplaySubs;
    /**
     * True while a finger is down, so the selected dot follows the drag.
     */
    public boolean mIsDragging;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 3 * getResources().getDisplayMetrics().density;
        mPaintPage.setStyle(Paint.Style.FILL);
        mPaintPage.setColor(getResources().getColor(R.color.common_text_hint));
        mPaintSelected.setStyle(Paint.Style.FILL);
        mPaintSelected.setColor(getResources().getColor(R.color.common_accent));
    }

    public void setRadius(float radius) {
        mRadius = radius;
        requestLayout();
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager == viewPager) {
            invalidate();
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            mCurrentPage = viewPager.getCurrentItem();
        }
        requestLayout();
        invalidate();
    }

    /**
     * Moves the pager to the page and shows its dot.
     */
    public void setCurrentItem(int item) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(item);
        }
        mCurrentPage = item;
        invalidate();
    }

    /**
     * Page changes of the pager are passed on to this listener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setDisplaySubs(int[] subs) {
        mDisplaySubs = subs;
        requestLayout();
        invalidate();
    }

    public void setDisplaySubs(List<Integer> subs) {
        int[] array = null;
        if (subs != null) {
            array = new int[subs.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = subs.get(i);
            }
        }
        setDisplaySubs(array);
    }

    /**
     * Fed with the touch events of the view around the pager, to know whether a drag is going on.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsDragging = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsDragging = false;
                invalidate();
                break;
        }
        return false;
    }

    private int getPageCount() {
        if (mViewPager == null) {
            return 0;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * {first page, page count} of the group that holds page.
     */
    private int[] getGroup(int page) {
        int count = getPageCount();
        if (mDisplaySubs == null || mDisplaySubs.length == 0) {
            return new int[]{0, count};
        }
        int start = 0;
        for (int size : mDisplaySubs) {
            if (page < start + size) {
                return new int[]{start, size};
            }
            start += size;
        }
        return new int[]{start, Math.max(0, count - start)};
    }

    private int getMaxDots() {
        if (mDisplaySubs == null || mDisplaySubs.length == 0) {
            return getPageCount();
        }
        int max = 0;
        for (int size : mDisplaySubs) {
            max = Math.max(max, size);
        }
        return max;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dots = getMaxDots();
        int desiredWidth = (int) (getPaddingLeft() + getPaddingRight() + dots * 2 * mRadius + (dots - 1) * mRadius + 1);
        int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] group = getGroup(mCurrentPage);
        int dots = group[1];
        if (dots <= 1) {
            return;
        }
        float spacing = mRadius * 3;
        float totalWidth = (dots - 1) * spacing + 2 * mRadius;
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float left = getPaddingLeft() + (contentWidth - totalWidth) / 2f + mRadius;
        float cy = getPaddingTop() + mRadius;
        for (int i = 0; i < dots; i++) {
            canvas.drawCircle(left + i * spacing, cy, mRadius, mPaintPage);
        }
        float selected = mCurrentPage - group[0];
        if (mIsDragging && selected + 1 < dots) {
            selected += mPageOffset;
        }
        canvas.drawCircle(left + selected * spacing, cy, mRadius, mPaintSelected);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (!mIsDragging) {
            mCurrentPage = position;
            mPageOffset = 0;
        }
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = mViewPager != null ? mViewPager.getCurrentItem() : mCurrentPage;
            mPageOffset = 0;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
