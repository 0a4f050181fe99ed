/*
 * Circular progress view for the refresh header: a CircleImageView on a light background whose
 * image is a MaterialProgressDrawable sized to a 40dp diameter. Drag and refresh callbacks are
 * passed straight to that drawable. The size and drag-distance getters report values that init
 * scales from dp.
 */
package android.support.extend.swipeRefreshLayout.view;

import android.content.Context;
import android.support.extend.swipeRefreshLayout.callback.IRefreshProgress;
import android.support.extend.swipeRefreshLayout.callback.IRefreshProgressView;
import android.support.extend.swipeRefreshLayout.drawable.MaterialProgressDrawable;
import android.util.DisplayMetrics;

import androidx.annotation.ColorInt;
import androidx.annotation.VisibleForTesting;

/**
 * 彩色的加载控件
 */
public class RefreshMaterialImageView extends CircleImageView implements IRefreshProgressView {

    public static final int DEFAULT_CIRCLE_TARGET = 64;
    public static final int CIRCLE_BG_LIGHT = 0xFFFAFAFA;
    @VisibleForTesting
    public static final int CIRCLE_DIAMETER = 40;

    public int mCircleDiameter;
    public IRefreshProgress mProgress;
    public int mRefreshOffsetEnd;


    public RefreshMaterialImageView(Context context) {
        super(context, CIRCLE_BG_LIGHT);
        mRefreshOffsetEnd = 0;
        init(context);
    }


    private void init(Context context) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Converts dp to px by density and truncates; at density 3.0 the diameter is 120 px and
        // the drag target is 192 px.
        mCircleDiameter = (int) (CIRCLE_DIAMETER * metrics.density);
        mRefreshOffsetEnd = (int) (DEFAULT_CIRCLE_TARGET * metrics.density);

        createProgressView();
    }

    /**
     * create progress view
     */
    private void createProgressView() {
        // The drawable gets this view as its host and the pixel diameter, then becomes the image
        // this view draws.
        mProgress = new MaterialProgressDrawable(getContext(), this, mCircleDiameter);
        setImageDrawable((MaterialProgressDrawable) mProgress);
    }

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        super.setBackgroundColor(color);
        // Keeps the drawable's circle fill matched to the view background; the instanceof test is
        // false while mProgress is still null.
        if (mProgress instanceof MaterialProgressDrawable)
            ((MaterialProgressDrawable) mProgress).setBackgroundColor(color);
    }

    @Override
    public boolean isContentCanMove() {
        // Returns false, whereas RefreshMaterialLayout returns true.
        return false;
    }

    @Override
    public int getRefreshContainerHeight() {
        // Square container: height and width both equal the circle diameter.
        return mCircleDiameter;
    }

    @Override
    public int getRefreshContainerWidth() {
        return mCircleDiameter;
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

    /**
     * Drag distance and refresh end offset are the same 64dp value.
     */
    @Override
    public int getTotalDragDistance() {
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
}
