/*
 * Draws the label of each TTSSpeed along one line, spread evenly across the view width. setSpeeds
 * stores the list and invalidates the view, and onDraw places every label again on each draw.
 */
package com.torbedor.iReader.read.Tts.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Tts.bean.TTSSpeed;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public class ScaleTextView extends View {


    /**
     * One paint for all labels: 10 sp text in a grey color.
     */
    public Paint textPaint;


    public ScaleTextView(Context context) {
        this(context, null);
    }

    public ScaleTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(Util.spToPixel(context, 10));
        textPaint.setColor(context.getResources().getColor(R.color.color_FF808080));
    }

    public List<TTSSpeed> speeds;

    public void setSpeeds(List<TTSSpeed> speeds) {
        this.speeds = speeds;
        invalidate();
    }

    @Override public void onDraw(Canvas canvas) {
        if (speeds != null && speeds.size() > 0) {
            for (int i = 0; i < speeds.size(); i++) {
                int x = 0;
                // The first label starts at 0, the last ends at its tick and the middle ones are
                // centered on theirs. The step uses integer division: a width of 300 with 5 speeds
                // gives 75, so label 2 is centered on 150. A single speed reaches only this
                // branch, so the divisor size - 1 is never zero.
                if (i == 0) {
                    x = 0;
                } else if (i == speeds.size() - 1) {
                    x = (int) (((getWidth() / (speeds.size() - 1)) * i) - textPaint.measureText(speeds.get(i).descNumber));
                } else {
                    x = (int) (((getWidth() / (speeds.size() - 1)) * i) - textPaint.measureText(speeds.get(i).descNumber) / 2);
                }
                // Every label uses the same baseline, worked out from the paint's word height with
                // a top of 0.
                int y = Util.getVerticalBaseLineY(0, Util.measureWordHeight(textPaint), textPaint);
                canvas.drawText(speeds.get(i).descNumber, x, y, textPaint);
            }
        }
    }
}
