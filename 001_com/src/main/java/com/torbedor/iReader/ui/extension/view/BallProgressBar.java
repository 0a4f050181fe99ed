package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.vellelor.iReaderFree.R;

/**
 * A loading indicator of three balls in a row that grow and shrink one after another. Radii
 * and spacing are given in dp.
 */
public class BallProgressBar extends View {

    public static final int BALL_COUNT = 3;
    public static final int CYCLE_DURATION = 900;

    public final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float mMaxRadius;
    public float mMinRadius;
    public float mDistance;
    public float mProgress;
    public ValueAnimator mAnimator;

    public BallProgressBar(Context context) {
        this(context, null);
    }

    public BallProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(R.color.common_accent));
        setMaxRadius(5);
        setMinRadius(2);
        setmDistance(6);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public void setMaxRadius(int maxRadius) {
        mMaxRadius = dp(maxRadius);
        invalidate();
    }

    public void setMinRadius(int minRadius) {
        mMinRadius = dp(minRadius);
        invalidate();
    }

    /**
     * Gap between neighbouring balls, in dp.
     */
    public void setmDistance(int distance) {
        mDistance = dp(distance);
        invalidate();
    }

    public void startBallAnimation() {
        if (mAnimator == null) {
            mAnimator = ValueAnimator.ofFloat(0f, 1f);
            mAnimator.setDuration(CYCLE_DURATION);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mProgress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        if (!mAnimator.isStarted()) {
            mAnimator.start();
        }
    }

    public void stopBallAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mProgress = 0;
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopBallAnimation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = BALL_COUNT * 2 * mMaxRadius + (BALL_COUNT - 1) * mDistance;
        float left = (getWidth() - width) / 2f + mMaxRadius;
        float cy = getHeight() / 2f;
        for (int i = 0; i < BALL_COUNT; i++) {
            // Each ball is a third of a cycle behind the previous one.
            float phase = (mProgress - i / (float) BALL_COUNT + 1f) % 1f;
            float scale = (float) (0.5 - 0.5 * Math.cos(phase * 2 * Math.PI));
            float radius = mMinRadius + (mMaxRadius - mMinRadius) * scale;
            canvas.drawCircle(left + i * (2 * mMaxRadius + mDistance), cy, radius, mPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (BALL_COUNT * 2 * mMaxRadius + (BALL_COUNT - 1) * mDistance) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * mMaxRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
