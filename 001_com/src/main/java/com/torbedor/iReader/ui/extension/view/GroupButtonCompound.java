/*
 * Lays out a title and a row of CompoundButton_EX buttons built from a string-array resource.
 * initView inflates the layout, keeps the title and row views and empties the row. show then adds
 * one equal-weight button per entry, all sharing the click listener inherited from
 * BaseGroupButton.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.ui.view.widget.base.BaseGroupButton;

public class GroupButtonCompound extends BaseGroupButton {

    /**
     * 标题控件
     */
    public TextView mTitleView;

    /**
     * 按钮颜色
     */
    public int mColor;
    public int mColorLeft;
    public int mColorMiddle;
    public int mColorRight;

    public LayoutInflater mInflater;

    public GroupButtonCompound(Context context) {
        this(context, null);
    }

    public GroupButtonCompound(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 初始化视图
     */
    private void initView(Context context) {
        // Cleared to -1 before any button is added.
        mCurSelectedId = -1;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.default_group_compound_btn, GroupButtonCompound.this, true);
        mTitleView = (TextView) findViewById(R.id.setting_group_content_id);
        mLayout = (LinearLayout) findViewById(R.id.setting_compound_layout);
        setThemeResId(android.R.color.transparent);
        // Removes whatever children the inflated layout placed in the row, so show starts from an
        // empty row.
        mLayout.removeAllViews();
    }

    /**
     * 设置title的resId
     */
    public void setTitleId(int resId) {
        mTitleView.setText(resId);
        mTitleView.setVisibility(VISIBLE);
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setColorLeft(int color) {
        mColorLeft = color;
    }

    public void setColorMiddle(int color) {
        mColorMiddle = color;
    }

    public void setColorRight(int color) {
        mColorRight = color;
    }

    @Override
    public void show(int arraysId) {
        mValueNames = this.getContext().getResources().getTextArray(arraysId);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 on every button splits the row width equally; the same params object is shared
        // by all buttons.
        p.weight = 1;
        p.gravity = Gravity.CENTER;

        // show appends without clearing mLayout, so a second call adds more buttons after the
        // existing ones.
        for (int i = 0; i < mValueNames.length; i++) {
            CompoundButton_EX compoundBtn = (CompoundButton_EX) mInflater.inflate(R.layout.default_compound_btn, null);
            compoundBtn.setColorStateList();
            compoundBtn.setOnClickListener(mCompoundButtonOnClickListener);
            // Only the ends get a shaped background. A single entry uses the standalone selector;
            // otherwise the last button gets the right-hand one and the first the left-hand one.
            // With three entries, index 1 keeps its inflated background.
            if (mValueNames.length == 1) {
                compoundBtn.setBackgroundResourceId(R.drawable.common_buttons_selector);
            } else if (mValueNames.length - 1 == i) {
                compoundBtn.setBackgroundResourceId(R.drawable.btn_right_selector);
            } else if (i == 0) {
                compoundBtn.setBackgroundResourceId(R.drawable.btn_left_selector);
            }

            compoundBtn.setText(mValueNames[i]);
            mLayout.addView(compoundBtn, p);
        }

    }

}
