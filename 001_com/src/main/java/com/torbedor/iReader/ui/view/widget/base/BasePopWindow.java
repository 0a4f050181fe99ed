/*
 * Sets up popup windows in a common way. Every constructor runs initWindow, which makes the window
 * focusable and outside-touchable. It also sends the content view's key events to onKeyWindow and
 * its touch events to the subclass's dismissWindow. Each show method and update set focusability
 * again before they act.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 描述：PopupWindow基类
 */
public abstract class BasePopWindow extends PopupWindow implements
		View.OnClickListener {
	public BasePopWindow(View layout) {
		super(layout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		initWindow(layout);
	}
	public BasePopWindow(View layout, int width, int height, boolean b) {
		super(layout, width, height, b);
		initWindow(layout);
	}
	private void initWindow(View contentView){
		this.setFocusable(true);  
		this.setOutsideTouchable(true);
		// The keyListener and touchListener fields are set up right after the super constructor
		// returns. They are therefore already non-null when initWindow runs from a constructor.
		contentView.setOnKeyListener(keyListener);
		contentView.setOnTouchListener(touchListener);
		// This calls the override below, not PopupWindow.update, so it only turns on focus for the
		// window and its content view.
		update();
	}
	public BasePopWindow(View layout, int width, int height) {
		super(layout, width, height, true);
		initWindow(layout);
	}

	@Override
	public void onClick(View v) {

	}

	public abstract void dismissWindow(View v, MotionEvent me);

	/**
	 * 按键处理：菜单、搜索键按下或返回键抬起时关闭窗口
	 * @param keyCode
	 * @param event
	 */
	public void onKeyWindow(int keyCode, KeyEvent event) {
		// Menu and search close the window when pressed, while back closes it when released.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
				dismiss();
				break;
			default:
				break;
			}
			break;
		case KeyEvent.ACTION_UP:
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				dismiss();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void dismiss() {
		super.dismiss();
	}
	public abstract void onCreate(View layout);

	public static View getLayout(Context mContext,  int resourceId) {
		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return mInflater.inflate(resourceId, null);
	}

	public abstract void setTheme();

	/**
	 * 描述：判断点击事件是否在布局外
	 * @param view
	 * @return
	 */
	public boolean isTouchOut(int view) {
		// Only negative values count as outside.
		if (view < 0)
			return true;
		return false;
	}

	public View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			onKeyWindow(keyCode, event);
			// Every key is reported as handled, so no other key handling on the content view
			// receives it.
			return true;
		}
	};
	
	public View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			dismissWindow(v, event);
			// Every touch is consumed, and the subclass alone decides in dismissWindow whether to
			// close the window.
			return true;
		}
	};
	
	public void showWindow(View parent){
		this.setFocusable(true);  
		// The window is pinned to the bottom edge and centred horizontally, with no offset.
		super.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,  
		                     0, 0); 
	}
	public void showWindow(View parent,int bottom){
		this.setFocusable(true);  
		// With NO_GRAVITY the offsets count from the top-left of the window, so bottom is used as
		// the y position.
		super.showAtLocation(parent, Gravity.NO_GRAVITY,
		                     0, bottom);
	}

	
	@Override
	public void showAsDropDown(View anchor) {
		this.setFocusable(true);
		super.showAsDropDown(anchor);
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		this.setFocusable(true);
		super.showAsDropDown(anchor, xoff, yoff);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		this.setFocusable(true);
		super.showAtLocation(parent, gravity, x, y);
	}
	@Override
	public void update() {
		// PopupWindow.update is not called, so nothing is re-laid out here; only focus flags
		// change.
		this.setFocusable(true);
		this.getContentView().setFocusableInTouchMode(true);
		this.getContentView().setFocusable(true);
	}
	public int viewHeight(){
		return getContentView().getHeight();
	}
}
