package android.support.extend.swipeRefreshLayout.drawable;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.extend.swipeRefreshLayout.callback.IRefreshProgress;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A material spinner: a coloured arc on an optional filled circle. While a pull is dragged the
 * arc grows with the pull; while refreshing (start) it spins, grows and shrinks, and steps
 * through the colour scheme once per cycle.
 */
public class MaterialProgressDrawable extends Drawable implements Animatable, IRefreshProgress {

    public static final int DEFAULT_DIAMETER_DP = 40;
    public static final float DEFAULT_CENTER_RADIUS_DP = 8.75f;
    public static final float DEFAULT_STROKE_WIDTH_DP = 2.5f;
    /**
     * Length of one spin cycle in ms.
     */
    public static final int CYCLE_DURATION = 1332;
    public static final float MIN_SWEEP = 20f;
    public static final float MAX_SWEEP = 270f;
    /**
     * While dragging, the arc reaches at most this share of a full circle.
     */
    public static final float MAX_DRAG_SWEEP_RATE = 0.8f;

    public final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF mArcBounds = new RectF();
    public View mParent;
    public int[] mColors = new int[]{Color.BLACK};
    public int mColorIndex = 0;
    public int mBackgroundColor = Color.TRANSPARENT;
    public int mAlpha = 255;
    public double mWidth;
    public double mHeight;
    public double mCenterRadius;
    public double mStrokeWidth;
    public float mStartAngle = 0f;
    public float mSweepAngle = 0f;
    public float mRotation = 0f;
    public ValueAnimator mAnimator;

    public MaterialProgressDrawable(Context context) {
        this(context, null, (int) (DEFAULT_DIAMETER_DP * context.getResources().getDisplayMetrics().density));
    }

    public MaterialProgressDrawable(Context context, View parent, int diameter) {
        mParent = parent;
        float density = context.getResources().getDisplayMetrics().density;
        setSizeParameters(diameter, diameter, diameter * DEFAULT_CENTER_RADIUS_DP / DEFAULT_DIAMETER_DP,
                DEFAULT_STROKE_WIDTH_DP * density, 0, 0);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mCirclePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Sizes in px: the drawable's size, the arc's radius and its stroke width. The arrow sizes are
     * accepted for callers that pass them; this spinner draws no arrow.
     */
    public void setSizeParameters(double width, double height, double centerRadius, double strokeWidth,
                                  float arrowWidth, float arrowHeight) {
        mWidth = width;
        mHeight = height;
        mCenterRadius = centerRadius;
        mStrokeWidth = strokeWidth;
        mArcPaint.setStrokeWidth((float) strokeWidth);
        invalidateSelf();
    }

    /**
     * Colour of the filled circle behind the arc.
     */
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        invalidateSelf();
    }

    public void setColorSchemeColors(int... colors) {
        if (colors == null || colors.length == 0) {
            return;
        }
        mColors = colors;
        mColorIndex = 0;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) mHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        if (Color.alpha(mBackgroundColor) != 0) {
            mCirclePaint.setColor(mBackgroundColor);
            mCirclePaint.setAlpha(Color.alpha(mBackgroundColor) * mAlpha / 255);
            canvas.drawCircle(cx, cy, Math.min(bounds.width(), bounds.height()) / 2f, mCirclePaint);
        }
        if (mSweepAngle <= 0) {
            return;
        }
        float radius = (float) mCenterRadius;
        if (radius <= 0) {
            radius = (float) (Math.min(bounds.width(), bounds.height()) / 2f - mStrokeWidth);
        }
        mArcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mArcPaint.setColor(mColors[mColorIndex % mColors.length]);
        mArcPaint.setAlpha(mAlpha);
        int saveCount = canvas.save();
        canvas.rotate(mRotation, cx, cy);
        canvas.drawArc(mArcBounds, mStartAngle, mSweepAngle, false, mArcPaint);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mArcPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        if (mAnimator == null) {
            mAnimator = ValueAnimator.ofFloat(0f, 1f);
            mAnimator.setDuration(CYCLE_DURATION);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setRepeatMode(ValueAnimator.RESTART);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float t = (float) animation.getAnimatedValue();
                    // The arc grows during the first half of a cycle and shrinks during the
                    // second, while the whole ring keeps turning.
                    float grow = t < 0.5f ? t * 2f : (1f - t) * 2f;
                    mSweepAngle = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * grow;
                    mStartAngle = t < 0.5f ? 0f : (MAX_SWEEP - MIN_SWEEP) * (t - 0.5f) * 2f;
                    mRotation = (mRotation + 4f) % 360f;
                    invalidateSelf();
                }
            });
            mAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationRepeat(android.animation.Animator animation) {
                    mColorIndex = (mColorIndex + 1) % mColors.length;
                }
            });
        }
        if (!mAnimator.isStarted()) {
            mAlpha = 255;
            mAnimator.start();
        }
    }

    @Override
    public void stop() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return mAnimator != null && mAnimator.isRunning();
    }

    @Override
    public void onDragStart() {
        stop();
        mColorIndex = 0;
        mStartAngle = 0f;
        mSweepAngle = 0f;
        mRotation = 0f;
        invalidateSelf();
    }

    @Override
    public void onDragDown(float rate, float rawRate) {
        float visible = Math.max(0f, Math.min(1f, rate));
        // The arc and its opacity follow the pull; past the threshold the ring keeps turning.
        mSweepAngle = 360f * MAX_DRAG_SWEEP_RATE * visible;
        mStartAngle = 0f;
        mRotation = (-90f + 180f * Math.max(0f, rawRate)) % 360f;
        mAlpha = (int) (76 + 179 * visible);
        invalidateSelf();
    }

    @Override
    public void onAnimateToCorrectPostion(float rate) {
        mSweepAngle = 360f * MAX_DRAG_SWEEP_RATE;
        mAlpha = 255;
        invalidateSelf();
    }

    @Override
    public void onRefreshing() {
        start();
    }

    @Override
    public void reset() {
        stop();
        mColorIndex = 0;
        mStartAngle = 0f;
        mSweepAngle = 0f;
        mRotation = 0f;
        mAlpha = 255;
        invalidateSelf();
    }
}
