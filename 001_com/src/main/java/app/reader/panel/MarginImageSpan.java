/*
 * An ImageSpan that draws its drawable vertically centred on the surrounding text, with left and
 * right margins around it. getSize reserves width and rewrites the line's font metrics from the
 * drawable bounds, caching the paint's metrics in mPaintMetrics. draw positions the image with
 * that cache and reads the paint's metrics itself only if getSize has not set them.
 */
package app.reader.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.style.ImageSpan;

import androidx.annotation.DrawableRes;

/**
 * 实现图文混排
 *
 */

public class MarginImageSpan extends ImageSpan
{
    /**
     * Shared by getSize and draw: replaced on each getSize call that receives a metrics object,
     * otherwise filled once by the first draw.
     */
    public Paint.FontMetricsInt mPaintMetrics;
    public int mMaxsize = 0;
    /**
     * Both margins are zero until setMargin; the left margin shifts the image, and both widen the
     * reserved space.
     */
    public int mLeftMargin;
    public int mRightMargin;

    public MarginImageSpan(Context context, Bitmap b){super(context, b);}

    public MarginImageSpan(Context context, Bitmap b, int verticalAlignment)
    {super(context, b, verticalAlignment);}

    public MarginImageSpan(Context context, @DrawableRes int resourceId){super(context, resourceId);}

    public MarginImageSpan(Context context, @DrawableRes int resourceId, int verticalAlignment)
    {super(context, resourceId, verticalAlignment);}

    public MarginImageSpan(Drawable d){super(d);}

    public MarginImageSpan(Drawable d, int verticalAlignment){super(d, verticalAlignment);}

    public MarginImageSpan(Drawable d, String source){super(d, source);}

    public MarginImageSpan(Drawable d, String source, int verticalAlignment){super(d, source, verticalAlignment);}

    public MarginImageSpan(Context context, Uri uri){super(context, uri);}

    public MarginImageSpan(Context context, Uri uri, int verticalAlignment){super(context, uri, verticalAlignment);}

    @Override
    public void draw(Canvas canvas, CharSequence text,int start, int end, float x, int top, int y, int bottom, Paint paint)
    {
        Drawable drawable = getDrawable();
        if(drawable == null)
        {
            return;
        }

        if(mPaintMetrics == null)
        {
            mPaintMetrics = paint.getFontMetricsInt();
        }

        // Puts the drawable's middle on the text's middle. Baseline y 100, ascent -30 and descent
        // 10 give a text middle of 100 + 10 - 20 = 90, and bounds bottom 40 then gives center 90 -
        // 20 = 70.
        int center = y + mPaintMetrics.descent - (mPaintMetrics.descent - mPaintMetrics.ascent) / 2 - drawable.getBounds().bottom / 2;
        int transY = center >= top ? center : top;
        if (mVerticalAlignment == ALIGN_BASELINE)
        {
            // Baseline alignment lifts the image by the current paint's descent, not the cached
            // one.
            transY -= paint.getFontMetricsInt().descent;
        }

        canvas.save();
        canvas.translate(x + mLeftMargin, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
    {
        Drawable drawable = getDrawable();
        Rect rect;

        if(drawable != null)
        {
            rect = drawable.getBounds();
        }else
        {
            rect = null;
        }

        if(fm != null && rect != null)
        {
            mPaintMetrics = paint.getFontMetricsInt();
            int distance = mPaintMetrics.bottom - mPaintMetrics.top;
            int halfHeight = (rect.bottom - rect.top) / 2;
            // The line box matches the drawable height, shifted up by a quarter of the text
            // height. A 40 px image with text height 48 gives halfHeight 20, ascent -(20 + 12) =
            // -32 and descent 20 - 12 = 8.
            int iconHeight = halfHeight - distance / 4;

            fm.ascent = -(halfHeight + distance / 4);
            fm.descent = iconHeight;
            fm.top = fm.ascent;
            fm.bottom = iconHeight;

        }

        // The bounds' right edge plus both margins, e.g. 40 + 5 + 5 = 50; with no drawable only
        // the margins are reserved.
        return (rect != null ? rect.right : 0) + mLeftMargin + mRightMargin;
    }

    public void setMargin(int left, int right)
    {
        this.mLeftMargin = left;
        this.mRightMargin = right;
    }

    public void setMaxSize(int size){this.mMaxsize = size;}

}
