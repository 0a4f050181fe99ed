/*
 * TextView that can draw a dashed underline under each laid-out line of its text. When dashed is
 * set, onDraw strokes a path from each line's left edge to its right edge at the line's baseline
 * plus underlineOffset. setText reserves a minimum height so that this underline fits below the
 * text. The minimum height is applied only inside setText, so setDashed(true) must come before
 * setText for the space to be reserved.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torbedor.iReader.tools.Util;

public class DashTextView extends TextView {

    public Paint paint;
    public Path path;
    public int underlineOffset;
    /**
     * Off by default; setting it neither redraws nor resizes the view by itself.
     */
    public boolean dashed;

    public DashTextView(Context context) {
        this(context, null);
    }

    public DashTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);

        // Software layer, so the software renderer draws the dash effect.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        //实虚心样式
        paint.setStyle(Paint.Style.STROKE);
        //线宽
        paint.setStrokeWidth(Util.dipToPixel(getContext(),1.3f));
        // Dashes are 3.3 dp long with 1.3 dp gaps, on a 1.3 dp stroke.
        paint.setPathEffect(new DashPathEffect(new float[]{Util.dipToPixel(context,3.3f), Util.dipToPixel(context,1.3f)}, 0));

        path = new Path();
        //下划线偏移量
        setUnderlineOffset(Util.dipToPixel(context, 6.6f));

    }

    public void setDashed(boolean dashed){
        this.dashed = dashed;
    }

    public void setLineColor(int color){
        paint.setColor(color);
        invalidate();
    }

    public void setDashEffect(int width, float[] intervals, float phase){
        paint.setStrokeWidth(width);
        paint.setPathEffect(new DashPathEffect(intervals, phase));
        // Replaces the stroke width and dash pattern, then redraws.
        invalidate();
    }


    /**
     * Distance in pixels from each line's baseline to its underline; it is also part of the
     * minimum height computed on the next setText.
     */
    public void setUnderlineOffset(int offset){
        this.underlineOffset = offset;
        requestLayout();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dashed){
            // Uses the TextView's layout, so each wrapped line gets its own underline spanning
            // only that line's text width.
            for (int i = 0; i < getLineCount(); i++) {
                canvas.save();
                path.reset();
                float x = getLayout().getLineLeft(i);
                float y = getLayout().getLineBaseline(i) + underlineOffset;
                float stopX = getLayout().getLineRight(i);
                path.moveTo(x, y);
                path.lineTo(stopX, y);

                canvas.drawPath(path, paint);
                canvas.restore();
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 为下划线预留最小高度
     * @param text
     * @param type
     */
    @Override
    public void setText(CharSequence text, BufferType type) {

        // TextView's constructor calls setText before initPaint runs; dashed is still false then,
        // so this branch is skipped. The check reads the new text passed to this call. Example: font
        // top -40, bottom 10 and offset 20 give a minimum height of 70.
        if (!TextUtils.isEmpty(text) && dashed){
            // Font height (bottom minus top) plus the underline offset, so the last line's
            // underline stays inside the view.
            int realHeight = (int) (getPaint().getFontMetrics().bottom - getPaint().getFontMetrics().top + underlineOffset);
            setMinHeight(realHeight);
        }
        super.setText(text, type);
    }
}
