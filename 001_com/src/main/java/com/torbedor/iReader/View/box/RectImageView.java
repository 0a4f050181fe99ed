/*
 * Paints the whole view as one rounded rectangle in a settable color with a 1 dp corner radius.
 * onDraw does not call the superclass, so any text set on the view is not drawn.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.torbedor.iReader.tools.Util;

/** 使用方法如下 <br>
 * RectImageView imageView = (RectImageView) findViewById(id);<br>
 * imageView.setDotColor(int);
 */
public class RectImageView extends TextView {

    /**
     * The Paint starts as opaque black, so the rectangle is black until setDotColor runs.
     */
    public Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int defaultSize = 10;
    public int radius = Util.dipToPixel(1);

    public RectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDotColor(int color) {
        dotPaint.setColor(color);
        // 这里要手动刷新
        ViewCompat.postInvalidateOnAnimation(RectImageView.this);
    }

    /**
     * A fresh RectF is built on each draw from 0,0 to the current width and height, so the shape
     * follows size changes.
     */
    @Override
    public void onDraw(Canvas canvas) {
        RectF ovalRectF = new RectF();
        ovalRectF.left = 0;
        ovalRectF.right = getWidth();
        ovalRectF.top = 0;
        ovalRectF.bottom = getHeight();

        canvas.drawRoundRect(ovalRectF, radius, radius, dotPaint);
    }
}
