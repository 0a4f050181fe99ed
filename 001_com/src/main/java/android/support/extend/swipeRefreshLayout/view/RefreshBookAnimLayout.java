/*
 * Pull-to-refresh indicator that hosts a single loading view, centered in its own bounds, and
 * drives it through the refresh callbacks. onDragStart shows the view without animation,
 * onDragDown sets its frame from the drag percent and raises it toward place, onRefreshing and
 * onAutoPreRefreshing start its animation, and reset stops and hides it. All sizes are fixed once
 * in init from the loading view's fixed height. View animation start and end events are forwarded
 * to a registered listener.
 */
package android.support.extend.swipeRefreshLayout.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.extend.swipeRefreshLayout.callback.IRefreshProgressView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.annotation.Nullable;

public class RefreshBookAnimLayout extends ViewGroup implements IRefreshProgressView
{

	public RefreshLoadingView mLoadingView;
	public int mContainerHeight;
	public int mRefreshOffsetEnd;
	public int mOffsetDistance;
	public int mTotalDragDistance;
	public Animation.AnimationListener mListener;
	public RefreshBookAnimLayout(Context context)
	{
		super(context);
		init();
	}

	public RefreshBookAnimLayout(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public RefreshBookAnimLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RefreshBookAnimLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init()
	{
		mLoadingView = new RefreshLoadingView(getContext());
		mLoadingView.setPlayAnim(false);
		addView(mLoadingView);

		// Container height is the loading view's fixed height plus 8 dp above and below. The
		// refresh end offset equals that height, and the total drag distance adds 5 dp to it.
		mContainerHeight = mLoadingView.getFixHeight() + dipToPixel(8) * 2;
		mRefreshOffsetEnd = mContainerHeight;
		mTotalDragDistance = mContainerHeight + dipToPixel(5);
		mOffsetDistance = dipToPixel(18);
	}

	/**
	 * Converts dp to pixels, adding 1 before truncating: at density 2.0, 8 dp gives 16 + 1 = 17
	 * px.
	 */
	private int dipToPixel(int dip) {
		return (int) (TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, dip, getResources()
								.getDisplayMetrics()) + 1);
	}


	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int parentWidth = getMeasuredWidth();
		int parentHeight = getMeasuredHeight();


		// Skips layout when no child is attached, for example if the loading view was removed.
		if (getChildCount() == 0)
		{
			return;
		}

		int loadingViewWidth = mLoadingView.getMeasuredWidth();
		int loadingViewHeight = mLoadingView.getMeasuredHeight();
		int loadingViewStartLeft = (parentWidth / 2) - (loadingViewWidth / 2);
		int loadingViewStartTop = (parentHeight / 2) - (loadingViewHeight / 2);
		mLoadingView.layout(loadingViewStartLeft, loadingViewStartTop
				, loadingViewWidth + loadingViewStartLeft,
				loadingViewHeight + loadingViewStartTop);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The child is measured without constraints so it takes its own preferred size, which
		// onLayout then centers.
		mLoadingView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	}

	private void handleLoadingOffset(float ratio) {
		if (ratio > 1.0f)
		{
			ratio = 1.0f;
		}
		// Ratio is clamped only from above, so the view starts mOffsetDistance below its place and
		// rises into it. With a 37 px offset, ratio 0.5 gives 18.5 px and 1.0 or more gives 0.
		float yTranslation = mOffsetDistance * (1 - ratio);
		mLoadingView.setTranslationY(yTranslation);
	}

	/**
	 * 刷新区域的高度
	 */
	@Override
	public int getRefreshContainerHeight()
	{
		return mContainerHeight;
	}

	@Override
	public boolean isContentCanMove()
	{
		return true;
	}

	@Override
	public int getRefreshOffsetEnd()
	{
		return mRefreshOffsetEnd;
	}

	/**
	 * 刷新区域的宽度
	 */
	@Override
	public int getRefreshContainerWidth()
	{
		return -1;
	}

	@Override
	public int getNotifyRefreshDelayMillis()
	{
		return 0;
	}

	@Override
	public void onAutoPreRefreshing()
	{
		mLoadingView.setPlayAnim(true);
		mLoadingView.setVisibility(VISIBLE);
	}

	/**
	 * 下拉时候，需要在这个实现显示内容，比如修改箭头的朝向等。
	 */
	@Override
	public void onDragDown(float percent, float moveDistance)
	{
		mLoadingView.setVisibility(VISIBLE);
		mLoadingView.setFramePercent(percent);
		handleLoadingOffset(percent);
	}

	/**
	 * 松手时，进入了正在刷新状态，需要在这个实现显示内容
	 */
	@Override
	public void onRefreshing()
	{
		 mLoadingView.setPlayAnim(true);
	}

	/**
	 * 恢复完成，这里需要把刚才增加的内容去除，或者恢复状态等。
	 */
	@Override
	public void reset()
	{
		mLoadingView.setPlayAnim(false);
		mLoadingView.setVisibility(GONE);
	}

	@Override
	public void onAnimateToCorrectPostion(float offset)
	{

	}

	@Override
	public void onDragStart() {
		mLoadingView.setPlayAnim(false);
		mLoadingView.setVisibility(VISIBLE);
	}

	@Override
	public void setAnimationListener(Animation.AnimationListener listener) {
		mListener = listener;
	}

	@Override
	public int getTotalDragDistance() {
		return mTotalDragDistance;
	}

	@Override
	public void onAnimationEnd() {
		super.onAnimationEnd();
		if (mListener != null) {
			// Passes the view's current Animation, which may be null, to the listener.
			mListener.onAnimationEnd(super.getAnimation());
		}
	}

	@Override
	public void onAnimationStart() {
		super.onAnimationStart();
		if (mListener != null) {
			mListener.onAnimationStart(super.getAnimation());
		}
	}
}
