/*
 * Inflates a row layout holding a title, an optional tip and a SwitchCompat. It exposes the
 * switch's checked state and setters for the two texts.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.vellelor.iReaderFree.R;

/**
 * 带标题、提示和Switch的布局
 */
public class SwitchLayout extends RelativeLayout {
    public SwitchCompat switchView;
    public TextView titleView;
    public TextView tipView;

    public SwitchLayout(Context context) {
        this(context, null);
    }

    public SwitchLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // With attachToRoot set to true, the inflated views become direct children of this layout,
        // so findViewById below locates them.
        LayoutInflater.from(context).inflate(R.layout.item_switch, this, true);
        switchView = findViewById(R.id.view_switch);
        titleView = findViewById(R.id.tv_switch_title);
        tipView = findViewById(R.id.tv_switch_tip);
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    public void setChecked(boolean b) {
        switchView.setChecked(b);
    }

    public void setTip(String tip) {
        // A null or empty tip hides the tip view with GONE, so it takes no space; any non-empty
        // tip shows it again.
        if (!TextUtils.isEmpty(tip)) {
            tipView.setText(tip);
            tipView.setVisibility(VISIBLE);
        } else {
            tipView.setVisibility(GONE);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Does the same as setTitle followed by setTip in one call.
     */
    public void setTitleAndTip(String title, String tip) {
        titleView.setText(title);
        if (!TextUtils.isEmpty(tip)) {
            tipView.setText(tip);
            tipView.setVisibility(VISIBLE);
        } else {
            tipView.setVisibility(GONE);
        }
    }
}
