/*
 * Draws a small book whose pages turn around a central spine, either as a looping animation or as
 * a still frame chosen by a pull percentage. handleDrawParams turns a starting angle plus a 0..1
 * rate into Y-axis angles and camera depths for the right and left halves, and onDraw paints them
 * with Camera and Matrix through drawAnim or drawFrame. In play mode the ValueAnimator supplies
 * that rate, and its repeat listener carries the angle into the next cycle. setFramePercent
 * instead maps one rate onto four stages kept in mAnimRepeatCount. setPlayAnim and the visibility
 * hooks start or cancel the animator.
 */
package android.support.extend.swipeRefreshLayout.view;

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
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;

public class RefreshLoadingView extends View {

    /**
     * Half a turn: the 0..1 rate of one animator cycle, or of one frame stage, spans this many
     * degrees.
     */
    public static final int DEGREE_PER_PAGE = 180;
    /**
     * 书本的宽度
     */
    public int mWidth;
    /**
     * 翻页动画的翻页角度
     */
    public float mDegreeNextPage;
    /**
     * 动画当前帧的角度
     */
    public float mDegreeCurPage;
    /**
     * 动画上一帧的角度
     */
    public float mDegreePreInit;
    /**
     * 翻页和翻页之间相隔的角度
     */
    public int mDiffDegree;
    /**
     * 动画总时长
     */
    public int mAnimDuration;
    /**
     * 最终的幻灯片静止时候的总旋转角度
     */
    public int mFrameTotalDegree;
    /**
     * 第一页
     */
    public Bitmap mBitmapPage;
    /**
     * 书封面
     */
    public Bitmap mBitmapCover;
    /**
     * 底图
     */
    public Bitmap mBitmapBg;
    /**
     * 书边缘
     */
    public Bitmap mBitmapEdge;
    /**
     * 书本的位置
     */
    public int mBitmapTop;
    /**
     * 实际绘制的高度
     */
    public int mBitmapHeight;
    /**
     * 动画
     */
    public ValueAnimator mValueAnimator;
    /**
     * 当前动画的重复次数,0代表是第一页，
     * 1代表第一次翻页时，2代表第二次翻页
     * 3代表恢复的时候
     */
    public int mAnimRepeatCount;
    /**
     * 是否播放动画
     */
    public boolean mIsPlayAnim;
    /**
     * 矩阵
     */
    public Matrix mMatrix;
    /**
     * 相机
     */
    public Camera mCamera;
    /**
     * 左边还是右边翻页
     */
    public float mDegreesLeft;
    /**
     * Y-axis rotation of the right half, set by handleDrawParams to 0 or a value in (-90, 0); the
     * left half's angle above is 0 or in (-180, -90).
     */
    public float mDegreesRight;
    /**
     * Used for every bitmap except the edge, so the edge fade in setFramePercent changes only
     * mPaintEdge's alpha.
     */
    public Paint mPaint;
    public Paint mPaintEdge;
    /**
     * Camera Z locations per half: handleDrawParams moves the right one from -8 at 0 degrees
     * toward -2 at -90, and the left one from -2 at -90 toward -8 at -180.
     */
    public float mLocationZLeft;
    public float mLocationZRight;

    public RefreshLoadingView(Context context) {
        super(context);
        init();
    }

    public RefreshLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RefreshLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public RefreshLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * dp转换成pixel单位
     *
     * @param dp
     * @return
     */
    private int dipToPixel(int dp) {
        // Adds one pixel after conversion and then truncates, e.g. 8dp at density 2.0 gives
        // (int)(16 + 1) = 17.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()) + 1);
    }

