/*
 * Draws a barcode scanning overlay with three parts: the area outside a frame rectangle is
 * darkened, L-shaped corner brackets are painted just outside the frame, and a gradient band
 * sweeps down inside it. The frame comes from VoiceManager's getFrameRect, but the sweep range
 * comes from its getScanRect, read when startAnimation runs. The animator stores each new offset
 * in animatedY and calls invalidate, and onDraw turns that offset into the band's position.
 * setDrawFlags can turn off all drawing or only the band. stopAnimation cancels and drops the
 * animator, so the next start builds a new range.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

import camera.VoiceManager;

/**
 * 扫描框View
 */
public final class ViewfinderView extends View {

    public static final long FRAME_INTERVAL = 30L;
    public static final int[] GRADIENT_ALPHAS = {0, 0x80, 0xFF, 0x80};

    /**
     * This field is static, so each new instance overwrites it with its own display density.
     */
    public static float density;

    public int animOffset;
    public final int maskColor;
    public final int cornerColor;
    public final int clearColor;
    public int cornerLength;
    public int cornerRadius;
    /**
     * The constructor replaces this initial 6 with a dip-based value.
     */
    public int cornerThickness = 6;
    public int strokeWidth;

    public int scanBandHeight;
    public int lineWidth;
    public int gradientStartColor;
    public int gradientColor36;
    public int gradientColor50;
    public int gradientEndColor;

    public Paint paint;
    public Paint linePaint;
    public Paint borderPaint;
    public Rect frameRect;
    public int[] gradientColors;
    public float[] gradientPositions;
    public RectF cornerRect;

    public boolean drawEnabled = true;
    public boolean laserVisible = true;

    // 动画控制相关
    public ValueAnimator animator;
    public TimeInterpolator interpolator = new LinearInterpolator();
    public int scanOffset = 0;
    public boolean needInit;
    public float animatedY;
    public LinearGradient scanGradient;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resources = getResources();
        paint = new Paint();
        linePaint = new Paint();
        borderPaint = new Paint();
        density = resources.getDisplayMetrics().density;
        animOffset = 0;

        cornerLength = Util.dipToPixel(getContext(), 13.33f);
        cornerThickness = Util.dipToPixel(getContext(), 3);

        cornerRadius = Util.dipToPixel(getContext(), 2);
        strokeWidth = Util.dipToPixel(getContext(), 0.75f);
        scanBandHeight = Util.dipToPixel(20);
        maskColor = resources.getColor(R.color.barcode_viewfinder_mask_color);
        cornerColor = resources.getColor(R.color.color_fffcfcfc);
        clearColor = resources.getColor(R.color.transparent);

        gradientEndColor = resources.getColor(R.color.barcode_viewfinder_gradient_end);
        gradientColor36 = resources.getColor(R.color.barcode_viewfinder_gradient_36);
        gradientColor50 = resources.getColor(R.color.barcode_viewfinder_gradient_50);
        gradientStartColor = resources.getColor(R.color.transparent);

        cornerRect = new RectF();
        paint.setStrokeWidth(strokeWidth);

        lineWidth = (int) (density * 3.5);

