/*
 * Shows a pull-to-refresh indicator made of a spinning ProgressBar and a text label, and animates
 * the spinner from the centre to a spot where spinner, margin and label together sit centred. The
 * drag callbacks scale and fade the spinner. onAnimateToCorrectPostion then slides it left and
 * fades the label in, reading mTargetRefreshingLeft, which onLayout computes.
 * mNeedProgressInRefreshingPosition tells onLayout whether to place the spinner centred or at that
 * spot, and reset clears it. Sizes in dp are turned into pixels once in init, and both children
 * are measured at fixed sizes.
 */
package android.support.extend.swipeRefreshLayout.view;

import android.content.Context;
import android.graphics.Paint;
import android.support.extend.swipeRefreshLayout.callback.IRefreshProgressView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.VisibleForTesting;
import androidx.core.view.ViewCompat;

import com.vellelor.iReaderFree.R;

public class RefreshProgressLabelLayout extends ViewGroup implements IRefreshProgressView {

    // /////////////////////////////////////////////////////
    // 布局元素相关
    // /////////////////////////////////////////////////////
    public ProgressBar mCircleView;
    public TextView mLableView;
    /**
     * 文字标签宽度，设置文字时按文字实际宽度更新
     */
    public int mLableWidth = 100;
    /**
     * 文字标签高度
     */
    public int mLableHeight = 40;
    /**
     * 文字标签与进度动画的间距 dp
     */
    public int mLableMargin = 8;

    // /////////////////////////////////////////////////////
    // 动画状态相关
    // /////////////////////////////////////////////////////

    // 回弹动画的起始位置
    public int mFrom;
    /**
     * 到达刷新点时候的View布局左边距
     */
    public int mTargetRefreshingLeft;


    // /////////////////////////////////////////////////////
    // 进度条相关
    // /////////////////////////////////////////////////////

    /**
     * 进度条直径 px
     */
    public int mCircleDiameter;
    /**
     * Upper bound for the spinner scale while dragging, so a drag past the end never enlarges it
     * beyond its measured size.
     */
    public static final float IMAGE_MAX_SCALE_PERCENT = 1f;

    /**
     * Last scale set by onDragDown; onAnimateToCorrectPostion shrinks from this value down to
     * 0.75.
     */
    public float mDragUpScalePercent;

    // /////////////////////////////////////////////////////
    // 大小相关
    // /////////////////////////////////////////////////////

    public int mContainerHeight = 40;
    /**
     * Holds dp until init multiplies it by density, for example 40 at density 2 gives 80 px; it
     * also serves as the total drag distance.
     */
    public int mRefreshOffsetEnd = 40;


    // /////////////////////////////////////////////////////
    // 监听器相关
    // /////////////////////////////////////////////////////
    public Animation.AnimationListener mListener;

    /**
     * 内容是否可以滑动偏移
     */
    public boolean mIsContentCanMove = false;

    /**
     * 进度是否需要出现在刷新位置
     */
    public boolean mNeedProgressInRefreshingPosition = false;

    public RefreshProgressLabelLayout(Context context) {
        this(context, null);
    }

    public RefreshProgressLabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    /**
     * Spinner diameter in dp; at density 3 it becomes 96 px in mCircleDiameter.
     */
    @VisibleForTesting
    public static final int CIRCLE_DIAMETER = 32;

    /**
     * setLable runs after mLableView is assigned, so the label's real text width and height
     * replace the defaults before the first measure.
     */
    private void createLableView() {
        String lableStr = getResources().getString(R.string.refreshing);
        mLableView = new TextView(getContext());
        mLableView.setIncludeFontPadding(false);
        mLableView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mLableView.setTextColor(getResources().getColor(R.color.colorTextLight));
        mLableView.setVisibility(INVISIBLE);
        setLable(lableStr);
        addView(mLableView);
    }

    private void createProgressView() {
        mCircleView = new ProgressBar(getContext());
        addView(mCircleView);
    }

