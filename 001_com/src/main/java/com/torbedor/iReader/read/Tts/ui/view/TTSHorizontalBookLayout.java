/*
 * Stacks a book cover above a title vertically for an audiobook item. Both children are public, so
 * the caller loads the cover and sets the title text after construction.
 */
package com.torbedor.iReader.read.Tts.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.BookCoverView;

/**
 * 听书书籍布局Layout
 */

public class TTSHorizontalBookLayout extends LinearLayout {
    public TTSHorizontalBookLayout(Context context) {
        this(context, null);
    }

    public TTSHorizontalBookLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TTSHorizontalBookLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    /**
     * Created in initLayout during construction, so they are non-null once the constructor
     * returns.
     */
    public BookCoverView coverView;
    public TextView titleView;

    private void initLayout(Context context) {
        setOrientation(VERTICAL);
        coverView = new BookCoverView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The cover is 92 dp wide; the boolean passed to BookCoverView is used as given.
        coverView.setCoverWidth(Util.dipToPixel2(92), false);
        addView(coverView, lp);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        titleView.setTextColor(getResources().getColor(R.color.item_h1_text_color));
        titleView.setIncludeFontPadding(false);
        // Titles longer than two lines are cut off with an ellipsis at the end; the title sits 10
        // dp below the cover.
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = Util.dipToPixel(getResources(), 10);
        addView(titleView, titleLp);
    }

}