        gradientColors = new int[]{gradientStartColor, gradientColor36, gradientColor50, gradientEndColor};
        // These stops match gradientColors: transparent at the band's top edge, the two middle
        // colours at 79% and 94% of its height, and the end colour at the bottom edge. With a 40
        // px band they fall at about 31.6 px and 37.6 px.
        gradientPositions = new float[]{0, 0.79f, 0.94f, 1f};
    }

    /**
     * Either flag takes effect on the next draw, which invalidate() requests right away.
     */
    public void setDrawFlags(boolean drawEnabled, boolean laserVisible) {
        this.drawEnabled = drawEnabled;
        this.laserVisible = laserVisible;
        invalidate();
    }

    /**
     * @see View#onDraw(Canvas)
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (!drawEnabled) {
            return;
        }

        // The frame is fetched on first use and then kept. While VoiceManager still returns null,
        // nothing is drawn, and each later draw tries again.
        if (frameRect == null) {
            frameRect = VoiceManager.getInstance().getFrameRect();
        }

        if (frameRect == null) {
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(maskColor);
        canvas.drawRect(0, 0, width, frameRect.top, paint);
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, paint);
        canvas.drawRect(frameRect.right, frameRect.top, width, frameRect.bottom, paint);
        canvas.drawRect(0, frameRect.bottom, width, height, paint);

        paint.setColor(clearColor);
        canvas.drawRect(frameRect, paint);

        paint.setColor(cornerColor);
        paint.setStyle(Paint.Style.FILL);
        // Each corner is two overlapping bars, each cornerLength long and cornerThickness thick,
        // placed outside the frame edges. For the top-left corner with left=100, top=200,
        // thickness 6 and length 27, the horizontal bar spans x 94..121, y 194..200, and the
        // vertical bar spans x 94..100, y 194..221. The two bars share the 6x6 square at the outer
        // corner.
        cornerRect.set(frameRect.left - cornerThickness, frameRect.top - cornerThickness, frameRect.left - cornerThickness + cornerLength, frameRect.top);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
        cornerRect.set(frameRect.left - cornerThickness, frameRect.top - cornerThickness, frameRect.left, frameRect.top - cornerThickness + cornerLength);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
        cornerRect.set(frameRect.right - cornerLength + cornerThickness, frameRect.top - cornerThickness, frameRect.right + cornerThickness, frameRect.top);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
        cornerRect.set(frameRect.right, frameRect.top - cornerThickness, frameRect.right + cornerThickness, frameRect.top + cornerLength - cornerThickness);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
        cornerRect.set(frameRect.left - cornerThickness, frameRect.bottom, frameRect.left - cornerThickness + cornerLength, frameRect.bottom + cornerThickness);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
        cornerRect.set(frameRect.left - cornerThickness, frameRect.bottom - cornerLength + cornerThickness, frameRect.left, frameRect.bottom + cornerThickness);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
        cornerRect.set(frameRect.right - cornerLength + cornerThickness, frameRect.bottom, frameRect.right + cornerThickness, frameRect.bottom + cornerThickness);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
        cornerRect.set(frameRect.right, frameRect.bottom - cornerLength + cornerThickness, frameRect.right + cornerThickness, frameRect.bottom + cornerThickness);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);


        if (laserVisible) {
            // The animated value is cut down to whole pixels. For example, frame top 300 and
            // animatedY 57.8 give a band from y 357 to 357 + scanBandHeight.
            scanOffset = (int) animatedY;
            // The shader is rebuilt on every draw because its vertical coordinates must move with
            // the band's rectangle.
            scanGradient = new LinearGradient(0, frameRect.top + scanOffset, 0, frameRect.top + scanOffset + scanBandHeight, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
            linePaint.setShader(scanGradient);
            canvas.drawRect(frameRect.left, frameRect.top + scanOffset, frameRect.right, frameRect.top + scanOffset + scanBandHeight, linePaint);
        }
    }

    public void startAnimation() {
        Rect frameRect = VoiceManager.getInstance().getScanRect();

        int topOffset = frameRect.top;
        int bottomOffset = frameRect.bottom;

        int top = 0;
        // Ending at height minus band height keeps the band's bottom edge inside the scan rect. A
        // rect from 300 to 800 with a 40 px band animates from 0 to 460.
        int bottom = bottomOffset - topOffset - scanBandHeight;

        // An existing animator keeps the range it was created with, so a changed scan rect takes
        // effect only after stopAnimation has cleared it.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(top, bottom).setDuration(2000);
        }

        animator.setInterpolator(interpolator);
        // Removing old listeners first stops repeated startAnimation calls from stacking listeners
        // that would each invalidate on every frame.
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                animatedY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });

        // Each pass lasts 2000 ms and starts again from 0, because the repeat mode is left at its
        // default of restart.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            if (animator.isRunning()) {
                animator.cancel();
            }

            animator = null;
        }
    }
}
