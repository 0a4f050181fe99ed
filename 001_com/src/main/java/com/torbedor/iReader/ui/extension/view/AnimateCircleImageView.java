/*
 * Draws a circular avatar that can fade in over a circular placeholder. makeCircleBitmap crops a
 * given bitmap into maskBitmap, and setDefBitmap feeds it a resource through VolleyLoader. The
 * two-argument setImageBitmap and setImageResource can start a 300 ms AlphaAnimator, whose updates
 * write alpha and request a redraw. drawImage then paints maskBitmap underneath while alpha is
 * below 1, and paints mBitmap on top with that alpha. Once maskColor is set, it tints the frame,
 * the image and any placeholder built afterwards.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.uploadicon.AvatartFrameView;

import anim.PageAnimator;

public class AnimateCircleImageView extends AvatartFrameView {
    public float alpha;
    public AlphaAnimator animator;
    public Paint maskPaint;
    public Bitmap maskBitmap;
    public boolean layoutRequested = false;
    public int maskColor = Color.TRANSPARENT;

    public AnimateCircleImageView(Context context) {
        super(context);
    }

    public AnimateCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimateCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * resetAnimation zeroes alpha first, so a call without animation leaves alpha at 0 with no
     * animator, and drawImage then raises it straight to 1 and shows the image fully at once.
     */
    private void startAnimation(boolean shouldAnimate) {
        resetAnimation();
        if (shouldAnimate) {
            animator = new AlphaAnimator();
            animator.setDuration(300L);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }

    @Override
    public void drawFrame(Canvas canvas) {
        // The tint goes on the parent's mPaint before each frame is drawn; a transparent maskColor
        // leaves mPaint as it is.
        if (maskColor != Color.TRANSPARENT) {
            mPaint.setColorFilter(new PorterDuffColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP));
        }
        super.drawFrame(canvas);
    }

    @Override
    public boolean drawImage(Canvas canvas) {
        if (mBitmap == null && maskBitmap == null) {
            return false;
        }
        if (animator != null) {
            animator.update(this);
        }
        // Once there is a usable mBitmap and no running animator, alpha snaps to 1, so the image
        // ends fully opaque whatever value the last update left.
        if (!isRecycled(mBitmap) && (animator == null || animator.isFinished())) {
            alpha = 1.0f;
        }
        boolean drawed = false;
        // The placeholder is drawn only while the fade is unfinished. For example, at alpha 0.4
        // maskBitmap is drawn first and mBitmap is then laid over it at paint alpha 102.
        if (alpha < 1.0f) {
            if (!isRecycled(maskBitmap)) {
                canvas.drawBitmap(maskBitmap, null, mRect, null);
                drawed = true;
            }
        }
        if (alpha >= 0.0f && !isRecycled(mBitmap)) {
            if (maskColor != Color.TRANSPARENT) {
                maskPaint.setColorFilter(new PorterDuffColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP));
            }
            // The conversion truncates: 0.4 × 255 = 102.0 gives 102, and 1.0 gives 255.
            maskPaint.setAlpha((int) (alpha * 255));
            canvas.drawBitmap(mBitmap, null, mRect, maskPaint);
            drawed = true;
        }
        return drawed;
    }

    // Crops the bitmap to a circle; falls back to the bitmap itself if that fails.
    public void makeCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // The previous mask is recycled before a new one is built.
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
        try {
            maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Canvas canvas = new Canvas(maskBitmap);
            // The circle is centred, with a radius of half the shorter side, using integer
            // division. For a 100×80 bitmap that is centre (50, 40) and radius 40.
            canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2, paint);
            // SRC_IN keeps the source pixels only where the circle was painted, so everything
            // outside the circle stays transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            if (maskColor != Color.TRANSPARENT) {
                paint.setColorFilter(new PorterDuffColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP));
            }
            canvas.drawBitmap(bitmap, null, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
        } catch (Throwable ignore) {
            // After a failure maskBitmap is the caller's own bitmap, and the next call to
            // makeCircleBitmap will recycle it.
            maskBitmap = bitmap;
        }

    }

    @Override
    public void init() {
        super.init();
        // drawImage uses maskPaint without a null check, so init must run before any drawing.
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void requestLayout() {
        // Only the first request reaches the parent; this class never clears the flag, so every
        // later request is dropped.
        if (!layoutRequested) {
            super.requestLayout();
            layoutRequested = true;
        }
    }

    /**
     * AlphaAnimator.cancel also sets alpha to 0, and the line below does it again for the case
     * where no animator exists.
     */
    public void resetAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        alpha = 0.0f;
    }

    public void setDefBitmap(int resId) {
        Context context = getContext();
        // A null bitmap from VolleyLoader makes makeCircleBitmap return early, leaving the current
        // mask in place.
        makeCircleBitmap(VolleyLoader.getInstance().get(context, resId));
    }

    public void setImageBitmap(Bitmap bitmap, boolean ifAnimate) {
        // The animation is set up before the bitmap is assigned, so the first draw of the new
        // image already sees alpha at 0.
        startAnimation(ifAnimate);
        super.setImageBitmap(bitmap);
    }

    public void setImageResource(int resId, boolean ifAnimate) {
        startAnimation(ifAnimate);
        super.setImageResource(resId);
    }

    public void setMaskColor(int color) {
        // A new colour applies from the next draw and the next makeCircleBitmap; a maskBitmap that
        // was already built is not re-tinted.
        maskColor = color;
    }


    public class AlphaAnimator extends PageAnimator {

        public AlphaAnimator() {
        }

        @Override
        public void onUpdate(float value) {
            super.onUpdate(value);
            // The animator's value becomes the image alpha directly, and postInvalidate asks the
            // view to redraw with it.
            AnimateCircleImageView.this.alpha = value;
            AnimateCircleImageView.this.postInvalidate();
        }

        @Override
        public void cancel() {
            super.cancel();
            // Cancelling drops alpha back to 0, so a fade that was cut short does not leave a
            // half-transparent image.
            AnimateCircleImageView.this.alpha = 0.0f;
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }
    }
}
