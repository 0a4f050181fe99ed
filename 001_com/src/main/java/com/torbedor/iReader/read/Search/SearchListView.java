/*
 * A ListView that turns over-scrolling into load requests for the attached OnLoadListener.
 * onTouchEvent records the Y where a drag started and where it last moved. onOverScrolled then
 * asks the listener to load forward or back, from the scroll offset or, when that is zero, from
 * the drag direction. With no listener set, it behaves as a plain ListView. mExtraData is an
 * opaque slot callers may attach to the view.
 */
package com.torbedor.iReader.read.Search;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ListView;

public class SearchListView extends ListView {

	public OnLoadListener mLoadListener = null;

	public float mDownY = 0.0f;
	public float mLastY = 0.0f;
	
	public boolean mScrollFlag = false;
	public Object mExtraData = null;

	public SearchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchListView(Context context) {
		super(context);
	}

	public Object getExtraData() {
		return mExtraData;
	}

	/**
	 * True only when the last attached child's bottom edge reaches the measured height of the
	 * list; a list with no children reports false.
	 */
	public boolean isAtBottom() {
			int childCount = getChildCount();
			if (childCount == 0) {
				return false;
			}
			return getChildAt(childCount - 1).getBottom() >= getMeasuredHeight();
	}

	public void setOnLoadListener(OnLoadListener listener) {
		mLoadListener = listener;
	}

	public void setExtraData(Object obj) {
		mExtraData = obj;
	}
	@Override
	public void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
		if (mLoadListener == null) {
			super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
			return;
		}
		// 无滚动偏移时根据手指移动方向决定加载方向
		if (scrollY > 0) {
			mLoadListener.onLoadForward();
		} else if (scrollY < 0) {
			mLoadListener.onLoadBack();
		}else if(scrollY == 0){
			// Finger moved down: for example, down at 100 and last at 160 gives +60, so earlier
			// results load. Moving up loads later ones, and no movement loads nothing.
			if(mLastY - mDownY > 0f){
				mLoadListener.onLoadBack();
			}else if(mLastY - mDownY < 0f){
				mLoadListener.onLoadForward();
			}
		}
		     
		// The superclass still runs after the listener is notified, so the normal over-scroll
		// behaviour is kept.
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}
	/**
	 * Only records Y positions for onOverScrolled; every event still goes on to ListView, so
	 * scrolling itself is unchanged.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
	    switch (action) {
	        case MotionEvent.ACTION_DOWN:
	        	mDownY = ev.getY();
	            break;
	        case MotionEvent.ACTION_MOVE:
                mLastY = ev.getY();
	            break;
	        case MotionEvent.ACTION_UP:
	        	Log.e("test scroll","ACTION_UP: " );
	            mLastY = ev.getY();
	            break;
	        case MotionEvent.ACTION_CANCEL:
	        	break;
	    }
	    return super.onTouchEvent(ev);
	}

	// ///////////////////////////////////////////////////////////
	// /////////////////// Interface Define ////////////////////
	// ///////////////////////////////////////////////////////////
	public interface OnLoadListener {
		void onLoadForward();

		void onLoadBack();
	}
}
