/*
 * An image span for one emoticon string that paints a ZyEmotDrawable in place of the helper's
 * placeholder drawable and applies a one-dip margin through setMargin. Drawing is skipped when the
 * image plus both margins would pass the canvas's right edge. setMaxSize shrinks the drawable's
 * bounds so its longer side fits the limit while keeping the aspect ratio, and the redraw callback
 * is passed through to the drawable.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import app.reader.panel.MarginImageSpan;

public class ZyEmotImgSpan extends MarginImageSpan {
    public ZyEmotDrawable emotDrawable;
    public static final int marginPx = Util.dipToPixel(APP.getAppContext(), 1);

    public ZyEmotImgSpan(String emotStr) {
        // The superclass receives the shared color drawable, but getDrawable is overridden to
        // return emotDrawable instead.
        super(ZyEditorHelper.getEmotColorDrawable(), emotStr, 0);
        emotDrawable = new ZyEmotDrawable(emotStr);
        setMargin(marginPx, marginPx);
    }

    @Override
    public Drawable getDrawable() {
        return emotDrawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return super.getSize(paint, text, start, end, fm);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // 超出画布宽度时不绘制
        Drawable b = getDrawable();
        if (b != null) {
            int drawableWidth = b.getBounds().width();
            int canvasWidth = canvas.getWidth();
            // Both margins are counted. With marginPx 3, a 60px image and a 1080px canvas, x =
            // 1000 draws (1000 + 60 + 6 = 1066) and x = 1020 is skipped (1086).
            if (x <= canvasWidth && (drawableWidth + x + marginPx * 2) <= canvasWidth)
                super.draw(canvas, text, start, end, x, top, y, bottom, paint);
        } else {
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
        }
    }

    public void setEmotImgSpanCallback(Callback callback) {
        emotDrawable.setEmotImgSpanCallback(callback);
    }

    @Override
    public void setMaxSize(int maxSize) {
        super.setMaxSize(maxSize);
        if (emotDrawable != null) {
            // 重置
            Rect bounds = emotDrawable.getBounds();
            // A zero width would make the ratio below divide by zero, so the bounds are left as
            // they are.
            if (bounds.width() == 0) {
                return;
            }
            int longSide;
            if (bounds.width() >= bounds.height()) {
                // Math.min only shrinks and never enlarges. Bounds of 120x80 with mMaxsize 60
                // become 60x40 (60 * 80 / 120), and integer division truncates the short side.
                longSide = Math.min(bounds.width(), mMaxsize);
                int shortSide = longSide * bounds.height() / bounds.width();
                emotDrawable.setBounds(0, 0, longSide, shortSide);
            } else {
                longSide = Math.min(bounds.height(), mMaxsize);
                int shortSide = longSide * bounds.width() / bounds.height();
                emotDrawable.setBounds(0, 0, shortSide, longSide);
            }
        }
    }

    public interface Callback {
        void invalidateDrawable(@NonNull Drawable who);
    }
}
