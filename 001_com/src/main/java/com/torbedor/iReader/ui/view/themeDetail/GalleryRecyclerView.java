package com.torbedor.iReader.ui.view.themeDetail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal gallery of skin previews. The current page is drawn above its neighbours, and
 * touches go to the pages only while the gallery is at rest.
 */
public class GalleryRecyclerView extends RecyclerView {

    public int currentPosition;
    public boolean scrolling;

    public GalleryRecyclerView(Context context) {
        this(context, null);
    }

    public GalleryRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setChildrenDrawingOrderEnabled(true);
    }

    public void setCurrentPosition(int position) {
        if (currentPosition != position) {
            currentPosition = position;
            invalidate();
        }
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // While the pages still move, a touch only stops or steers the scroll.
        if (scrolling) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    /**
     * The current page's child is drawn last, so its enlarged view covers the neighbours.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        int current = -1;
        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            if (getChildAdapterPosition(child) == currentPosition) {
                current = index;
                break;
            }
        }
        if (current < 0) {
            return i;
        }
        if (i == childCount - 1) {
            return current;
        }
        return i >= current ? i + 1 : i;
    }
}
