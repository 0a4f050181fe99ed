/*
 * Bottom panel for auto-scrolling: a seven-step seek bar mapped to fixed speeds, and a button that
 * toggles the run state. init should be called before build, because build places the slider from
 * mScrollSpeed. Speed changes go to ListenerAutoScroll.changeSpeed, either from the slider with a
 * second argument of 0 or from MSG_CHANGE_SPEED messages that carry arg1.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.view.CustomSeekbar;

import reader.listener.TouchResponseListener;

import app.util.InfoBarMetrics;

public class WindowAutoScroll extends WindowBase {
	public ListenerAutoScroll mListenerAutoScroll;
	public int mScrollOrigin;
	public int mScrollLimit;
	public int mScrollSpeed;

	public CustomSeekbar mSeekBar;

	public View mRunState;

	public View.OnClickListener mOnClickAutoScroll;
	public static final int SCROLL_MAX_SPPEED = 100;
	public static final int SCROLL_MIN_SPPEED = 1;
	public static final int MSG_CHANGE_SPEED = 0x02;

	public WindowAutoScroll(Context context) {
		super(context);
	}

	public WindowAutoScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WindowAutoScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 记录自动滚屏的原始位置、上限、滚动速度
	 * 
	 * @param origin
	 *            原始位置
	 * @param limit
	 *            滚动上限
	 * @param speed
	 *            滚动速度
	 */
	public void init(int origin, int limit, int speed) {
		mScrollOrigin = origin;
		mScrollLimit = limit;
		mScrollSpeed = speed;
	}

	public void setAutoScrollListener(View.OnClickListener listener) {
		mOnClickAutoScroll = listener;
	}

	/**
	 * 根据滑块的值设置滚动速度
	 *
	 * @param speedLevel
	 *            滑块的位置值
	 */
	private void setScrollSpeedLevel(int speedLevel) {
		// Positions 0–6 map to increasing speeds; for example, position 3 gives 79. Any other
		// position keeps the old speed, but the listener is still notified.
		switch (speedLevel) {
			case 0:
				mScrollSpeed = 17;
				break;
			case 1:
				mScrollSpeed = 50;
				break;
			case 2:
				mScrollSpeed = 69;
				break;
			case 3:
				mScrollSpeed = 79;
				break;
			case 4:
				mScrollSpeed = 86;
				break;
			case 5:
				mScrollSpeed = 90;
				break;
			case 6:
				mScrollSpeed = 92;
				break;

			default:
				break;
		}
		if (mListenerAutoScroll != null) {
			mListenerAutoScroll.changeSpeed(mScrollSpeed, 0);
		}
	}

	@Override
	public void build(int style) {
		super.build(style);
		enableAnimation();

		ViewGroup content = (ViewGroup) mInflater.inflate(R.layout.pop_auto_scroll, null);
		content.setPadding(InfoBarMetrics.getPaddings()[0], 0, InfoBarMetrics.getPaddings()[2], 0);
		mSeekBar = content.findViewById(R.id.auto_read_seek_bar);
		// Seven steps match cases 0–6. Only the third step has a label, the default speed, which
		// matches position 2, the fallback used by speedLevelToValue.
		mSeekBar.setStepCount(7)
				.setHeight(PluginRely.getDimen(R.dimen.dp_60))
				.setLabels(new String[]{"", "", APP.getString(R.string.default_speed)}, PluginRely.getDimen(R.dimen.dp_2), PluginRely.getDimen(R.dimen.dp_8));
		// For example, a speed of 79 places the slider at position 3, and any speed not in the
		// table places it at 2.
		mSeekBar.setProgress(speedLevelToValue(mScrollSpeed));
		mSeekBar.setProgressListener(new TouchResponseListener() {

			@Override
			public void onTouchResponse(int progress) {

			}

			@Override
			public void onTouchMoveResponse(int progress) {
				// Only drag updates change the speed; the plain touch callback does nothing.
				setScrollSpeedLevel(progress);
			}
		});
		mRunState = content.findViewById(R.id.run_scroll_state);
		mRunState.setOnClickListener(mOnClickRunState);
		addButtom(content);
	}

	public void setListenerAutoScroll(ListenerAutoScroll l) {
		mListenerAutoScroll = l;
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages with any other what value are ignored. The current speed is sent together
			// with the message's arg1.
			if (msg.what == MSG_CHANGE_SPEED) {
				if (mListenerAutoScroll != null) {
					mListenerAutoScroll.changeSpeed(mScrollSpeed, msg.arg1);
				}
			}
		}
	};

	// 滚动速度换算为滑块位置，未匹配的速度取位置2
	private int speedLevelToValue(int speed)
	{
		int value = 2;
		switch (speed)
		{
			case 17:
				value = 0;
				break;
			case 50:
				value = 1;
				break;
			case 69:
				value = 2;
				break;
			case 79:
				value = 3;
				break;
			case 86:
				value = 4;
				break;
			case 90:
				value = 5;
				break;
			case 92:
				value = 6;
				break;
		}
		return value;
	}

	public View.OnClickListener mOnClickRunState = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Acts only for clicks on mRunState and always passes true to the listener.
			if (v == mRunState) {
				if (mListenerAutoScroll != null)
					mListenerAutoScroll.changeScrollStatus(true);
			}
		}
	};
}
