/*
 * Draws one horizontal stroked line along the top edge of the view, across its full width. The
 * paint's path effect turns that line into dashes or a row of dots. The path is rebuilt on every
 * draw, so only the paint settings carry over between frames.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class DashLineView extends View{

    public Paint paint;
    public Path path;

    public final static int STYLE_DASH = 0;
    public final static int STYLE_CIRCLE = 1;

    public DashLineView(Context context) {
        super(context);
        initPaint(context);
    }

    private void initPaint(Context context){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        path = new Path();

        // Drawing goes through a software layer, so the software renderer applies the path effect.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        //实虚心样式
        paint.setStyle(Paint.Style.STROKE);
        //线宽
        paint.setStrokeWidth(2.f);
        // Default look: a 2 px black stroke in 4 px dashes with 7 px gaps.
        paint.setPathEffect(new DashPathEffect(new float[]{4, 7}, 0));
    }

    /**
     *
     * @param stype 0、虚线  1、圆点
     */
    public void setDashStyle(int stype){
        // Style 0 gives 4 px dashes with 7 px gaps; any other value stamps a circle of radius 5
        // every 15 px along the line.
        if (stype == 0){
            path = new Path();
            paint.setPathEffect(new DashPathEffect(new float[]{4, 7}, 0));
        }else {
            path = new Path();
            path.addCircle(0, 0, 5, Path.Direction.CW);
            paint.setPathEffect(new PathDashPathEffect(path, 15, 0, PathDashPathEffect.Style.ROTATE));
        }

        invalidate();
    }

    public void setColor2(int color){
        paint.setColor(color);
        invalidate();
    }

    /**
     * Replaces the stroke width and dash pattern without invalidating, so the change shows on the
     * next redraw.
     */
    public void setDashEffect(int width, float[] intervals, float phase){
        paint.setStrokeWidth(width);
        paint.setPathEffect(new DashPathEffect(intervals, phase));
    }

    public DashLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public DashLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The line lies on y = 0, so the stroke is centred on the top edge.
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);
        canvas.drawPath(path, paint);
    }
}
