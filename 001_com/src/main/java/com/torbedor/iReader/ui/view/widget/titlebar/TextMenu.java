/*
 * Text-based title-bar menu item that stores text, size, color, typeface, paddings and margins,
 * then turns them into one centered TextView. getMenuView builds that view lazily once a live
 * context has been set through setContextRef, and returns the cached view afterwards.
 * TextMenuBuilder gathers the same values with chainable setters. Its build fills in a fixed
 * default color when no color setter was called, then calls the full constructor. The paddings are
 * written to the base class fields, so hasPadding reports them.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/** @Description 标题栏文字菜单 */
public class TextMenu extends Menu<TextView>
{

    public CharSequence    text;

    /**
     * In sp; a value of 0 or less falls back to DEFAULT_TEXT_SIZE when the view is built.
     */
    public float           textSize;

    public ColorStateList  textColor;

    public Typeface        typeface;

    /**
     * In sp; used whenever textSize is not positive.
     */
    public final static int DEFAULT_TEXT_SIZE = 16;

    public TextMenu(CharSequence text, float textSize, int marginLeft, int marginTop,
                     int marginRight, int marginBottom, int paddingLeft, int paddingTop,
                     int paddingRight, int paddingBottom, ColorStateList textcolor,
                     Typeface typeface, OnMenuItemListener onMenuItemListener)
    {
        super(onMenuItemListener,marginLeft, marginTop, marginRight, marginBottom);
        mPaddingLeft = paddingLeft;
        mPaddingRight = paddingRight;
        mPaddingTop = paddingTop;
        mPaddingBottom = paddingBottom;
        this.text = text;
        this.textSize = textSize;
        this.textColor = textcolor;
        this.typeface = typeface;
    }

    /**
     * The short form leaves the top and bottom margins and paddings at 0.
     */
    public TextMenu(CharSequence text, float textSize, int marginLeft, int marginRight,
                     int paddingLeft, int paddingRight, ColorStateList textcolor, Typeface typeface,
                     OnMenuItemListener onMenuItemListener)
    {
        super(onMenuItemListener,marginLeft, marginRight);
        mPaddingLeft = paddingLeft;
        mPaddingRight = paddingRight;
        this.text = text;
        this.textSize = textSize;
        this.textColor = textcolor;
        this.typeface = typeface;
    }

    @Override
    public TextView getMenuView()
    {
    	// Without a context reference nothing can be built, so the cached view, null at first, is
    	// returned unchanged.
    	if (mContextRef == null) return mView;
    	Context context = mContextRef.get();
    	// Once the context has been collected the cached view is dropped and null is returned.
    	if (context == null) {
            if (mView != null) {
                mView = null;
            }
            return mView;
		}
    	
    	// Later calls reuse the view built the first time, so changing the fields afterwards does
    	// not update it.
    	if (mView != null) {
    		return mView;
		}
    	
    	mView = new TextView(context);
        // Centers the text both ways inside the padded area.
        mView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        mView.setText(text);
        // For example, a textSize of 0 yields 16 sp, and 18 yields 18 sp.
        if (textSize > 0)
        {
            mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        else
        {
            mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
        }
        // When the menu comes from the builder, this is either the color the caller set or the
        // default filled in by build.
        mView.setTextColor(textColor);
        if (typeface != null)
        {
            mView.setTypeface(typeface);
        }
        // The click is wired only when a listener exists, and it passes this TextView to
        // onMenuItemClick.
        if (mOnMenuItemListener != null)
        {
        	mView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    mOnMenuItemListener.onMenuItemClick(v);
                }
            });
        }
        return mView;
    }

    public static class TextMenuBuilder {
        public CharSequence text;
        public float textSize;
        public ColorStateList textColor;
        public Typeface typeface;

        public int marginLeft;
        public int marginTop;
        public int marginRight;
        public int marginBottom;

        /**
         * Evaluated when the builder is created, so APP must already have a context; paddingRight
         * copies it because initializers run top to bottom.
         */
        public int paddingLeft = Util.dipToPixel(APP.getAppContext(),
                Menu.DEFAULT_PADDING);
        public int paddingTop;
        public int paddingRight = paddingLeft;
        public int paddingBottom;

        public OnMenuItemListener menuItemListener;

        /**
         * Set by either textColor setter, so build can tell whether to apply the default color.
         */
        public boolean hasTextColor;

        public TextMenu build() {
            // The default is applied at build time, so it never overwrites a color chosen through
            // either setter.
            if (!hasTextColor) {
                textColor = ColorStateList
                        .valueOf(0xFF222222);
            }
            return new TextMenu(text, textSize, marginLeft, marginTop,
                    marginRight, marginBottom, paddingLeft, paddingTop,
                    paddingRight, paddingBottom, textColor, typeface,
                    menuItemListener);
        }

        public TextMenuBuilder marginBottom(int val) {
            marginBottom = val;
            return this;
        }

        public TextMenuBuilder marginLeft(int val) {
            marginLeft = val;
            return this;
        }

        public TextMenuBuilder marginRight(int val) {
            marginRight = val;
            return this;
        }

        public TextMenuBuilder marginTop(int val) {
            marginTop = val;
            return this;
        }

        public TextMenuBuilder menuItemClick(OnMenuItemListener val) {
            menuItemListener = val;
            return this;
        }

        /**
         * paddingButtom sets the bottom padding.
         */
        public TextMenuBuilder paddingButtom(int val) {
            paddingBottom = val;
            return this;
        }

        public TextMenuBuilder paddingLeft(int val) {
            paddingLeft = val;
            return this;
        }

        public TextMenuBuilder paddingRight(int val) {
            paddingRight = val;
            return this;
        }

        public TextMenuBuilder paddingTop(int val) {
            paddingTop = val;
            return this;
        }

        public TextMenuBuilder text(CharSequence val) {
            text = val;
            return this;
        }

        public TextMenuBuilder textColor(ColorStateList val) {
            textColor = val;
            hasTextColor = true;
            return this;
        }

        /**
         * Wraps a single color into a ColorStateList that gives the same color for every state.
         */
        public TextMenuBuilder textColor(int color) {
            textColor = ColorStateList.valueOf(color);
            hasTextColor = true;
            return this;
        }

        public TextMenuBuilder textSize(float val) {
            textSize = val;
            return this;
        }

        public TextMenuBuilder typeFace(Typeface val) {
            typeface = val;
            return this;
        }
    }

}
