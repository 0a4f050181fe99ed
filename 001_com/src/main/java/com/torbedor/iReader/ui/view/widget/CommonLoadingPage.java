/*
 * A vertical, horizontally centered loading page with the common_bg background. Its LoadingView
 * and description text come from inflating R.layout.common_loading_page into itself.
 * CommonEmptyView reaches the LoadingView through getLoadingView to change its style.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.reject.VersionCode;

/*****************************************************
 * @description:loadingPage
 */
public class CommonLoadingPage extends LinearLayout {
    public LoadingView loadingView;
    public TextView descView;

    public CommonLoadingPage(Context context) {
        this(context, null);
    }

    public CommonLoadingPage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);//此ViewGroup是一个垂直分布的布局
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Set before inflating, as a default that a later setBackgroundColor call, such as
        // CommonEmptyView.setLoadingBackgroundColor, replaces.
        setBackgroundColor(APP.getResources().getColor(R.color.common_bg));
        LayoutInflater.from(context).inflate(R.layout.common_loading_page, this);
        loadingView = findViewById(R.id.loading_view);
        descView = findViewById(R.id.loading_desc_tv);
    }

    public void updateTips(@StringRes int descRes) {
        // Takes a string resource ID, not text; descView exists only after initView has run in the
        // constructor.
        descView.setText(descRes);
    }

    @Override
    public void setVisibility(int visibility) {
        // Only defers to LinearLayout, so visibility behaves as in the superclass.
        super.setVisibility(visibility);
    }

    @VersionCode(11100)
    public LoadingView getLoadingView() {
        return loadingView;
    }
}
