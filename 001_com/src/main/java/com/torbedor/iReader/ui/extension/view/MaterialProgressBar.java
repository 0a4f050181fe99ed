package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.extend.swipeRefreshLayout.drawable.MaterialProgressDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.iReaderFree.R;

/**
 * A spinning material progress ring drawn with MaterialProgressDrawable, filling the view.
 */
public class MaterialProgressBar extends View {

    public MaterialProgressDrawable mDrawable;

    public MaterialProgressBar(Context context) {
        this(context, null);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDrawable = new MaterialProgressDrawable(context);
        mDrawable.setColorSchemeColors(getResources().getColor(R.color.common_accent));
        mDrawable.setCallback(this);
    }

    public void startProgressAnim() {
        mDrawable.start();
    }

    public void stopProgressAnim() {
        mDrawable.stop();
    }

    @Override
    public boolean verifyDrawable(android.graphics.drawable.Drawable who) {
        return who == mDrawable || super.verifyDrawable(who);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float stroke = size / 12f;
        mDrawable.setSizeParameters(size, size, size / 2f - stroke, stroke, 0, 0);
        int left = (w - size) / 2;
        int top = (h - size) / 2;
        mDrawable.setBounds(left, top, left + size, top + size);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDrawable.stop();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mDrawable.draw(canvas);
    }
}
