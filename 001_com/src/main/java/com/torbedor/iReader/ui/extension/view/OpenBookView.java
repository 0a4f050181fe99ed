package com.torbedor.iReader.ui.extension.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.torbedor.iReader.cache.VolleyLoader;

/**
 * The open-book animation of the shelf, drawn full-screen above it. startAnim grows a page from the
 * cover's place to the whole view while the cover swings open on its left edge; endAnim plays it
 * backwards, closing the book onto the first point (where the book now sits on the shelf).
 */
public class OpenBookView extends View {

    private static final long DURATION = 400;

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Camera camera = new Camera();
    private final Matrix matrix = new Matrix();
    private final RectF pageRect = new RectF();
    private final RectF coverRect = new RectF();

    private Bitmap cover;
    private int coverWidth;
    private int coverHeight;
    private int coverX;
    private int coverY;
    private Point firstPoint;
    /** 0 draws the closed book at the cover's place, 1 the open page over the whole view. */
    private float progress;
    private ValueAnimator animator;

    public OpenBookView(Context context) {
        super(context);
        pagePaint.setColor(Color.WHITE);
        // The camera sits far enough back that the swinging cover is not cut by the projection.
        camera.setLocation(0, 0, -12 * getResources().getDisplayMetrics().density);
    }

    /**
     * The page behind the cover: the given colour when useColor is set, white otherwise.
     */
    public void bookCoverBackground(boolean useColor, int color) {
        pagePaint.setColor(useColor ? color : Color.WHITE);
        invalidate();
    }

    public void setFirstPoint(Point point) {
        firstPoint = point == null ? null : new Point(point);
    }

    public boolean isFirstPointSetted() {
        return firstPoint != null;
    }

    /**
     * Opens the book from a cover of the given size whose top-left corner is at (x, y). Without a
     * cover bitmap the cached image under coverKey is used, and without that only the page grows.
     */
    public void startAnim(Animator.AnimatorListener listener, Bitmap coverBitmap, int width, int height,
                          int x, int y, String coverKey, String bookId) {
        cover = coverBitmap;
        if ((cover == null || cover.isRecycled()) && coverKey != null && coverKey.length() > 0) {
            cover = VolleyLoader.getInstance().getCachedBitmap(coverKey);
        }
        coverWidth = width;
        coverHeight = height;
        coverX = x;
        coverY = y;
        animate(0f, 1f, listener);
    }

    /**
     * Closes the book onto the first point, or onto the place it opened from when no first point
     * was set. The view is made visible again first.
     */
    public void endAnim(Animator.AnimatorListener listener) {
        // The shelf hides this view while the reader is shown; the closing is played visibly.
        setVisibility(VISIBLE);
        if (firstPoint != null) {
            coverX = firstPoint.x;
            coverY = firstPoint.y;
        }
        animate(1f, 0f, listener);
    }

    /**
     * Drops the cover bitmap. It belongs to the shelf's cover view, so it is not recycled here.
     */
    public void clearCache() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        cover = null;
        firstPoint = null;
    }

    private void animate(float from, float to, Animator.AnimatorListener listener) {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        progress = from;
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (coverWidth <= 0 || coverHeight <= 0) {
            return;
        }
        float p = progress;
        pageRect.set(coverX + (0 - coverX) * p,
                coverY + (0 - coverY) * p,
                coverX + coverWidth + (getWidth() - coverX - coverWidth) * p,
                coverY + coverHeight + (getHeight() - coverY - coverHeight) * p);
        canvas.drawRect(pageRect, pagePaint);

        // Past a quarter turn the cover faces away and is no longer seen.
        float angle = -180f * p;
        if (cover == null || cover.isRecycled() || angle <= -90f) {
            return;
        }
        float pageWidth = pageRect.width();
        float pageHeight = pageRect.height();
        camera.save();
        camera.rotateY(angle);
        camera.getMatrix(matrix);
        camera.restore();
        // The rotation axis is the cover's left edge, through its vertical middle.
        matrix.preTranslate(0, -pageHeight / 2f);
        matrix.postTranslate(pageRect.left, pageRect.top + pageHeight / 2f);
        canvas.save();
        canvas.concat(matrix);
        coverRect.set(0, 0, pageWidth, pageHeight);
        canvas.drawBitmap(cover, null, coverRect, coverPaint);
        canvas.restore();
    }
}
