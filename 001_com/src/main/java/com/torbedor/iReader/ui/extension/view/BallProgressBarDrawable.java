/*
 * Draws two coloured balls on one horizontal line as an endlessly repeating loading indicator, in
 * which the balls swap sides while growing and shrinking. onBoundsChange fixes the shared centre.
 * BallAnimator's applyTransformation writes each Ball's x position and radius from the animation
 * fraction and invalidates the drawable, and draw paints the balls with the smaller one first. The
 * geometry and colour setters only take effect while an animator exists and is not running, so
 * they belong before startBallAnimation.
 */
package com.torbedor.iReader.ui.extension.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import anim.PageAnimator;

/**
 * 类似于半闭合Y轴，两球交互运动的进度条效果
 */
public class BallProgressBarDrawable extends Drawable {

    /**
     * 球最大半径
     */
    public static final int DEFAULT_MAX_RADIUS = Util.dipToPixel(APP.getAppContext(), 10);
    /**
     * 球最小半径
     */
    public static final int DEFAULT_MIN_RADIUS = Util.dipToPixel(APP.getAppContext(), 3);
    /**
     * 球中心的距离
     */
    public static final int DEFAULT_DISTANCE = Util.dipToPixel(APP.getAppContext(), 15);
    /**
     * 球1默认颜色
     */
    public static final int DEFAULT_COLOR_ONE = Color.parseColor("#F4C13A");
    /**
     * 球2默认颜色
     */
    public static final int DEFAULT_COLOR_TWO = Color.parseColor("#E1716A");

    /**
     * 默认动画时长
     */
    public final static int DEFAULT_DURATION = 1000;

    /**
     * Radii and distance are in pixels. mAverageRadius is derived from these two only in
     * initialize, so a later setMaxRadius or setMinRadius leaves the average unchanged.
     */
    public float mMaxRadius = DEFAULT_MAX_RADIUS;
    public float mMinRadius = DEFAULT_MIN_RADIUS;

    public Ball mBall1;
    public Ball mBall2;

    /**
     * Set by onBoundsChange. mCenterY is the y of both balls, and mCenterX is the point they move
     * around.
     */
    public float mCenterX;
    public float mCenterY;
    public float mAverageRadius;

    /**
     * 两球中心的距离
     */
    public int mDistance = DEFAULT_DISTANCE;

    /**
     * 画笔
     */
    public Paint mPaint;

    /**
     * Alpha set through setAlpha, applied on top of each ball's color alpha
     */
    private int mAlpha = 255;

    /**
     * 动画驱动
     */
    public BallAnimator mAnimator;

    /**
     * 动画时长
     */
    public long mDuration = DEFAULT_DURATION;

    /**
     * Linear interpolation from start to end; for example fraction 0.25 between 10 and 2 gives 10
     * + 0.25 * (2 - 10) = 8.
     */
    public float evaluate(float fraction, float start, float end) {
        return start + fraction * (end - start);
    }

    public BallProgressBarDrawable() {
        // 初始化数据
        initialize();
    }

