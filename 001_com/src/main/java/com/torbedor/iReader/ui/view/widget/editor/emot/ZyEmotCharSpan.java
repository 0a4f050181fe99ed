/*
 * Draws an emoticon's source string as its short display text, and keeps the source so getSource
 * can give back the stored form. getSize measures the same display text that draw paints, so
 * layout reserves exactly the drawn width; fm is left untouched, so the line height does not
 * change.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

public class ZyEmotCharSpan extends ReplacementSpan {

    public String source;
    public String displayText;

    public ZyEmotCharSpan(String source) {
        this.source = source;
        this.displayText = ZyEditorHelper.getEmotSimpleFormat(source);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start,
                     int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint) {
        canvas.drawText(displayText, 0, displayText.length(), x, y, paint);
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                       @Nullable Paint.FontMetricsInt fm) {
        return Math.round(paint.measureText(displayText, 0, displayText.length()));
    }

    public String getSource() {
        return source;
    }

}
