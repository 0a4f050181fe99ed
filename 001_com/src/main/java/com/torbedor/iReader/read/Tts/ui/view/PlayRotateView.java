/*
 * Draws a round cover that turns once every 11 seconds during playback, with a two-colour progress
 * ring around it and a grey placeholder that cross-fades into the cover. The bitmap is painted
 * through a BitmapShader whose matrix updateCoverShader rebuilds whenever the bitmap, size or
 * layout changes; it scales the image to fill the content rect and centres it. setPaused starts or
 * stops the rotation while keeping its angle, and setProgress sets the ring's sweep.
 * resetAnimators zeroes the angle and stops both animators.
 */
package com.torbedor.iReader.read.Tts.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.batch.ui.view.CoverView;
import com.torbedor.iReader.tools.Util;

public class PlayRotateView extends CoverView {

    public final static int ROTATE_DURATION_MS = 11000;
    public final static int FADE_DURATION_MS = 500;
    /**
     * Used as the stroke width of both ring paints and, halved, as the inset of the ring rect.
     */
    public static final int RING_STROKE_WIDTH = Util.dipToPixel2(4);
    /**
     * Template copied by createPaint for every paint of this view.
     */
    public static final Paint sDefaultPaint = new Paint();
    // 封面，旋转外圈，占位背景
    public Paint coverPaint;
    public Paint progressPaint;
    public Paint placeholderPaint;
    public Paint remainingPaint;
    public Matrix shaderMatrix;
    public Bitmap coverBitmap;
    public RectF contentRect;
    public Rect viewRect;
    /**
     * Angle saved at the last pause; each rotation cycle adds 0 to 360 degrees on top of it.
     */
    public float baseAngle;
    public ValueAnimator fadeAnimator;
    public ValueAnimator rotateAnimator;
    public RectF ringRect;
    public float rotationAngle;
    /**
     * Degrees of the progress arc, from 0 to 360, set by setProgress.
     */
    public int progressSweep;

    public PlayRotateView(Context context) {
        this(context, null);
        initPaints();
    }

