package com.torbedor.iReader.ui.view.networkDiagnose;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The radar of the network diagnosis: rings with a sweep that turns while the checks run, and a
 * full ring in the result colour once they are done.
 */
public class ShaderRotateView extends View {

    public static final long ROUND_DURATION_MS = 1500;

    public static final int COLOR_SWEEP = Color.parseColor("#3F8CFF");

    public static final int COLOR_NORMAL = Color.parseColor("#2BB673");

    public static final int COLOR_ABNORMAL = Color.parseColor("#F25A4A");

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Matrix matrix = new Matrix();

    private ValueAnimator animator;

    private float degrees;

    private boolean rotating;

    private boolean finished;

    private boolean normal;

    private boolean paused;

    public ShaderRotateView(Context context) {
        this(context, null);
    }

    public ShaderRotateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShaderRotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(COLOR_SWEEP);
        sweepPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sweepPaint.setShader(new SweepGradient(w / 2f, h / 2f, new int[]{Color.TRANSPARENT, Color.TRANSPARENT, COLOR_SWEEP},
                new float[]{0f, 0.6f, 1f}));
    }

    public void startRotate() {
        finished = false;
        rotating = true;
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 360f);
            animator.setDuration(ROUND_DURATION_MS);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    degrees = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        if (!paused) {
            animator.start();
        }
        invalidate();
    }

    /**
     * @param isNormal the outcome of the diagnosis, which picks the colour of the final ring
     */
    public void stopRotate(boolean isNormal) {
        rotating = false;
        finished = true;
        normal = isNormal;
        if (animator != null) {
            animator.cancel();
        }
        invalidate();
    }

    /**
     * Holds the sweep while the view cannot be seen (for example scrolled away) and lets it go on
     * afterwards.
     */
    public void setPaused(boolean paused) {
        if (this.paused == paused) {
            return;
        }
        this.paused = paused;
        if (animator == null || !rotating) {
            return;
        }
        if (paused) {
            animator.cancel();
        } else {
            animator.start();
        }
    }

    public void release() {
        rotating = false;
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
        sweepPaint.setShader(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        if (radius <= 0) {
            return;
        }
        ringPaint.setColor(finished ? (normal ? COLOR_NORMAL : COLOR_ABNORMAL) : COLOR_SWEEP);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        canvas.drawCircle(cx, cy, radius * 2 / 3, ringPaint);
        canvas.drawCircle(cx, cy, radius / 3, ringPaint);
        if (rotating && sweepPaint.getShader() != null) {
            matrix.setRotate(degrees, cx, cy);
            sweepPaint.getShader().setLocalMatrix(matrix);
            canvas.drawCircle(cx, cy, radius, sweepPaint);
        }
    }
}
