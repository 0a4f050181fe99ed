/*
 * Refresh header built as a ViewGroup: a CircleImageView holding a MaterialProgressDrawable, with
 * a TextView label below it. init scales the dp sizes and creates and adds both children, so
 * onMeasure and onLayout can use the two fields directly. Drag and refresh callbacks go straight
 * to the drawable. View animation start and end events are relayed to the listener given to
 * setAnimationListener.
 */
package android.support.extend.swipeRefreshLayout.view;

import android.content.Context;
import android.support.extend.swipeRefreshLayout.callback.IRefreshProgress;
import android.support.extend.swipeRefreshLayout.callback.IRefreshProgressView;
import android.support.extend.swipeRefreshLayout.drawable.MaterialProgressDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.VisibleForTesting;

/**
 * 彩色的加载控件
 */
public class RefreshMaterialLayout extends ViewGroup implements IRefreshProgressView{

    public static final int CIRCLE_BG_LIGHT = 0xFFFAFAFA;
    @VisibleForTesting
    public static final int CIRCLE_DIAMETER = 40;//圆的直径

    public ImageView mCircleView;
    public int mCircleDiameter;
    public IRefreshProgress mProgress;
    /**
     * These sizes start in dp and init converts them to pixels once. mRefreshOffsetEnd copies the
     * unscaled 80 and is scaled separately, so the two end up equal.
     */
    public int mLableWidth = 100;
    public int mLableHeight = 40;
    public int mContainerHeight = 80;
    public int mRefreshOffsetEnd = mContainerHeight;
    public TextView mLableView;
    /**
     * Set to true in init and returned by isContentCanMove.
     */
    public boolean mIsContentCanMove;
    /**
     * Receives the start and end of view animations on this layout; it stays null until
     * setAnimationListener is called.
     */
    public Animation.AnimationListener mListener;


    public RefreshMaterialLayout(Context context) {
        this(context, null);
    }


    public RefreshMaterialLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        mCircleDiameter = (int) (CIRCLE_DIAMETER * metrics.density);

        // Truncating conversion, e.g. at density 2.75 the 100 x 40 dp label becomes 275 x 110 px.
        mLableWidth = (int)(mLableWidth * metrics.density);
        mLableHeight = (int)(mLableHeight * metrics.density);

        mContainerHeight = (int)(mContainerHeight * metrics.density);
        mRefreshOffsetEnd = (int)(mRefreshOffsetEnd * metrics.density);
        mIsContentCanMove = true;

        // The circle is added first and the label second; both must exist before the first measure
        // pass.
        createProgressView();//创建上部分

        createLableView();//创建文字view
    }


    /**
     * create progress view
     */
    private void createProgressView() {
        mCircleView = new CircleImageView(getContext(), CIRCLE_BG_LIGHT);//圆形图片
        // The drawable is hosted by the circle child rather than by this layout, and is sized to
        // the pixel diameter.
        mProgress = new MaterialProgressDrawable(getContext(), mCircleView, mCircleDiameter);
        mCircleView.setImageDrawable((MaterialProgressDrawable) mProgress);
        addView(mCircleView);
    }

    private void createLableView() {
        mLableView = new TextView(getContext());
        // Fixed text set here; this class never changes it afterwards.
        mLableView.setText("上次更新时间是19:30");
        addView(mLableView);
    }


    @Override
    public int getRefreshContainerHeight() {
        return mContainerHeight;
    }

    @Override
    public int getRefreshContainerWidth() {
        // Returns -1, the value of ViewGroup.LayoutParams.MATCH_PARENT, instead of a pixel width,
        // unlike the circle-only view, which reports its diameter.
        return -1;
    }

    @Override
    public void onAutoPreRefreshing() {

    }

    @Override
    public void onDragStart() {
        mProgress.onDragStart();
    }

    @Override
    public void onDragDown(float rate, float rawRate) {
        mProgress.onDragDown(rate, rawRate);
    }

    @Override
    public void onAnimateToCorrectPostion(float rate) {
        mProgress.onAnimateToCorrectPostion(rate);
    }

    @Override
    public void reset() {
        mProgress.reset();
    }

    @Override
    public void onRefreshing() {
        mProgress.onRefreshing();
    }

    @Override
    public int getTotalDragDistance() {
        // Drag distance and end offset are both the 80dp value scaled in init.
        return mRefreshOffsetEnd;
    }

    @Override
    public int getNotifyRefreshDelayMillis() {
        return 0;
    }

    @Override
    public int getRefreshOffsetEnd() {
        return mRefreshOffsetEnd;
    }

    /**
     * Set the colors used in the progress animation.
     */
    public void setColorSchemeColors(@ColorInt int... colors) {
        if (mProgress instanceof MaterialProgressDrawable)
            ((MaterialProgressDrawable) mProgress).setColorSchemeColors(colors);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The circle is centred in this view, and the label is centred horizontally starting at
        // the circle's bottom edge. E.g. width 1080, height 240 and a 120 px circle place the
        // circle at left 480 and top 60, and a 300 px label at left 390 and top 180.
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        if (getChildCount() == 0) {
            return;
        }
        final int childWidth = mCircleView.getMeasuredWidth();
        final int childHeight = mCircleView.getMeasuredHeight();
        final int childLeft = (width / 2) - (childWidth / 2);
        final int childTop = (height / 2) - (childHeight / 2);
        mCircleView.layout(childLeft,
                childTop,
                childLeft + childWidth,
                childTop + childHeight);


        final int lableWidth = mLableView.getMeasuredWidth();
        final int lableHeight = mLableView.getMeasuredHeight();
        final int lableLeft = (width / 2) - (lableWidth / 2);
        mLableView.layout(lableLeft,
                childTop + childHeight,
                lableLeft + lableWidth,
                childTop + childHeight + lableHeight);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // super.onMeasure sets this view's own size from the parent's specs; the children are then
        // measured at their fixed pixel sizes, which onLayout reads.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mCircleView.measure(MeasureSpec.makeMeasureSpec(mCircleDiameter, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mCircleDiameter, MeasureSpec.EXACTLY));

        mLableView.measure(MeasureSpec.makeMeasureSpec(mLableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mLableHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Stored for onAnimationStart and onAnimationEnd; a later call replaces the earlier listener.
     */
    @Override
    public void setAnimationListener(Animation.AnimationListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isContentCanMove() {
        return mIsContentCanMove;
    }


    @Override
    public void onAnimationEnd() {
        // Calls super first, then forwards the view's current Animation; nothing is sent when no
        // listener is set.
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
}
