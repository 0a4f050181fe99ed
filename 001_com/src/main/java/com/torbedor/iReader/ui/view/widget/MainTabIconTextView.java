/*
 * Tab label whose text swaps between a normal and a selected string resource as its pressed state
 * changes; its measure, layout and layout-request calls are logged. setPressed reads the two
 * resource ids stored by setIconNormal and setIconSelected.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbedor.iReader.tools.LOG;

public class MainTabIconTextView extends TextView {
    public int iconNormalRes;
    public int iconSelectedRes;

    public MainTabIconTextView(Context context) {
        super(context);
    }

    public MainTabIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainTabIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(boolean selected) {
        // A repeated call with the same state returns early, so the text is only reset on an
        // actual change.
        if (isPressed() == selected) {
            return;
        }
        super.setPressed(selected);
        LOG.I("MainTabTextView", "setPressed pressed :" + selected + " isPressed:" + isPressed() + " this:" + this + " mIsSelected：" + isSelected());
        // A selected tab keeps the selected text even after it is released.
        if (selected || isSelected()) {
            setText(iconSelectedRes);
        } else {
            setText(iconNormalRes);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LOG.I("MainTabTextView", "onMeasure");
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LOG.I("MainTabTextView", "onLayout changed:" + changed);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void requestLayout() {
        // The superclass is not called, so a layout request from this view, such as one triggered
        // by setText, only logs.
        LOG.I("MainTabTextView", "requestLayout");
    }

    public void setIconNormal(int iconRes) {
        iconNormalRes = iconRes;
    }

    public void setIconSelected(int iconRes) {
        iconSelectedRes = iconRes;
    }
}
