/*
 * Draws a row of star bitmaps showing a rating: full stars, at most one half star, then empty
 * ones. setRating turns a score on a given maximum into fullStars and hasHalf. onDraw lays out
 * starCount stars of starSize with starSpacing between them, starting at x 0 and below the top
 * padding. onMeasure sizes the view to exactly that row and ignores the parent's measure specs.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class StarView extends View {

    public Bitmap normalBitmap, fullBitmap, halfBitmap;
    public Paint paint;
    public Rect srcRect;

    public int starSpacing;
    public int starSize;
    public int starCount;
    public int fullStars;
    public float maxRating = 10;
    public float rating;
    public boolean hasHalf;

    public StarView(Context context) {
        this(context, null);
    }

    public StarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        starSpacing = Util.dipToPixel(getContext(), 1);
        starSize = Util.dipToPixel(getContext(), 20);
        normalBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.book_detail_rating_unpress);
        halfBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.book_detail_rating_half);
        fullBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.book_detail_rating_press);
        // One source rectangle, taken from the empty-star bitmap, is used for all three bitmaps.
        srcRect = new Rect(0, 0, normalBitmap.getWidth(), normalBitmap.getHeight());

        starCount = 5;
    }

    public void setStarCount(int count) {
        this.starCount = count;
        requestLayout();
        invalidate();
    }

    public void setRating(float maxValue, float rating) {
        // The rating covered by one star. It uses the star count at call time, and setStarCount
        // does not redo this split, so set the count first.
        final float score = maxValue / starCount;
        maxRating = maxValue;

        this.rating = rating;
        this.fullStars = (int) (this.rating / score);
        // Example with a maximum of 10 and 5 stars (2 per star): a rating of 7 gives 3 full stars
        // and a remainder of 1, which rounds to 1 and meets the half-star threshold of 1. A rating
        // of 6.4 leaves 0.4, which rounds to 0, so there is no half star.
        this.hasHalf = Math.round(rating - fullStars * score) >= score / 2;

        invalidate();
    }

    public void setStarSize(int size) {
        this.starSize = size;
        requestLayout();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < starCount; i++) {
            // Stars start at x 0, so left padding is not applied, while top padding is.
            int x = i * (starSize + starSpacing);
            RectF dstRectF = new RectF(x, getPaddingTop(), x + starSize, getPaddingTop() + starSize);
            if (fullStars > i) {
                canvas.drawBitmap(fullBitmap, srcRect, dstRectF, paint);
            } else {
                // A half star can only sit right after the full ones.
                canvas.drawBitmap(fullStars == i && hasHalf ? halfBitmap : normalBitmap, srcRect, dstRectF, paint);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no stars the view measures 0 x 0.
        if (starCount == 0) {
            setMeasuredDimension(0, 0);
            return;
        }

        // For example, 5 stars of 60 px with 3 px spacing measure 5 * 60 + 4 * 3 = 312 px wide.
        setMeasuredDimension(
                starCount * starSize + (starCount - 1) * starSpacing,
                starSize + getPaddingTop() + getPaddingBottom()
        );
    }

}
