package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.torbedor.iReader.tools.Util;

/**
 * The text of a short annotation, laid out once at most maxWidth wide; mWidth and mHeight are the
 * size it needs, known as soon as the view is built, so the popup can be sized before it shows.
 */
public class TaggingView extends View {

    public static final int TEXT_SIZE_DP = 15;

    public StaticLayout textLayout;
    public int mWidth;
    public int mHeight;

    public TaggingView(Context context, String text, int maxWidth) {
        super(context);
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Util.dipToPixel(context, TEXT_SIZE_DP));
        CharSequence content = text == null ? "" : Html.fromHtml(text);
        textLayout = new StaticLayout(content, paint, Math.max(1, maxWidth), Layout.Alignment.ALIGN_NORMAL,
                1.2f, 0, false);
        float widest = 0;
        for (int i = 0; i < textLayout.getLineCount(); i++) {
            widest = Math.max(widest, textLayout.getLineWidth(i));
        }
        mWidth = (int) Math.ceil(widest);
        mHeight = textLayout.getHeight();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        textLayout.draw(canvas);
    }
}
