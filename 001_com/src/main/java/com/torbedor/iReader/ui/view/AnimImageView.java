/*
 * A view that fades a bitmap in over a placeholder, inside a padded frame drawn from four edge
 * shadow bitmaps. setBitmap stores the image and can start a 300 ms AlphaAnimator whose updates
 * write alpha and post redraws. onDraw reads alpha to blend a translucent mask and the placeholder
 * under the fading image. Height is measured from content width times mAspectRatio, and
 * onSizeChanged lays out the placeholder and image rectangles that onDraw uses. A press overlay
 * and an optional radial gradient are drawn last.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import anim.PageAnimator;

public class AnimImageView extends View {
    /**
     * Pixel values are computed once, when the class loads, from the application context;
     * setPaddingEnabled applies them.
     */
    public static final int PADDING_HORIZONTAL = Util.dipToPixel2(APP.getAppContext(), 4);
    public static final int PADDING_TOP = Util.dipToPixel2(APP.getAppContext(), 4);
    public static final int PADDING_BOTTOM = Util.dipToPixel2(APP.getAppContext(), 5);

    public Bitmap leftBitmap;
    public Bitmap rightBitmap;
    public Bitmap topBitmap;
    public Bitmap bottomBitmap;

    public Rect leftRect;
    public Rect rightRect;
    public Rect topRect;
    public Rect bottomRect;

    public float mAspectRatio = 0.5f;
    /**
     * Fade progress from 0 to 1: at 0 only the mask and placeholder show, and at 1 only the bitmap
     * shows.
     */
    public float alpha;
    public Bitmap defaultBitmap;
    public Bitmap bitmap;
    public Paint maskPaint;
    public Rect bitmapRect;
    public Rect defaultRect;
    public Paint bitmapPaint;
    /**
     * Null when no fade is running, and onDraw treats null as a finished fade.
     */
    public AlphaAnimator animator;

    public Paint pressedPaint;
    /**
     * Mirrors the View pressed state for onDraw, which draws the overlay only while the view is
     * also clickable.
     */
    public boolean pressed = false;

    // 渐变
    public Paint shaderPaint;
    /**
     * Cached shader built lazily in drawGradient; onSizeChanged clears it because its centre and
     * radius depend on the size.
     */
    public RadialGradient shaderGradient;
    public float gradientX;
    public float gradientY;
    public float gradientRadius;
    public int gradientStartColor;
    public int gradientEndColor;
    public boolean gradientEnabled = false;

    public boolean paddingEnabled = false;

    public AnimImageView(Context context) {
        super(context);
        init();
    }

    public AnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        defaultRect = new Rect();
        bitmapRect = new Rect();

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        bitmapPaint.setStyle(Paint.Style.FILL);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        maskPaint.setColor(0x19222222);
        maskPaint.setStyle(Paint.Style.FILL);

        pressedPaint = new Paint();
        pressedPaint.setColor(0x28000000); // 16%

        // onSizeChanged reads this placeholder's size and onDraw draws it, so both depend on it
        // being loaded here.
        defaultBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.digest_list_default);

        shaderPaint = new Paint();
        gradientStartColor = 0x00000000;
        gradientEndColor = 0x1E000000;

        // The four edge bitmaps are stretched into the padding strips on every draw.
        leftBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_left);
        rightBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_right);
        topBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_top);
        bottomBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_bottom);
    }

    /**
     * A missing or recycled bitmap is never drawn and never forces alpha to 1.
     */
    public boolean isBitmapInvalid() {
        return bitmap == null || bitmap.isRecycled();
    }

    /**
     * Resets alpha to 0 so a newly set bitmap starts hidden until a fade or the next draw reveals
     * it.
     */
    public void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        alpha = 0f;
    }

    public void setDefaultBitmap(int resId) {
        defaultBitmap = VolleyLoader.getInstance().get(getContext(), resId);
    }

    public void setAspectRatio(float ratio) {
        mAspectRatio = ratio;
    }

    /**
     * The old fade is cancelled before a new one starts, so it cannot keep writing alpha. Without
     * the animator, alpha stays 0 until onDraw finds a valid bitmap and sets it to 1.
     */
    public void setBitmap(Bitmap bitmap, boolean useAnimator) {
        this.bitmap = bitmap;
        cancelAnimator();
        if (useAnimator) {
            animator = new AlphaAnimator();
            animator.setDuration(300L);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
        invalidate();
    }

    public void setPaddingEnabled(boolean enabled) {
        paddingEnabled = enabled;
        if (enabled) {
            setPadding(PADDING_HORIZONTAL, PADDING_TOP, PADDING_HORIZONTAL, PADDING_BOTTOM);
        } else
            setPadding(0, 0, 0, 0);
    }

    public void setGradientEnabled(boolean enabled) {
        gradientEnabled = enabled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Advances the fade before alpha is read below.
        if (animator != null) {
            animator.update(this);
        }

        // A valid bitmap with no fade running, or with a finished fade, is shown fully opaque.
        if (!isBitmapInvalid() && (animator == null || animator.isFinished())) {
            alpha = 1f;
        }

        if (leftRect == null) {
            leftRect = new Rect();
        }
        // The strip rectangles are recomputed on every draw so they follow size and padding
        // changes. The side strips span only between the top and bottom padding, while the top and
        // bottom strips span the full width.
        leftRect.set(0, getPaddingTop(), getPaddingLeft(), getHeight() - getPaddingBottom());

        if (rightRect == null) {
            rightRect = new Rect();
        }
        rightRect.set(getWidth() - getPaddingRight(), getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());
        if (topRect == null) {
            topRect = new Rect();
        }
        topRect.set(0, 0, getWidth(), getPaddingTop());
        if (bottomRect == null) {
            bottomRect = new Rect();
        }
        bottomRect.set(0, getHeight() - getPaddingBottom(), getWidth(), getHeight());

        canvas.drawBitmap(leftBitmap, null, leftRect, null);
        canvas.drawBitmap(rightBitmap, null, rightRect, null);
        canvas.drawBitmap(topBitmap, null, topRect, null);
        canvas.drawBitmap(bottomBitmap, null, bottomRect, null);
        if (alpha < 1f) {
            // Mask alpha shrinks as the bitmap fades in: (1-alpha)*25.5 gives 25 at alpha 0 and 10
            // at alpha 0.6 (0.4*25.5 = 10.2).
            maskPaint.setAlpha((int) ((1f - alpha) * 25.5f));
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom(), maskPaint);

            canvas.drawBitmap(defaultBitmap, null, defaultRect, null);
        }

        if (alpha > 0f && !isBitmapInvalid()) {
            // For example, alpha 0.5 becomes paint alpha 127.
            bitmapPaint.setAlpha((int) (alpha * 255f));
            canvas.drawBitmap(bitmap, null, bitmapRect, bitmapPaint);
        }

        if (isClickable() && pressed) {
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom(), pressedPaint);
        }

        if (gradientEnabled)
            drawGradient(canvas);
    }

    private void drawGradient(Canvas canvas) {
        // 设置渐变效果
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        // Both centre coordinates are derived from the width, and the radius is the distance from
        // the centre to the bottom-right corner. For width 200 and height 100 the centre is (60,
        // 55) and the radius is sqrt(140²+45²) ≈ 147.
        gradientX = screenWidth * 0.3f;
        gradientY = screenWidth * 0.275f;
        gradientRadius = (float) Math.sqrt((screenWidth - gradientX) * (screenWidth - gradientX)
                + (screenHeight - gradientY) * (screenHeight - gradientY));
        // RadialGradient rejects a radius that is not positive, so a zero-size view draws no
        // gradient.
        if (gradientRadius > 0) {
            if (shaderGradient == null) {
                shaderGradient = new RadialGradient(gradientX, gradientY, gradientRadius, gradientStartColor,
                        gradientEndColor, Shader.TileMode.CLAMP);
                shaderPaint.setShader(shaderGradient);
            }
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom(), shaderPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Content width times the ratio, plus vertical padding; for example, width 400 with no
        // padding and ratio 0.5 gives 200.
        int heightSize = (int) ((widthSize - getPaddingLeft() - getPaddingRight()) * mAspectRatio) + getPaddingTop()
                + getPaddingBottom();
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        shaderGradient = null;

        int offsetX = getWidth() - getPaddingLeft() - getPaddingRight();
        int offsetY = getHeight() - getPaddingTop() - getPaddingBottom();

        // Centres the placeholder in the content area, clamping each offset to 0. For content of
        // 300x150 and a 100x60 placeholder, the offsets are 100 and 45; a placeholder larger than
        // the content is scaled into the whole area.
        int defaultOffsetX = (offsetX - defaultBitmap.getWidth()) / 2;
        defaultOffsetX = defaultOffsetX > 0 ? defaultOffsetX : 0;
        int defaultOffsetY = (offsetY - defaultBitmap.getHeight()) / 2;
        defaultOffsetY = defaultOffsetY > 0 ? defaultOffsetY : 0;

        int l = getPaddingLeft() + defaultOffsetX;
        int t = getPaddingTop() + defaultOffsetY;
        // r and b are insets from the right and bottom edges, subtracted from the width and height
        // below.
        int r = getPaddingRight() + defaultOffsetX;
        int b = getPaddingBottom() + defaultOffsetY;
        defaultRect.set(l, t, getWidth() - r, getHeight() - b);
        bitmapRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pressed turns on at down and off at up or cancel, and super still handles the click.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        this.pressed = pressed;
        invalidate();
    }

    public class AlphaAnimator extends PageAnimator {
        @Override
        public void onUpdate(float ratio) {
            super.onUpdate(ratio);
            // Each animation ratio becomes the fade alpha, and postInvalidate schedules a redraw
            // that applies it.
            alpha = ratio;
            postInvalidate();
        }

        @Override
        public void cancel() {
            super.cancel();
            // A cancelled fade leaves the bitmap hidden until onDraw or a new fade raises alpha.
            alpha = 0f;
        }

        @Override
        public void onEnd() {
            super.onEnd();
        }
    }
}
