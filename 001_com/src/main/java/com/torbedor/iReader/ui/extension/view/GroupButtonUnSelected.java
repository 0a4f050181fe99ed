/*
 * Builds a row of CompoundButton_EX buttons inside mLayout from a string-array resource, one
 * button per entry, and gives each a text colour and a background chosen by its position. A click
 * on any button goes through itemClickListener to select, which leaves every button unchecked and
 * returns the clicked index. The listener then stores that index in mCurSelectedId and passes the
 * label, the index and currValue() to mChangeListener. Ids given to setBackgroundID replace the
 * built-in selectors, so that call must come before show to take effect.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

public class GroupButtonUnSelected extends GroupButtonCompound {
    public static final int NO_ID = -100;

    /**
     * Each -100, the same value as NO_ID, means no custom background is set, so show falls back to
     * a built-in selector for that position.
     */
    public int leftBgId = -100;
    public int rightBgId = -100;
    public int middleBgId = -100;

    public LayoutInflater inflater = null;

    public GroupButtonUnSelected(Context context) {
        this(context, null);
    }

    public GroupButtonUnSelected(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Used by show(int) to inflate each button from default_compound_btn.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 取消所有按钮的选中状态，返回被点击按钮的位置
     *
     * @return -1：没有找到
     */
    @Override
    public int select(View view) {
        // Walks the children in order and unchecks every one, the clicked one included. The view
        // is matched by identity, so the result stays -1 when it is not a direct child of mLayout.
        // Every child is cast to CompoundButton_EX, so mLayout must hold only such children.
        int currSel = -1;
        for (int i = 0; i < mLayout.getChildCount(); i++) {
            CompoundButton_EX c = (CompoundButton_EX) mLayout.getChildAt(i);
            if (view == c) {
                c.setChecked(false);
                currSel = i;
            } else {
                c.setChecked(false);
            }
        }
        return currSel;
    }

    /**
     * Stores the ids only; buttons that already exist keep their backgrounds until show runs
     * again.
     */
    public void setBackgroundID(int leftBgID, int rightBgID, int middleBgID) {
        this.leftBgId = leftBgID;
        this.rightBgId = rightBgID;
        this.middleBgId = middleBgID;
    }

    @Override
    public void show(int arrayId) {
        // Clearing first makes a repeated call replace the buttons rather than add to them.
        mLayout.removeAllViews();
        mValueNames = APP.getResources().getTextArray(arrayId);

        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 on every button splits the spare space evenly among them.
        l.weight = 1;

        final int len = mValueNames.length;
        CompoundButton_EX c = null;
        for (int i = 0; i < len; i++) {
            c = (CompoundButton_EX) inflater.inflate(R.layout.default_compound_btn, null);

            // Colour precedence: the first button takes mColorLeft, the last takes mColorRight,
            // and the rest take mColorMiddle. After that comes a theme colour loaded from mColor,
            // and otherwise the default colour state list; a value of 0 counts as unset. With one
            // label and mColorLeft set, that single button takes mColorRight, which matches its
            // right-edge background.
            if (mColorLeft != 0 && i == 0) {
                if (len == 1) {
                    c.setTextColor(mColorRight);
                } else {
                    c.setTextColor(mColorLeft);
                }
            } else if (mColorRight != 0 && i == len - 1) {
                c.setTextColor(mColorRight);
            } else if (mColorMiddle != 0) {
                c.setTextColor(mColorMiddle);
            } else if (mColor != 0) {
                c.setTextColor(APP.mITheme.loadColor(mColor));
            } else {
                c.setColorStateList();
            }
            c.setOnClickListener(itemClickListener);
            // Backgrounds by position: with three labels, index 0 gets the left selector, 1 the
            // middle one and 2 the right one. A single label gets common_buttons_selector unless
            // rightBgId is set.
            if (mValueNames.length == 1) {
                c.setBackgroundResourceId(rightBgId == -100 ? R.drawable.common_buttons_selector : rightBgId);
            } else if ((mValueNames.length - 1) == i) {
                c.setBackgroundResourceId(rightBgId == -100 ? R.drawable.btn_right_selector : rightBgId);
            } else if (i == 0) {
                c.setBackgroundResourceId(leftBgId == -100 ? R.drawable.btn_left_selector : leftBgId);
            } else {
                c.setBackgroundResourceId(middleBgId == -100 ? R.drawable.btn_right_selector : middleBgId);
            }
            c.setText(mValueNames[i]);
            mLayout.addView(c, l);
        }
    }

    /**
     * Shared by every button. A negative index from select means the view was not found, so
     * nothing is recorded or reported.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int index = select(v);
            if(index >=0) {
                mCurSelectedId = index;
                if (mChangeListener != null) {
                    mChangeListener.onTextChange(GroupButtonUnSelected.this, mValueNames[mCurSelectedId], mCurSelectedId, currValue());
                }
            }
        }
    };

    /**
     * Adds buttons without clearing mLayout first and builds them directly rather than by
     * inflation. Each button wraps its content with 10px side margins, and isVertical is not read.
     * A single label with mColorLeft set keeps mColorLeft here.
     */
    public void show(int arrayId, boolean isVertical) {
        mValueNames = APP.getResources().getTextArray(arrayId);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        l.weight = 1;
        l.gravity = Gravity.CENTER;
        l.leftMargin = 10;
        l.rightMargin = 10;
        final int len = mValueNames.length;
        CompoundButton_EX c = null;
        for (int i = 0; i < len; i++) {
            c = new CompoundButton_EX(APP.getAppContext(), mValueNames[i]);

            if (mColorLeft != 0 && i == 0) {
                c.setTextColor(mColorLeft);
            } else if (mColorRight != 0 && i == len - 1) {
                c.setTextColor(mColorRight);
            } else if (mColorMiddle != 0) {
                c.setTextColor(mColorMiddle);
            } else if (mColor != 0) {
                c.setTextColor(APP.mITheme.loadColor(mColor));
            } else {
                c.setColorStateList();
            }
            c.setOnClickListener(itemClickListener);
            c.setText(mValueNames[i]);

            // While middleBgId is still -100, every position gets common_buttons_selector. Once it
            // is set, index 0 takes leftBgId, the last index takes rightBgId and the rest take
            // middleBgId.
            if (i == 0) {
                c.setBackgroundResourceId(middleBgId == -100 ? R.drawable.common_buttons_selector : leftBgId);
            } else if (i == len - 1) {
                c.setBackgroundResourceId(middleBgId == -100 ? R.drawable.common_buttons_selector : rightBgId);
            } else {
                c.setBackgroundResourceId(middleBgId == -100 ? R.drawable.common_buttons_selector : middleBgId);
            }
            mLayout.addView(c, l);

        }
    }
}