    private void init() {
        mBitmapTop = dipToPixel(8);//将书本往上提一下,作为空余的巨型间距

        mBitmapBg = BitmapFactory.decodeResource(getResources(), R.drawable.loading_bg_small);
        mBitmapPage = BitmapFactory.decodeResource(getResources(), R.drawable.loading_page_small);
        mBitmapCover = BitmapFactory.decodeResource(getResources(), R.drawable.loading_cover_small);
        mBitmapEdge = BitmapFactory.decodeResource(getResources(), R.drawable.loading_edge_small);

        // The bitmaps fix the size: the width comes from the background and the drawn height from
        // the page, and onMeasure and getFixHeight read both.
        mWidth = mBitmapBg.getWidth();
        mBitmapHeight = mBitmapPage.getHeight();
        mAnimDuration = 500;
        mDiffDegree = 135;
        // 720 - 135 = 585, the divisor setFramePercent uses to split its rate into three
        // 180-degree stages and a last 45-degree stage.
        mFrameTotalDegree = DEGREE_PER_PAGE * 4 - mDiffDegree;

        // initAnim reads mAnimDuration, so it must run after that field is set.
        initAnim();
        mMatrix = new Matrix();
        mCamera = new Camera();

        mPaint = new Paint();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        mPaintEdge = new Paint();
        mPaintEdge.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    private void initAnim() {
        // Returns early so repeated startAnim calls reuse one animator and its listeners instead
        // of adding new ones.
        if (mValueAnimator != null)
            return;
        //旋转动画
        mValueAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(mAnimDuration);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Linear 0..1 fraction of the current cycle; handleDrawParams turns it into angles
                // and postInvalidate schedules onDraw.
                float value = animation.getAnimatedFraction();
                handleDrawParams(value);
                postInvalidate();
            }
        });
        mValueAnimator.setInterpolator(new LinearInterpolator());
        mValueAnimator.addListener(new Animator.AnimatorListener() {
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
                // Carries the angle of the page still mid-turn into the next cycle. Starting from
                // 0 with a last frame at fraction 1, degree is 180 and current is 45, so the next
                // cycle starts at 45, then 90, then 135; from 135 the current page reaches 180,
                // which is out of range, so the next page's 45 is used.
                if (mDegreeCurPage > 0 && mDegreeCurPage < DEGREE_PER_PAGE) {
                    mDegreePreInit = mDegreeCurPage;
                } else if (mDegreeNextPage > 0 && mDegreeNextPage < DEGREE_PER_PAGE) {
                    mDegreePreInit = mDegreeNextPage;
                } else {
                    mDegreePreInit = 0;
                }
                // Counts cycles; startAnim resets it to 0, and drawFrame reads the same field as
                // its stage index.
                mAnimRepeatCount++;
            }
        });
        // Loops until stopAnim cancels it.
        mValueAnimator.setRepeatMode(ValueAnimator.RESTART);
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    private void handleVisibilityChanged(int visibility) {
        // Every visibility hook ends here: any value other than VISIBLE cancels, and VISIBLE
        // starts the animator only when play mode is on.
        if (visibility == VISIBLE) {
            startAnim();
        } else {
            stopAnim();
        }
    }

    private void startAnim() {
        // Checks the view's own visibility, so a window becoming visible does not start the
        // animator while this view is hidden.
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        // In still-frame mode a running animator is cancelled, so it cannot overwrite the angles
        // set by setFramePercent.
        if(!mIsPlayAnim){
            stopAnim();
            return;
        }
        initAnim();
        // Leaves a running cycle alone, since start would reset the fraction and make the page
        // jump; only a fresh start resets the count to 0.
        if (mValueAnimator.isRunning())
            return;
        mAnimRepeatCount = 0;
        mValueAnimator.start();
        postInvalidate();
    }

    private void stopAnim() {
        // The null check covers calls made before initAnim has run.
        if (mValueAnimator != null)
            mValueAnimator.cancel();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        handleVisibilityChanged(visibility);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        handleVisibilityChanged(visibility);
    }

    /**
     * Also fires when an ancestor's visibility changes; the value passed on is that changed view's
     * visibility.
     */
    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        handleVisibilityChanged(visibility);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the animator so it stops posting redraws to a detached view.
        stopAnim();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mIsPlayAnim)
            drawAnim(canvas);
        else
            drawFrame(canvas);
    }

    /**
     * Paints the still frame chosen by setFramePercent, using mAnimRepeatCount as the stage (0 to
     * 3) to pick between cover, page and background bitmaps.
     */
    private void drawFrame(Canvas canvas) {
        //绘制底图
        if (mAnimRepeatCount == 1 && mDegreeCurPage > 0 || mAnimRepeatCount > 1) {
            // Past the first turn (stage 1 with a positive current-page angle, or any later stage)
            // the full background is drawn; otherwise only the first page, on the right half
            // starting at mWidth/2.
            canvas.drawBitmap(mBitmapBg, 0, mBitmapTop, mPaint);
        } else {
            canvas.drawBitmap(mBitmapPage, mWidth / 2, mBitmapTop, mPaint);
            // At the start of stage 1 the cover is drawn already turned: a -180 degree Y rotation
            // about the spine mirrors it onto the left half.
            if(mAnimRepeatCount == 1) {
                canvas.save();
                canvas.translate(mWidth / 2, mBitmapTop);//中心轴方向向左移动
                //翻转180度绘制新的一页,这里中心轴是按照最左边来动的
                mCamera.save();
                mCamera.rotateY(-180);
                mCamera.getMatrix(mMatrix);
                mCamera.restore();
                // preTranslate and postTranslate move the projection centre to the bitmap's
                // vertical middle, so perspective is even above and below it, while the turn axis
                // stays at x = 0, the spine.
                mMatrix.preTranslate(0, -mBitmapHeight / 2);//中心轴方向移动到中点
                mMatrix.postTranslate(0, mBitmapHeight / 2);//中心轴还原
                canvas.drawBitmap(mBitmapCover, mMatrix, mPaint);
                canvas.restore();//中心轴还原
            }
        }

        //翻转左右两侧帧
        canvas.save();
        canvas.translate(mWidth / 2, mBitmapTop);//中心轴方向向左移动

        //绘制边缘
        if (mAnimRepeatCount == 0 && mDegreesRight <= 0 && mDegreesRight >= -90) {
            canvas.drawBitmap(mBitmapEdge, -mBitmapEdge.getWidth(), 0, mPaintEdge);
        }

        //为了显示地图，隐去了第一页
        if (mAnimRepeatCount != 3 && mDegreesRight < 0 && mDegreesRight >= -90) {
            mCamera.save();//保存Camera的初始状态
            mCamera.rotateY(mDegreesRight);//沿y轴旋转
            mCamera.setLocation(0, 0, mLocationZRight);//为了防止Y轴旋转之后的图片变大，在Z轴的位置向后移动
            mMatrix.reset();
            mCamera.getMatrix(mMatrix);//把旋转的效果应用到matrix矩阵上
            mCamera.restore();//恢复Camera到初始状态
            mMatrix.preTranslate(0, -mBitmapHeight / 2);//中心轴方向移动到中点
            mMatrix.postTranslate(0, mBitmapHeight / 2);//中心轴还原
            if (mAnimRepeatCount == 0 && mDegreesLeft == 0)
                canvas.drawBitmap(mBitmapCover, mMatrix, mPaint);
            else
                canvas.drawBitmap(mBitmapPage, mMatrix, mPaint);
        }

        //这里的翻页是为了减少中间的过度，让原本在下一页的书弹出出来
        if (mAnimRepeatCount != 3 || !(mDegreeNextPage > DEGREE_PER_PAGE - mDiffDegree)) {
            if (mDegreesLeft < -90 && mDegreesLeft > -180) {
                mCamera.save();//保存Camera的初始状态
                mCamera.rotateY(mDegreesLeft);//沿y轴旋转
                mCamera.setLocation(0, 0, mLocationZLeft);//为了防止Y轴旋转之后的图片变大，在Z轴的位置向后移动
                mMatrix.reset();
                mCamera.getMatrix(mMatrix);//把旋转的效果应用到matrix矩阵上
                mCamera.restore();//恢复Camera到初始状态
                mMatrix.preTranslate(0, -mBitmapHeight / 2);//中心轴方向移动到中点
                mMatrix.postTranslate(0, mBitmapHeight / 2);//中心轴还原
                if (mAnimRepeatCount == 0)
                    canvas.drawBitmap(mBitmapCover, mMatrix, mPaint);
                else
                    canvas.drawBitmap(mBitmapPage, mMatrix, mPaint);
            }
        }
        canvas.restore();//中心轴还原
    }

    /**
     * Looping mode: always draws the background, then a page bitmap for each half whose angle is
     * in range. Unlike drawFrame, it never draws the cover or the edge and ignores
     * mAnimRepeatCount.
     */
    private void drawAnim(Canvas canvas) {
        //绘制底图
        canvas.drawBitmap(mBitmapBg, 0, mBitmapTop, mPaint);
        canvas.save();
        canvas.translate(mWidth / 2, mBitmapTop);//中心轴方向向左移动

        if (mDegreesRight < 0 && mDegreesRight >= -90) {
            mCamera.save();//保存Camera的初始状态
            mCamera.rotateY(mDegreesRight);//沿y轴旋转
            mCamera.setLocation(0, 0, mLocationZRight);//为了防止Y轴旋转之后的图片变大，在Z轴的位置向后移动
            mMatrix.reset();
            mCamera.getMatrix(mMatrix);//把旋转的效果应用到matrix矩阵上
            mCamera.restore();//恢复Camera到初始状态
            mMatrix.preTranslate(0, -mBitmapHeight / 2);//中心轴方向移动到中点
            mMatrix.postTranslate(0, mBitmapHeight / 2);//中心轴还原
            canvas.drawBitmap(mBitmapPage, mMatrix, mPaint);
        }

        if (mDegreesLeft < -90 && mDegreesLeft > -180) {
            mCamera.save();//保存Camera的初始状态
            mCamera.rotateY(mDegreesLeft);//沿y轴旋转
            mCamera.setLocation(0, 0, mLocationZLeft);//为了防止Y轴旋转之后的图片变大，在Z轴的位置向后移动
            mMatrix.reset();
            mCamera.getMatrix(mMatrix);//把旋转的效果应用到matrix矩阵上
            mCamera.restore();//恢复Camera到初始状态
            mMatrix.preTranslate(0, -mBitmapHeight / 2);//中心轴方向移动到中点
            mMatrix.postTranslate(0, mBitmapHeight / 2);//中心轴还原
            canvas.drawBitmap(mBitmapPage, mMatrix, mPaint);
        }

        canvas.restore();//中心轴还原
    }

    /**
     * get the fix height
     *
     * @return
     */
    public int getFixHeight() {
        // Counts the top margin twice, above and below the page; e.g. a 100 px page with a 17 px
        // margin measures 134.
        return mBitmapHeight + mBitmapTop * 2;
    }

    /**
     * 处理动画和绘制的参数
     *
     * @param rate
     */
    private void handleDrawParams(float rate) {

        // Three angles 135 degrees apart track up to three pages at once: degree leads, and the
        // current and next angles trail it. E.g. setFramePercent(0.5) gives a start of 45 and rate
        // 0.625, so degree is 157.5, current 22.5 and next -112.5.
        float degree = mDegreePreInit + DEGREE_PER_PAGE * rate;
        mDegreeCurPage = degree - mDiffDegree;
        mDegreeNextPage = mDegreeCurPage - mDiffDegree;

        //左右翻页画面的选取
        if (isDrawLeft(degree)) {
            mDegreesLeft = -degree;
        } else if (isDrawLeft(mDegreeCurPage)) {
            mDegreesLeft = -mDegreeCurPage;
        } else if (isDrawLeft(mDegreeNextPage)) {
            mDegreesLeft = -mDegreeNextPage;
        } else {
            mDegreesLeft = 0;
        }

        // Each half takes the first of degree, current and next that falls in its range, negated
        // for Camera.rotateY, or 0 if none does; with the numbers above the left half gets -157.5
        // and the right half -22.5.
        if (isDrawRight(degree)) {
            mDegreesRight = -degree;
        } else if (isDrawRight(mDegreeCurPage)) {
            mDegreesRight = -mDegreeCurPage;
        } else if (isDrawRight(mDegreeNextPage)) {
            mDegreesRight = -mDegreeNextPage;
        } else {
            mDegreesRight = 0;
        }

        //z轴位移的改变
        if (mDegreesRight <= 0)
            mLocationZRight = -8 + (0 - mDegreesRight) * 6 / 90;//防止旋转之后大小不变(-8到-2)
        // The right Z above is -8 + (-right) * 6 / 90, so -22.5 gives -6.5. The left Z reduces to
        // -2 + (90 + left) / 15, so -157.5 also gives -6.5. When the left angle is 0, the previous
        // left Z is kept.
        if (mDegreesLeft < 0)
            mLocationZLeft = -2 - (90 + mDegreesLeft) * 6 / -90;//防止旋转之后大小不变(-2到-8)
    }

    /**
     * Open interval (90, 180): the page has passed the vertical and lies over the left half.
     */
    private boolean isDrawLeft(float degree) {
        return degree > 90 && degree < DEGREE_PER_PAGE;
    }

    private boolean isDrawRight(float degree) {
        // 180 - 360/4 is the integer 90, so the range is the open interval (0, 90).
        return degree > 0 && degree < 180 - 360 / 4;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always reports the size derived from the bitmaps.
        setMeasuredDimension(mWidth, getFixHeight());
    }

    /**
     * 获取帧页面的触发边界
     *
     * @param frameIndex
     * @return
     */
    private float getPageLimit(int frameIndex) {
        // End of a stage as a fraction of 585: 0.308, 0.615 and 0.923 for stages 0 to 2; stage 3
        // takes the rest up to 1.
        return (0 + (frameIndex + 1) * DEGREE_PER_PAGE / (float) mFrameTotalDegree);
    }

    private float getRateInnerPage(float rate, int frameIndex) {
        // Rescales the rate from its stage start so that 0..1 spans 180 degrees; stage 3 covers
        // only 45 degrees, so rate 1 gives 0.25 there.
        return (rate - frameIndex * DEGREE_PER_PAGE / (0f + mFrameTotalDegree)) * mFrameTotalDegree / DEGREE_PER_PAGE;
    }

    /**
     * 设置帧页面播放
     *
     * @param rate
     */
    public void setFramePercent(float rate) {

        // Switching to still mode first cancels the animator, so it cannot overwrite the frame
        // computed below.
        setPlayAnim(false);

        float rateInnerPage;
        if (rate < getPageLimit(0)) {
            mAnimRepeatCount = 0;
            mDegreePreInit = 0;
            rateInnerPage = getRateInnerPage(rate, 0);
            // Edge alpha fades from 255 at the start of stage 0 to 0 at its midpoint, e.g. an
            // inner rate of 0.25 gives 127; past 0.5 the alpha keeps its last value.
            if (rateInnerPage < .5) {
                mPaintEdge.setAlpha((int) ((1 - rateInnerPage * 2) * 255));
            }
        } else if (rate < getPageLimit(1)) {
            mAnimRepeatCount = 1;
            // Each stage starts 45 degrees (180 - 135) after the previous one: 0, 45, 90, 135.
            mDegreePreInit = DEGREE_PER_PAGE - mDiffDegree;
            rateInnerPage = getRateInnerPage(rate, 1);
        } else if (rate < getPageLimit(2)) {
            mAnimRepeatCount = 2;
            mDegreePreInit = 2 * (DEGREE_PER_PAGE - mDiffDegree);
            rateInnerPage = getRateInnerPage(rate, 2);
        } else {
            // Only this last branch clamps, treating a rate above 1 as 1.
            rate = rate > 1 ? 1 : rate;
            mAnimRepeatCount = 3;
            mDegreePreInit = 3 * (DEGREE_PER_PAGE - mDiffDegree);
            rateInnerPage = getRateInnerPage(rate, 3);
        }
        handleDrawParams(rateInnerPage);
        postInvalidate();
    }

    /**
     * 设置是否播放动画
     * @param animation
     */
    public void setPlayAnim(boolean animation){
        // Stored before startAnim runs, because startAnim cancels instead of starting unless this
        // flag is set.
        mIsPlayAnim = animation;
        if(mIsPlayAnim){
            startAnim();
        }else{
            stopAnim();
        }
    }
}