    public PlayRotateView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        initPaints();
    }

    public PlayRotateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void drawCover(Canvas canvas) {
        // A missing or recycled bitmap draws nothing here; onDraw shows the placeholder instead.
        if (coverBitmap == null || coverBitmap.isRecycled()) {
            return;
        }
        canvas.save();
        // The circle is filled through the shader, which crops the bitmap to a round shape.
        // Rotating the canvas turns the image, and save/restore keeps that rotation off later
        // drawing.
        canvas.rotate(rotationAngle, contentRect.centerX(), contentRect.centerY());
        canvas.drawCircle(contentRect.centerX(), contentRect.centerY(), getRingRadius(), coverPaint);
        canvas.restore();
    }

    private void drawPlaceholder(Canvas canvas) {
        // Alpha is forced to full because this runs only when there is no bitmap, and a fade may
        // have left it at 0.
        placeholderPaint.setAlpha(255);
        canvas.drawCircle(contentRect.centerX(), contentRect.centerY(), getRingRadius(), placeholderPaint);
    }


    private void drawProgressRing(Canvas canvas) {
        // The progress arc starts at 12 o'clock (-90) and runs clockwise. The remaining arc starts
        // where it ends; a sweep of 90 gives -90 to 0, then 270 degrees from 0.
        canvas.drawArc(ringRect, -90, progressSweep, false, progressPaint);
        canvas.drawArc(ringRect, progressSweep - 90, 360 - progressSweep, false, remainingPaint);
    }

    private float getRingRadius() {
        // Half the width minus half the stroke; a rect 144 wide with a 12 px stroke gives 72 - 6 =
        // 66.
        return contentRect.width() / 2f - RING_STROKE_WIDTH / 2f;
    }

    private void initPaints() {
        coverPaint = createPaint(Paint.ANTI_ALIAS_FLAG);
        placeholderPaint = createPaint(Paint.ANTI_ALIAS_FLAG);
        progressPaint = createPaint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(RING_STROKE_WIDTH);
        progressPaint.setColor(getResources().getColor(R.color.color_FFCCCCCC));
        remainingPaint = createPaint(Paint.ANTI_ALIAS_FLAG);
        remainingPaint.setStyle(Paint.Style.STROKE);
        remainingPaint.setStrokeWidth(RING_STROKE_WIDTH);
        remainingPaint.setColor(getResources().getColor(R.color.color_F2919499));
        viewRect = new Rect();
        // 外圈与内容区共用同一个矩形
        ringRect = contentRect = new RectF();
        placeholderPaint.setColor(Color.parseColor("#cccccc"));
        shaderMatrix = new Matrix();
        rotateAnimator = ValueAnimator.ofFloat(0, 1);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setDuration(ROTATE_DURATION_MS);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = animation.getAnimatedFraction();
                // The fraction runs from 0 to 1 over one turn. After a pause at 90 degrees,
                // baseAngle is 90 and the resumed cycle covers 90 to 450.
                rotationAngle = baseAngle + 360f * progress;
                invalidate();
            }
        });
    }

    private void pauseRotation() {
        // The current angle is saved before cancelling, so resumeRotation carries on from it
        // instead of jumping back.
        baseAngle = rotationAngle;
        rotateAnimator.cancel();
        invalidate();
    }

    private void resumeRotation() {
        // Starting only when idle keeps a repeated play state from resetting the current cycle.
        if (!rotateAnimator.isRunning()) {
            rotateAnimator.start();
        }
    }

    private void updateCoverShader(boolean fadeIn) {
        // Bounds are refreshed before the null check, so the rects follow the current size even
        // without a bitmap.
        updateBounds();
        if (coverBitmap == null) {
            return;
        }
        Shader shader = new BitmapShader(coverBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        coverPaint.setShader(shader);
        shaderMatrix.set(null);
        shaderMatrix.reset();
        if (coverBitmap != null) {
            int bitmapWidth = coverBitmap.getWidth();
            int bitmapHeight = coverBitmap.getHeight();
            float scale;
            float dx = 0;
            float dy = 0;
            // Compares aspect ratios by cross-multiplying. A relatively wider bitmap is scaled to
            // the rect height and centred across. For example, a 200x100 bitmap in a 100x100 rect
            // gives scale 1 and dx = -50, cropping 50 px off each side.
            if (bitmapWidth * contentRect.height() > contentRect.width() * bitmapHeight) {
                scale = contentRect.height() / (float) bitmapHeight;
                dx = (contentRect.width() - bitmapWidth * scale) * 0.5f;
            } else {
                scale = contentRect.width() / (float) bitmapWidth;
                dy = (contentRect.height() - bitmapHeight * scale) * 0.5f;
            }
            shaderMatrix.setScale(scale, scale);
            // The offset adds the rect's left and top, so padding and the half stroke are included.
            shaderMatrix.postTranslate((int) (dx + 0.5f) + contentRect.left, (int) (dy + 0.5f) + contentRect.top);
            shader.setLocalMatrix(shaderMatrix);
        }
        // A fade runs only when one is asked for; otherwise the cover is shown at once at full
        // alpha.
        if (fadeIn && coverBitmap != null) {
            startFadeIn();
        } else {
            applyFadeAlpha(1f);
        }
    }

    private void startFadeIn() {
        // hideCover cancels any running fade and sets the cover alpha to 0, so each call starts
        // the fade again from the beginning.
        hideCover();
        if (fadeAnimator == null) {
            fadeAnimator = ValueAnimator.ofFloat(0, 1);
            fadeAnimator.setDuration(FADE_DURATION_MS);
            fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    applyFadeAlpha(animation.getAnimatedFraction());
                }
            });
        }
        if (!fadeAnimator.isRunning()) {
            fadeAnimator.start();
        }
    }

    private void resetRotation() {
        rotationAngle = 0f;
        baseAngle = 0f;
        rotateAnimator.cancel();
        invalidate();
    }

    private void applyFadeAlpha(float progress) {
        // The two alphas change in opposite directions; at progress 0.5 the placeholder and the
        // cover are each near 127.
        placeholderPaint.setAlpha((int) ((1 - progress) * 255));
        coverPaint.setAlpha((int) (255 * progress));
        invalidate();
    }

    private void updateBounds() {
        viewRect.set(0, 0, getWidth(), getHeight());
        contentRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        ringRect.set(contentRect.left + RING_STROKE_WIDTH / 2f, contentRect.top + RING_STROKE_WIDTH / 2f, contentRect.right - RING_STROKE_WIDTH / 2f, contentRect.bottom - RING_STROKE_WIDTH / 2f);
    }

    @Override
    public void showPlaceholder() {
        clearCover();
    }

    @Override
    public void clearCover() {
        // The default image is decoded again on every call and faded in like a loaded cover.
        coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tts_cover_default);
        updateCoverShader(true);
    }

    @Override
    public void setBitmap(Bitmap bitmap, boolean fadeIn) {
        coverBitmap = bitmap;
        // A null bitmap leaves the old shader in place, but onDraw then shows the placeholder and
        // drawCover draws nothing.
        updateCoverShader(fadeIn);
    }

    public void setPaused(boolean paused) {
        if (paused) {
            pauseRotation();
        } else {
            resumeRotation();
        }
    }

    public Paint createPaint(int paintFlag) {
        Paint paint = new Paint(sDefaultPaint);
        // The given flags replace the template's flags, and dithering is always added.
        paint.setFlags(paintFlag | Paint.DITHER_FLAG);
        return paint;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The ring is drawn first and the cover over it; the placeholder is drawn only when there
        // is no usable bitmap.
        drawProgressRing(canvas);
        if (coverBitmap == null || coverBitmap.isRecycled()) {
            drawPlaceholder(canvas);
        }
        drawCover(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout and size changes rebuild the shader matrix without fading, so a resize does not
        // make the cover flash.
        updateCoverShader(false);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateCoverShader(false);
    }

    public void resetAnimators() {
        resetRotation();
        stopAnimators();
    }

    public void hideCover() {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        // The placeholder goes to full alpha and the cover to 0.
        applyFadeAlpha(0f);
    }

    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        // Maps 0–100 to degrees, e.g. 50 gives 180. The view is invalidated so the ring shows
        // the value at once.
        progressSweep = (int) (progress * 1.0f / 100 * 360);
        invalidate();
    }

    public void stopAnimators() {
        // Only cancels; the saved angles are left alone, unlike resetRotation.
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
    }
}
