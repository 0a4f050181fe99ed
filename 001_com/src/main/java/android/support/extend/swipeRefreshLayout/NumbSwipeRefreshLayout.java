/*
 * Refresh layout that lets the pull-to-refresh gesture take over a drag only when the drag is
 * steep enough. It samples the first two MOVE events of each gesture and stores the slope between
 * them. It intercepts only when the parent would intercept and that slope exceeds tan_threshold.
 * DOWN, UP and CANCEL reset the sampling in onInterceptTouchEvent, and UP and CANCEL also reset it
 * in onTouchEvent.
 */
package android.support.extend.swipeRefreshLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

public class NumbSwipeRefreshLayout extends MultiSwipeRefreshLayout
{
	public static final String TAG           = "NestScrollSwipeRefreshLayout";
	public static final float  tan_default   = -1.0f;
	public static final int    time_default  = 2;
	public static final int    FULL_ANGEL    = 360;
	/**
	 * Compared against |dy|/|dx|, so 1.0 means only drags steeper than 45 degrees are taken.
	 */
	public         float        tan_threshold = 1.0f;
	public         float[][]    hp            = {{-1.0f, -1.0f}, {-1.0f, -1.0f}};// two points
	public int collectTime = 2;
	public float tan_condition = -1.0f;

	public NumbSwipeRefreshLayout(Context context)
	{
		super(context);
	}
	public NumbSwipeRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		final int historySize = ev.getHistorySize();
		final int action = MotionEventCompat.getActionMasked(ev);

		boolean intercept = super.onInterceptTouchEvent(ev);

		if (isRefreshing())
			return true;


		switch (action)
		{
			case MotionEvent.ACTION_MOVE:
				// Once both samples are taken, later moves change nothing until DOWN, UP or
				// CANCEL resets the state.
				if (0 == collectTime)
					break;
				collectTime--;

				// When the event carries batched history, the first sample is its oldest position,
				// so the slope covers the whole first move.
				if (collectTime == time_default - 1)
				{
					if (0 == historySize)
					{
						hp[0][0] = ev.getX();
						hp[0][1] = ev.getY();
					}
					else
					{
						hp[0][0] = ev.getHistoricalX(0, 0);
						hp[0][1] = ev.getHistoricalY(0, 0);
					}
				}
				else if (0 == collectTime)
				{
					hp[1][0] = ev.getX();
					hp[1][1] = ev.getY();
					// slope of the move: vertical distance over horizontal distance
					tan_condition = Math.abs(hp[0][1] - hp[1][1]) / Math.abs(hp[0][0] - hp[1][0]);
				}

				break;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				tan_condition = tan_default;
				collectTime = time_default;
				break;
		}
		// Until the second sample, tan_condition is -1, so nothing is intercepted. Points
		// (100,100) and (110,130) give 30/10 = 3 > 1, so the drag is taken. Equal x gives
		// Infinity, which passes; equal points give NaN, which fails.
		if (intercept)
			return tan_condition > tan_threshold;
		else
			return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		final int action = MotionEventCompat.getActionMasked(ev);

		switch (action)
		{
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				tan_condition = tan_default;
				collectTime = time_default;
			default:
				break;
		}

		return super.onTouchEvent(ev);
	}
}
