package com.torbedor.iReader.ui.view.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.vellelor.iReaderFree.R;

/**
 * A round check box: unchecked it is an outlined circle, checked a filled circle with a tick.
 * setChecked(checked, true) animates the fill and the tick being drawn.
 */
public class SmoothCheckBox extends View implements Checkable {

    public static final int ANIM_DURATION = 250;

    public final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path mTickPath = new Path();
    public boolean mChecked;
    /**
     * 0 shows the unchecked look, 1 the checked look.
     */
    public float mProgress;
    public ValueAnimator mAnimator;

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(density);
        mRingPaint.setColor(getResources().getColor(R.color.common_divider));
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(getResources().getColor(R.color.common_accent));
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setStrokeCap(Paint.Cap.ROUND);
        mTickPaint.setStrokeJoin(Paint.Join.ROUND);
        mTickPaint.setStrokeWidth(2 * density);
        mTickPaint.setColor(getResources().getColor(R.color.white));
    }

    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    public void setChecked(boolean checked, boolean animate) {
        mChecked = checked;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        float target = checked ? 1f : 0f;
        if (!animate) {
            mProgress = target;
            invalidate();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mProgress, target);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked, true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - mRingPaint.getStrokeWidth();
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, mRingPaint);
        if (mProgress <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius * mProgress, mFillPaint);
        // The tick is drawn from its start point up to the current progress.
        float x1 = cx - radius * 0.45f, y1 = cy;
        float x2 = cx - radius * 0.1f, y2 = cy + radius * 0.35f;
        float x3 = cx + radius * 0.5f, y3 = cy - radius * 0.3f;
        float first = (float) Math.hypot(x2 - x1, y2 - y1);
        float second = (float) Math.hypot(x3 - x2, y3 - y2);
        float drawn = (first + second) * mProgress;
        mTickPath.reset();
        mTickPath.moveTo(x1, y1);
        if (drawn <= first) {
            float t = drawn / first;
            mTickPath.lineTo(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t);
        } else {
            float t = (drawn - first) / second;
            mTickPath.lineTo(x2, y2);
            mTickPath.lineTo(x2 + (x3 - x2) * t, y2 + (y3 - y2) * t);
        }
        canvas.drawPath(mTickPath, mTickPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (20 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }
}
