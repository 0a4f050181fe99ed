/*
 * Builds a night-mode-aware "add to bookshelf" bar. Every constructor runs the same setup, which
 * gives the layout a day background drawable and a tinted copy for night, then adds one vertically
 * centred text label. The public paint, rect and padding fields are filled during that setup, so
 * they are ready once construction returns.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.NightRelativeLayout;
import com.torbedor.iReader.View.box.NightTextView;
import com.torbedor.iReader.plugin.PluginRely;

import app.util.BitmapUtil;

public class ReadAddShelfLayout extends NightRelativeLayout {
    public ReadAddShelfLayout(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        paint = new Paint();
        // Anti-aliasing smooths curved edges for anything drawn with this paint.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        rect = new RectF();

        padding = PluginRely.getDimen(R.dimen.dp_6_6);
        setNeedStore(true);
        // The night background reuses the same add_bookshelf shape tinted with the night popup
        // colour, so only the colour changes between themes.
        setNightBackground(BitmapUtil.tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.add_bookshelf),
                ContextCompat.getColor(getContext(), R.color.nightPopBg)));
        setBackgroundResource(R.drawable.add_bookshelf);
        NightTextView add = new NightTextView(getContext());
        add.setNeedStore(true);
        add.setTextColor(ContextCompat.getColor(getContext(), R.color.color_common_text_accent));
        add.setNightTextColor(ContextCompat.getColor(getContext(), R.color.nightReadMenuText));
        add.setTextSize(14);
        add.setText(R.string.add_to_bookshelf);
        add.setGravity(Gravity.CENTER);
        // Wrap-content size with CENTER_VERTICAL and a fixed left margin keeps the label
        // left-aligned at mid-height, however tall the bar is.
        RelativeLayout.LayoutParams addParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        addParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addParams.leftMargin = PluginRely.getDimen(R.dimen.dp_28);
        addView(add, addParams);

    }

    public ReadAddShelfLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ReadAddShelfLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public Paint paint;
    public RectF rect;
    public int padding;//dp_6_6
}
