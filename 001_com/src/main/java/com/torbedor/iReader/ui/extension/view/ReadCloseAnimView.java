package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

/**
 * The arrow shown while the page is pulled up to go back to the bookshelf. setRate follows the
 * pull: at 0 the arrow points up, and it turns until it points down at 1, when letting go closes
 * the book.
 */
public class ReadCloseAnimView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private final int size;
    private float rate;

    public ReadCloseAnimView(Context context) {
        this(context, null);
    }

    public ReadCloseAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        size = Util.dipToPixel2(20);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Util.dipToPixel2(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.GRAY);
    }

    /** rate runs from 0 (just pulled) to 1 (far enough to close); values outside are clamped. */
    public void setRate(float rate) {
        float clamped = Math.max(0f, Math.min(1f, rate));
        if (clamped != this.rate) {
            this.rate = clamped;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int h = resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float half = size / 2f;
        arrow.reset();
        // An upward arrow: the shaft, then the two wings of the head.
        arrow.moveTo(cx, cy + half);
        arrow.lineTo(cx, cy - half);
        arrow.moveTo(cx - half * 0.6f, cy - half * 0.4f);
        arrow.lineTo(cx, cy - half);
        arrow.lineTo(cx + half * 0.6f, cy - half * 0.4f);
        canvas.save();
        canvas.rotate(180f * rate, cx, cy);
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }
}
