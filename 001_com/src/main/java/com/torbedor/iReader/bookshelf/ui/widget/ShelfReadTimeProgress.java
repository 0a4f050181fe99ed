/*
 * Draws a small round badge dp_14 across that fills from the bottom up to the level given by
 * setProgress(), with an icon centred on top. setProgress() stores the value and invalidates the
 * view. onDraw() then splits the circle at a horizontal chord into an empty upper segment and a
 * filled lower segment.
 */
package com.torbedor.iReader.bookshelf.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;

public class ShelfReadTimeProgress extends View {

    public Bitmap icon;
    public Paint trackPaint;
    public Paint progressPaint;
    public Paint iconPaint;

    public RectF bounds;
    public int size;
    public float progress = 0;

    public ShelfReadTimeProgress(Context context) {
        super(context);
        init();
    }

    public ShelfReadTimeProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShelfReadTimeProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        icon = VolleyLoader.getInstance().get(getContext(), R.drawable.icon_shelf_money);
        size = PluginRely.getDimen(R.dimen.dp_14);

        trackPaint = new Paint();
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(getResources().getColor(R.color.common_divider_dark));

        progressPaint = new Paint();
        progressPaint.setColor(getResources().getColor(R.color.common_accent_secondary));
        progressPaint.setStyle(Paint.Style.FILL);

        iconPaint = new Paint();

        bounds = new RectF();
        bounds.set(0, 0, size, size);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawProgress(canvas);
    }

    private void drawProgress(Canvas canvas) {
        //进度最大为 1
        progress = (progress > 1.0f) ? 1.0f : progress;
        float radius = size / 2.0f;
        // xMove is the signed distance from the centre to the fill line: progress 0 gives radius,
        // 0.5 gives 0 and 1 gives -radius.
        float xMove = radius - progress * size;
        //计算出角度
        float radian = (float) (Math.acos(xMove / radius) * 180 / Math.PI);
        float startAngle = 90.0f + radian;
        float mSweepAngle = 360.0f - radian * 2.0f;
        // Angles start at 3 o'clock and run clockwise, so 90 is the bottom; the track covers
        // everything except the wedge around the bottom, and FILL without the centre paints a
        // chord segment, the top half at progress 0.5.
        canvas.drawArc(bounds, startAngle, mSweepAngle, false, trackPaint);
        if (progress >= 0) {
            canvas.save();
            // Rotating 180 degrees about the centre moves the arc centred on 270, the top, to the
            // bottom, which gives the filled segment below the chord; negative progress skips it.
            canvas.rotate(180.0f, radius, radius);
            canvas.drawArc(bounds, 270 - radian, radian * 2, false, progressPaint);
            canvas.restore();
        }
        // The integer offsets centre the icon within the size-by-size box.
        canvas.drawBitmap(icon, (size - icon.getWidth()) / 2, (size - icon.getHeight()) / 2, iconPaint);
    }
}