    /**
     * Each conversion must run only once, since it multiplies the field in place; mLableWidth and
     * mLableHeight are skipped because setLable already gives them in pixels.
     */
    private void init(Context context) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        mCircleDiameter = (int) (CIRCLE_DIAMETER * metrics.density);
        mLableMargin = (int) (mLableMargin * metrics.density);
        mContainerHeight = (int) (mContainerHeight * metrics.density);
        mRefreshOffsetEnd = (int) (mRefreshOffsetEnd * metrics.density);
        mIsContentCanMove = true;
        createProgressView();
        createLableView();

    }

    @Override
    public int getRefreshContainerWidth() {
        return -1;
    }

    @Override
    public int getRefreshContainerHeight() {
        return mContainerHeight;
    }

    @Override
    public int getRefreshOffsetEnd() {
        return mRefreshOffsetEnd;
    }

    @Override
    public int getNotifyRefreshDelayMillis() {
        return 0;
    }

    @Override
    public int getTotalDragDistance() {
        return mRefreshOffsetEnd;
    }

    @Override
    public boolean isContentCanMove() {
        return mIsContentCanMove;
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        if (mListener != null) {
            mListener.onAnimationEnd(getAnimation());
        }
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (mListener != null) {
            mListener.onAnimationStart(getAnimation());
        }
    }

    @Override
    public void onDragStart() {
        // Starts at half size; onDragDown changes the scale only above 0.5, so the spinner does
        // not jump when the drag passes that point.
        ViewCompat.setScaleX(mCircleView, 0.5f);
        ViewCompat.setScaleY(mCircleView, 0.5f);
    }

    @Override
    public void onAnimateToCorrectPostion(float percent) {
        // Percent 0 marks the start, so the label is shown here and the spinner's current left is
        // recorded as mFrom for later frames.
        if (percent == 0) {
            mLableView.setVisibility(VISIBLE);
            mFrom = mCircleView.getLeft();
        }
        mLableView.setAlpha(percent);
        // With mDragUpScalePercent 1 and percent 0.5 the scale is 1 - 0.25 * 0.5 = 0.875, and it
        // reaches 0.75 at percent 1.
        float scale = mDragUpScalePercent - (mDragUpScalePercent - 0.75f) * percent;
        ViewCompat.setScaleX(mCircleView, scale);
        ViewCompat.setScaleY(mCircleView, scale);

        // offsetLeftAndRight moves by a delta, so the offset is taken from the current left; for
        // mFrom 300, target 200 and percent 0.5, targetLeft is 250.
        int targetLeft = (int) (mFrom + (mTargetRefreshingLeft - mFrom) * percent);
        int offset = targetLeft - mCircleView.getLeft();
        ViewCompat.offsetLeftAndRight(mCircleView, offset);
        // Only an exact 1 sets the flag, so any later layout keeps the spinner at the target
        // instead of recentring it.
        mNeedProgressInRefreshingPosition = percent == 1;
    }

    @Override
    public void onDragDown(float dragPercent, float realOffset) {
        // A drag percent of 0.8 sets scale and alpha to 0.8; values above 1 are capped at
        // IMAGE_MAX_SCALE_PERCENT.
        if (dragPercent > 0.5) {
            mDragUpScalePercent = Math.min(IMAGE_MAX_SCALE_PERCENT, dragPercent);
            ViewCompat.setScaleX(mCircleView, mDragUpScalePercent);
            ViewCompat.setScaleY(mCircleView, mDragUpScalePercent);
            ViewCompat.setAlpha(mCircleView, Math.min(1, mDragUpScalePercent));
        }
    }

    @Override
    public void onAutoPreRefreshing() {
        //自动刷新，进度条放在最终位置
        mNeedProgressInRefreshingPosition = true;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        // Nothing to place when the children have not been added.
        if (getChildCount() == 0) {
            return;
        }

        final int cLeft, cTop;
        final View cView = mCircleView;
        int circleWidth = cView.getMeasuredWidth();
        int circleHeight = cView.getMeasuredHeight();
        cLeft = width / 2 - circleWidth / 2;
        cTop = height / 2 - circleHeight / 2;

        // Centres spinner, margin and label as one block; for width 1080, diameter 96, label 100
        // and margin 24 this gives (1080 - 220) / 2 = 430.
        mTargetRefreshingLeft = (width - (mCircleDiameter + mLableWidth + mLableMargin)) / 2;

        int left = mNeedProgressInRefreshingPosition ? mTargetRefreshingLeft : cLeft;

        cView.layout(left, cTop, left + circleWidth, cTop + circleHeight);

        final int mLeft, mTop;
        final TextView mView = mLableView;
        int mWidth = mView.getMeasuredWidth();
        int mHeight = mView.getMeasuredHeight();

        // The label is tied to the target spot, not to the spinner's current left, so it stays in
        // place while the spinner slides toward it.
        mLeft = mTargetRefreshingLeft + circleWidth + mLableMargin;
        mTop = height / 2 - mHeight / 2;
        mView.layout(mLeft, mTop, mLeft + mWidth, mTop + mHeight);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with EXACTLY specs, so the spinner is always mCircleDiameter
        // square and the label takes the size last computed by setLable.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mCircleView.measure(MeasureSpec.makeMeasureSpec(mCircleDiameter, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mCircleDiameter, MeasureSpec.EXACTLY));
        mLableView.measure(MeasureSpec.makeMeasureSpec(mLableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mLableHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public void onRefreshing() {
        mLableView.setVisibility(VISIBLE);
    }

    @Override
    public void reset() {
        // Clearing the flag makes the next layout put the spinner back in the centre.
        mNeedProgressInRefreshingPosition = false;
        mLableView.setVisibility(INVISIBLE);
    }

    @Override
    public void setAnimationListener(Animation.AnimationListener listener) {
        mListener = listener;
    }


    /**
     * Does nothing if there is no label view. The width is the truncated measured text width and
     * the height runs from ascent to descent; requestLayout is needed so that onMeasure applies
     * the new size.
     */
    public void setLable(String lable) {
        if (mLableView != null) {
            mLableView.setText(lable);
            TextPaint paint = mLableView.getPaint();
            mLableWidth = (int) paint.measureText(lable);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            mLableHeight = (int) (fontMetrics.descent - fontMetrics.ascent);
            requestLayout();
        }
    }
}
