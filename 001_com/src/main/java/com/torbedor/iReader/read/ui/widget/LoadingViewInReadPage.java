/*
 * Draws a small looping page-turn loading animation: a static background bitmap, with a page
 * bitmap rotated by a Camera about its left edge at the view's horizontal centre. A repeating
 * linear ValueAnimator passes its fraction to updateAngles, which derives a front-page angle, a
 * back-page angle and their camera depths. postInvalidate then makes onDraw render them through
 * drawPages. Each repeat carries an angle over into startAngle, so the next sweep continues where
 * the last one ended. The animator runs only while the view itself is VISIBLE, and the bitmaps are
 * picked once at construction from the night-mode setting.
 */
package com.torbedor.iReader.read.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;

public class LoadingViewInReadPage extends View {

    /**
     * 当前滚动弧度，非滚动状态为0
     */
    public float startAngle;

    /**
     * 前页弧度，非滚动状态为0
     */
    public float frontPageAngle;

    /**
     * 后页弧度，非滚动状态为0
     */
    public float backPageAngle;

    /**
     * currentAngle minus angleStep, recomputed on every animator update and read back by the
     * repeat listener to seed the next sweep.
     */
    public float shiftedAngle;

    /**
     * currentAngle minus two angleSteps: the third candidate tried for each range, and the
     * fallback seed for the next sweep.
     */
    public float doubleShiftedAngle;

    public Paint paint;

    public Camera camera;

    public Matrix matrix;

    /**
     * 前页深度
     */
    public float frontPageDepth;
    /**
     * 后页深度
     */
    public float backPageDepth;
    /**
     * Degrees between the three candidate angles; with 135, a currentAngle of 180 gives
     * shiftedAngle 45 and doubleShiftedAngle -90.
     */
    public int angleStep;
    /**
     * Milliseconds for one 0 to 1 sweep, in which currentAngle advances 180 degrees; initAnimator
     * reads it, so it must be set before that call.
     */
    public int animDuration;

    public ValueAnimator animator;

    public Bitmap backgroundBitmap;

    public Bitmap pageBitmap;

    /**
     * Width of the background bitmap; it is the measured width, and half of it is the x position
     * of the page's rotation edge.
     */
    public int bitmapWidth;
    /**
     * Height of the page bitmap; the camera matrix pivots around half of it, and it sets the
     * content height.
     */
    public int bitmapHeight;

    public int verticalPadding;

    public LoadingViewInReadPage(Context context) {
        super(context);
        initView();
    }

