/*
 * A LinearLayout that takes its background from the thBackground styled attribute and can insert
 * an inflated text title before its existing children.
 */
package com.torbedor.iReader.ui.extension.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;

public class GroupLinearLayout extends LinearLayout {
    public int backgroundResId;

    public GroupLinearLayout(Context context) {
        this(context, null);
    }

    public GroupLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.f1, 0, 0);
        // The thBackground resource of the styled attributes. It is 0 when absent, and 0 sets no
        // background.
        backgroundResId = a.getResourceId(R.styleable.f1_thBackground, 0);
        setBackgroundResource(backgroundResId);
        a.recycle();
    }


    @SuppressLint("RtlHardcoded")
    public void setGroupTitle(int strResId) {
        // The title is added only when the layout already has a child, so on an empty layout the
        // call does nothing. The title is inflated without a parent, so addView gives it this
        // layout's default layout params, and index 0 puts it before every other child. Each call
        // inserts one more title.
        if (this.getChildAt(0) != null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.default_text, null);
            TextView tv = (TextView) view.findViewById(R.id.defualt_text);
            tv.setText(strResId);
            addView(view, 0);
        }
    }


}