    private void initialize() {
        mBall1 = new Ball();
        mBall2 = new Ball();
        mBall1.setColor(DEFAULT_COLOR_ONE);
        mBall2.setColor(DEFAULT_COLOR_TWO);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAnimator = new BallAnimator();
        // With the defaults of 10 dp and 3 dp this is 6.5 dp, the radius both balls have at the
        // start and the middle of every cycle.
        mAverageRadius = (mMaxRadius + mMinRadius) * 0.5f;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mAnimator != null) {
            mAnimator.updateFrame(this);
        }
        // The larger ball is drawn second, so it lies on top where the balls overlap; when the
        // radii are equal, ball 2 is on top.
        if (mBall1.getRadius() > mBall2.getRadius()) {
            applyColor(mBall2.getColor());
            canvas.drawCircle(mBall2.getCenterX(), mCenterY, mBall2.getRadius(), mPaint);
            applyColor(mBall1.getColor());
            canvas.drawCircle(mBall1.getCenterX(), mCenterY, mBall1.getRadius(), mPaint);
        } else {
            applyColor(mBall1.getColor());
            canvas.drawCircle(mBall1.getCenterX(), mCenterY, mBall1.getRadius(), mPaint);
            applyColor(mBall2.getColor());
            canvas.drawCircle(mBall2.getCenterX(), mCenterY, mBall2.getRadius(), mPaint);
        }
    }

    /**
     * Scales the colour's own alpha by the drawable alpha: colour alpha 255 with setAlpha(128)
     * gives 128. Because this runs before every circle, it replaces the alpha that setAlpha writes
     * into mPaint.
     */
    private void applyColor(int color) {
        mPaint.setColor(color);
        mPaint.setAlpha(Color.alpha(color) * mAlpha / 255);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The bounds offset is added to half the width and height, and integer division truncates,
        // e.g. width 101 gives 50.
        mCenterX = bounds.left + bounds.width() / 2;
        mCenterY = bounds.top + bounds.height() / 2;
        // Both balls start at the centre with the default radius 0, so nothing visible is drawn
        // until the animator sets them.
        mBall1.setCenterX(mCenterX);
        mBall2.setCenterX(mCenterX);
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Ignored while the animator runs, and also after stopBallAnimation has cleared it.
     */
    public void setMaxRadius(float mMaxRadius) {
        if (mAnimator != null && !mAnimator.isRunning()) {
            this.mMaxRadius = mMaxRadius;
        }
    }

    public void setMinRadius(float mMinRadius) {
        if (mAnimator != null && !mAnimator.isRunning()) {
            this.mMinRadius = mMinRadius;
        }
    }

    public static float getAverageRadius(BallProgressBarDrawable ball) {
        return ball.mAverageRadius;
    }

    public static float getMaxRadius(BallProgressBarDrawable ball) {
        return ball.mMaxRadius;
    }

    public static float getMinRadius(BallProgressBarDrawable ball) {
        return ball.mMinRadius;
    }

    public static float getCenterX2(BallProgressBarDrawable ball) {
        return ball.mCenterX;
    }

    public static int getDistance(BallProgressBarDrawable ball) {
        return ball.mDistance;
    }

    public static Ball getBall1(BallProgressBarDrawable ball) {
        return ball.mBall1;
    }

    public static Ball getBall2(BallProgressBarDrawable ball) {
        return ball.mBall2;
    }

    /**
     * Only the x coordinate is stored per ball; the y is always the drawable's mCenterY.
     */
    public class Ball {
        /**
         * 小球半径
         */
        public float radius;

        /**
         * 小球圆心绘制中点X方向坐标
         */
        public float centerX;

        /**
         * 小球颜色
         */
        public int color;

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public float getCenterX() {
            return centerX;
        }

        public void setCenterX(float centerX) {
            this.centerX = centerX;
        }

        public float getRadius() {
            return radius;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }
    }

    public class BallAnimator extends PageAnimator {

        @Override
        public void onStart() {
            setRepeatCount(-1);
            setRepeatMode(-1);
            setInterpolator(new DecelerateInterpolator());
            super.onStart();
        }

        @Override
        public void applyTransformation(float fraction) {

            // Positions are offsets from mCenterX in units of mDistance, where -1 is one distance
            // left and 1 is one distance right. If the fraction lies outside 0..1, no quarter
            // below matches, so both radii stay 0 and the balls sit at -1 and 1.
            float ball1X = -1;
            float ball2X = 1;

            float ball1Radius = 0;
            float ball2Radius = 0;
            double axis = fraction;

            // The cycle is split into four quarters, each rescaled to a local 0..1. In this first
            // quarter ball 1 grows from average to maximum and ball 2 shrinks to minimum, while
            // both move from the sides to the centre.
            if(axis < 0.25){

                fraction = 4 * fraction;

                ball1Radius = evaluate(fraction, getAverageRadius(BallProgressBarDrawable.this), getMaxRadius(BallProgressBarDrawable.this));
                ball2Radius = evaluate(fraction, getAverageRadius(BallProgressBarDrawable.this), getMinRadius(BallProgressBarDrawable.this));

                ball1X = evaluate(fraction, -1, 0);
                ball2X = evaluate(fraction, 1, 0);
            }

            if(axis >= 0.25 && axis < 0.5){

                // Example: fraction 0.375 gives local 0.5. Ball 1 then has the radius halfway
                // between maximum and average and sits half a distance right of centre, and ball 2
                // mirrors it at -0.5, as the balls cross to opposite sides.
                fraction = 4 * (fraction - 0.25f);

                ball1Radius = evaluate(fraction, getMaxRadius(BallProgressBarDrawable.this), getAverageRadius(BallProgressBarDrawable.this));
                ball2Radius = evaluate(fraction, getMinRadius(BallProgressBarDrawable.this), getAverageRadius(BallProgressBarDrawable.this));

                ball1X = evaluate(fraction, 0, 1);
                ball2X = evaluate(fraction, 0, -1);
            }

            if(axis >= 0.5 && axis < 0.75){

                // This quarter mirrors the first with the sizes swapped: both balls return to the
                // centre, ball 1 shrinking to minimum and ball 2 growing to maximum.
                fraction = 4 * (fraction - 0.5f);

                ball1Radius = evaluate(fraction, getAverageRadius(BallProgressBarDrawable.this), getMinRadius(BallProgressBarDrawable.this));
                ball2Radius = evaluate(fraction, getAverageRadius(BallProgressBarDrawable.this), getMaxRadius(BallProgressBarDrawable.this));

                ball1X = evaluate(fraction, 1, 0);
                ball2X = evaluate(fraction, -1, 0);
            }

            if(axis >= 0.75 && axis <= 1){

                // Both balls end at average radius on their starting sides, so fraction 1 matches
                // fraction 0 and the repeat has no jump.
                fraction = 4 * (fraction - 0.75f);

                ball1Radius = evaluate(fraction, getMinRadius(BallProgressBarDrawable.this), getAverageRadius(BallProgressBarDrawable.this));
                ball2Radius = evaluate(fraction, getMaxRadius(BallProgressBarDrawable.this), getAverageRadius(BallProgressBarDrawable.this));

                ball1X = evaluate(fraction, 0, -1);
                ball2X = evaluate(fraction, 0, 1);
            }


            // For example, with centre 100 px, distance 45 px and ball1X -1, ball 1 is drawn at 55
            // px.
            float centerX1 = getCenterX2(BallProgressBarDrawable.this) + getDistance(BallProgressBarDrawable.this) * ball1X;
            float centerX2 = getCenterX2(BallProgressBarDrawable.this) + getDistance(BallProgressBarDrawable.this) * ball2X;

            getBall1(BallProgressBarDrawable.this).setCenterX(centerX1);
            getBall1(BallProgressBarDrawable.this).setRadius(ball1Radius);

            getBall2(BallProgressBarDrawable.this).setCenterX(centerX2);
            getBall2(BallProgressBarDrawable.this).setRadius(ball2Radius);

            invalidateSelf();
        }
    }

    public void setmDistance(int mDistance) {
        if (mAnimator != null && !mAnimator.isRunning()) {
            this.mDistance = mDistance;
        }
    }

    /**
     * 创建小球动画
     */
    public void startBallAnimation() {
        // The animator discarded by stopBallAnimation is recreated here, so the drawable can be
        // restarted. A call made while it runs changes nothing.
        if (mAnimator == null) {
            mAnimator = new BallAnimator();
        }
        if (mAnimator.isRunning()) {
            return;
        }
        // The duration is pushed on every start, so a value given to setmDuration while the
        // animator was null still applies.
        mAnimator.setDuration(mDuration);
        mAnimator.start();
        invalidateSelf();

    }

    /**
     * 停止小球动画
     */
    public void stopBallAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }


    public void setOneBallColor(int mColor) {
        if (mAnimator != null && !mAnimator.isRunning()) {
            mBall1.setColor(mColor);
        }
    }

    public void setmTwoBallColor(int mColor) {
        if (mAnimator != null && !mAnimator.isRunning()) {
            mBall2.setColor(mColor);
        }
    }

    /**
     * Unlike the other setters this one has no guard, and it also forwards the value to any
     * current animator.
     */
    public void setmDuration(long mDuration) {
        this.mDuration = mDuration;
        if (mAnimator != null) {
            mAnimator.setDuration(mDuration);
        }
    }
}
