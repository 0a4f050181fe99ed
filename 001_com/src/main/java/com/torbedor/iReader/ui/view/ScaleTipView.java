/*
 * Draws a row of text labels spread evenly across the view's width in the hint color. Label i is
 * tied to the point width / (count - 1) * i: the first label is left-aligned at 0, the last one
 * ends at its point, and the others are centered on theirs. All labels share one baseline, which
 * puts the top of the text at the view's top. The paint's size and its day or night color are
 * fixed when the view is built.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;

import java.util.List;

public class ScaleTipView extends View {

    public List<String> labels;
    public Paint textPaint;

    public ScaleTipView(Context context) {
        this(context, null);
    }

    public ScaleTipView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleTipView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    public static int getTextHeight(Paint paint) {
        if (paint == null)
            return 0;

        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Full line height from the font metrics; a null paint gives 0.
        return fm.bottom - fm.top;
    }

    private int getTextBaseline(int startY, int endY, Paint textPaint) {
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // Centers the font's top-to-bottom box between startY and endY. With top -12 and bottom 3,
        // a range of 0 to 15 gives (15 - 3 - 12) / 2 + 12 = 12, the baseline that puts the text's
        // top at 0.
        return (endY - startY - fm.bottom + fm.top) / 2 - fm.top;
    }

    private void initPaint(Context context) {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(PluginRely.getDimen(R.dimen.sp_10));

        // Night mode is read only here, so a later mode change does not recolor an existing view.
        boolean night = ConfigMgr.getInstance().getReadConfig().isNightMode();
        if (night) {
            textPaint.setColor(ThemeManager.getInstance().getColor(R.color.common_text_hint_night));
        } else {
            textPaint.setColor(ThemeManager.getInstance().getColor(R.color.common_text_hint));
        }

    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (labels != null && labels.size() > 0) {
            for (int i = 0; i < labels.size(); i++) {
                int x;
                // A single label takes only this branch, so the spacing division never runs with a
                // zero divisor.
                if (i == 0) {
                    x = 0;
                } else if (i == labels.size() - 1) {
                    // The step uses integer division. With 300 px and 4 labels the step is 100, so
                    // the last label ends at 300 and the middle ones are centered on 100 and 200.
                    x = (int) (getWidth() / (labels.size() - 1) * i - textPaint
                            .measureText(labels.get(i)));
                } else {
                    x = (int) (getWidth() / (labels.size() - 1) * i - textPaint
                            .measureText(labels.get(i)) / 2);
                }

                int y = getTextBaseline(0, getTextHeight(textPaint), textPaint);
                canvas.drawText(labels.get(i), x, y, textPaint);
            }
        }
    }
}