    public LoadingViewInReadPage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadingViewInReadPage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingViewInReadPage(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Adds 1 before truncating, so an exact result is bumped up: 8dp at density 2.0 gives 16 + 1 =
     * 17.
     */
    private int dpToPx(int i) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, getResources().getDisplayMetrics()) + 1);
    }

    private void drawPages(Canvas canvas) {
        canvas.drawBitmap(backgroundBitmap, 0, verticalPadding, paint);
        canvas.save();
        // Moves the origin to the horizontal centre, so the page's left edge, which Y rotation
        // pivots around, sits in the middle of the background.
        canvas.translate(bitmapWidth / 2, verticalPadding);
        // The front page is drawn only while between 0 and -90 degrees; 0 means there is no front
        // page in this frame.
        if (frontPageAngle < 0 && frontPageAngle >= -90) {
            camera.save();
            camera.rotateY(frontPageAngle);
            camera.setLocation(0, 0, frontPageDepth);
            matrix.reset();
            camera.getMatrix(matrix);
            camera.restore();
            // Shifting by half the height before and after the camera matrix moves the pivot from
            // the page's top edge to its vertical middle.
            matrix.preTranslate(0, -bitmapHeight / 2);
            matrix.postTranslate(0, bitmapHeight / 2);
            canvas.drawBitmap(pageBitmap, matrix, paint);
        }

        // The back page covers the second half of the turn, strictly between -90 and -180, and is
        // drawn after the front page so it lies over it.
        if (backPageAngle < -90 && backPageAngle > -180) {
            camera.save();
            camera.rotateY(backPageAngle);
            camera.setLocation(0, 0, backPageDepth);
            matrix.reset();
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(0, -bitmapHeight / 2);
            matrix.postTranslate(0, bitmapHeight / 2);
            canvas.drawBitmap(pageBitmap, matrix, paint);
        }
        canvas.restore();
    }

    /**
     * currentAngle sweeps from startAngle to startAngle + 180. The first of the three candidates
     * inside (90,180) becomes the negated back angle, and the first inside (0,90) the negated
     * front angle. With startAngle 0: f = 0.25 gives 45, so front is -45 and back is 0; f = 0.75
     * gives 135, 0 and -135, so back is -135 and front is 0.
     */
    private void updateAngles(float f) {
        float currentAngle = startAngle + f * 180;
        shiftedAngle = currentAngle - angleStep;
        doubleShiftedAngle = shiftedAngle - angleStep;

        if (isAngleInBackRange(currentAngle)) {
            backPageAngle = -currentAngle;
        } else if (isAngleInBackRange(shiftedAngle)) {
            backPageAngle = -shiftedAngle;
        } else if (isAngleInBackRange(doubleShiftedAngle)) {
            backPageAngle = -doubleShiftedAngle;
        } else {
            backPageAngle = 0;
        }

        if (isAngleInFrontRange(currentAngle)) {
            frontPageAngle = -currentAngle;
        } else if (isAngleInFrontRange(shiftedAngle)) {
            frontPageAngle = -shiftedAngle;
        } else if (isAngleInFrontRange(doubleShiftedAngle)) {
            frontPageAngle = -doubleShiftedAngle;
        } else {
            frontPageAngle = 0;
        }

        // frontPageAngle is never positive, so this always runs; -45 gives -8 + 6 × 0.5 = -5.
        if (frontPageAngle <= 0) {
            // -8~-2
            frontPageDepth = -8 + 6 * frontPageAngle / -90f;
        }
        // Updated only while a back page exists; -135 gives -2 - 6 × (-45) / -90 = -5, and the
        // depth runs from -2 at -90 to -8 at -180.
        if (backPageAngle < 0) {
            backPageDepth = -2 - 6 * (90 + backPageAngle) / -90f;
        }
    }

    /**
     * Both bounds are exclusive, so an angle of exactly 90 or 180 gives no back page.
     */
    private boolean isAngleInBackRange(float f) {
        return f > 90 && f < 180;
    }

    private boolean isAngleInFrontRange(float f) {
        return f > 0 && f < 90;
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawPages(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always requests the bitmap-based size.
        setMeasuredDimension(bitmapWidth, getContentHeight());
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimationState(visibility);

    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimationState(visibility);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updateAnimationState(visibility);
    }

    /**
     * Any value other than VISIBLE, including INVISIBLE, stops the animator.
     */
    private void updateAnimationState(int visibility) {
        if (visibility == View.VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    private void initView() {
        verticalPadding = dpToPx(8);
        // Read once here; switching night mode later does not swap the already decoded bitmaps.
        if (ConfigMgr.getInstance().getGeneralConfig().mReadNightMode) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_bg_small_night);
            pageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_page_small_night);
        } else {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_bg_small);
            pageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_page_small);
        }
        bitmapWidth = backgroundBitmap.getWidth();
        bitmapHeight = pageBitmap.getHeight();

        animDuration = 500;
        angleStep = 135;
        initAnimator();
        matrix = new Matrix();
        camera = new Camera();
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    private void initAnimator() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0, 1).setDuration(animDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float f = valueAnimator.getAnimatedFraction();
                updateAngles(f);
                postInvalidate();
            }

        });
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Seeds the next sweep from the angles left by the last update: shiftedAngle if it
                // lies in (0,180), else doubleShiftedAngle, else 0. From startAngle 0, an update
                // at f = 1 leaves shiftedAngle 45, so the next sweep runs from 45 to 225.
                if (getShiftedAngle() > 0 && getShiftedAngle() < 180) {
                    setStartAngle(getShiftedAngle());
                } else if (getDoubleShiftedAngle() > 0 && getDoubleShiftedAngle() < 180) {
                    setStartAngle(getDoubleShiftedAngle());
                } else {
                    setStartAngle(0);
                }
            }
        });
        // RESTART with INFINITE repeats keeps the fraction sweeping from 0 to 1 until cancel,
        // firing onAnimationRepeat between sweeps.
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    private void startAnimation() {
        // Checks the view's own visibility, so a window becoming visible does not start the
        // animator for a view that is GONE or INVISIBLE.
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        initAnimator();
        // Keeps repeated visibility callbacks from restarting a sweep already in progress.
        if (animator.isRunning()) {
            return;
        }
        animator.start();
        postInvalidate();
    }

    private void stopAnimation() {
        if (animator != null) {
            // cancel leaves startAngle as it was, so a later start resumes from the last seeded
            // angle rather than 0.
            animator.cancel();
        }
    }

    public int getContentHeight() {
        // Example: a 40px page with 17px padding gives 40 + 34 = 74.
        return bitmapHeight + verticalPadding * 2;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    private float getShiftedAngle() {
        return shiftedAngle;
    }

    private float getDoubleShiftedAngle() {
        return doubleShiftedAngle;
    }

    private float setStartAngle(float f) {
        return this.startAngle = f;
    }
}
