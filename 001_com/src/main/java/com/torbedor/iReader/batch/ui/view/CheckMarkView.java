/*
 * Draws a white filled square and a grey check stroke over it, both placed from the canvas center.
 * The check's shape scales with markSize, read at each draw, while its stroke width is fixed from
 * markSize once at construction. state is stored by setState and read by isChecked and
 * isHalfChecked.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.torbedor.iReader.tools.Util;

public class CheckMarkView extends View {
    public Paint backgroundPaint;
    public Paint checkPaint;
    public Path checkPath;
    public RectF bounds;
    public int markSize = 10;

    public static final int STATE_NORMAL = 0;
    public static final int STATE_CHECKED = 1;
    public static final int STATE_HALF_CHECKED = 2;
    public int state = STATE_NORMAL;

    public CheckMarkView(Context context) {
        this(context, null);
    }

    public CheckMarkView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckMarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStrokeWidth(Util.dipToPixel(getContext(), 1));

        checkPaint = new Paint();
        checkPaint.setColor(Color.GRAY);
        checkPaint.setStyle(Paint.Style.STROKE);
        // Integer division: the default markSize 10 gives a 2dp stroke. Computed once, so later
        // setMarkSize calls keep this width.
        checkPaint.setStrokeWidth(Util.dipToPixel(getContext(), markSize / 5));

        checkPath = new Path();

        bounds = new RectF();
    }

    public boolean isChecked() {
        return state == STATE_CHECKED;
    }

    public boolean isHalfChecked() {
        return state == STATE_HALF_CHECKED;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setMarkSize(int markSize) {
        // No invalidate here; the new size shows at the next draw.
        this.markSize = markSize;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCheckMark(canvas);
    }

    private void drawCheckMark(Canvas canvas) {
        //背景
        float cx = (float) (canvas.getWidth() / 2) - backgroundPaint.getStrokeWidth() / 2;
        float cy = (float) (canvas.getHeight() / 2) - backgroundPaint.getStrokeWidth() / 2;
        // The center is pulled back by half of backgroundPaint's stroke width, so with a 2px
        // stroke on a 40px-wide canvas cx is 19 and the square spans 0 to 38.
        bounds.set(0, 0, cx * 2, cy * 2);
        //绘制背景
        canvas.drawRect(bounds, backgroundPaint);

        // Reset on each draw so points from earlier draws don't pile up in the path.
        checkPath.reset();
        // Three points around the center in markSize units: (-0.6, -0.2), (-0.2, +0.25), (+0.6,
        // -0.5); with markSize 10 the short stroke goes 4dp right and 4.5dp down, the long one 8dp
        // right and 7.5dp up.
        checkPath.moveTo(cx - Util.dipToPixel(getContext(), markSize * 0.6f), cy - Util.dipToPixel(getContext(), markSize * 0.2f));
        checkPath.lineTo(cx - Util.dipToPixel(getContext(), markSize * 0.2f), cy + Util.dipToPixel(getContext(), markSize * 0.25f));
        checkPath.lineTo(cx + Util.dipToPixel(getContext(), markSize * 0.6f), cy - Util.dipToPixel(getContext(), markSize * 0.5f));
        //绘制对勾
        canvas.drawPath(checkPath, checkPaint);
    }
}
