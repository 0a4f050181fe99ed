/*
 * Turns the button row into a stepper that keeps currentValue between minValue and maxValue. A
 * click adds the pressed Aliquot's mAliquotValue, clamps the result, shows it and reports it
 * through onAdjustSeek. A long press keeps stepping every 100ms while the button stays pressed and
 * enabled. Afterwards handleClick updates which buttons are enabled and schedules one MSG_UPDATE,
 * which reports through onAliquot_Seek. The build overloads set the range after the parent build
 * so that the first value lands in the new value text.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.View.box.listener.ListenerAliquot;
import com.torbedor.iReader.View.box.listener.ListenerAliquot_Seek;

import java.util.ArrayList;

public class Line_Aliquots_Seek extends Line_Aliquots {
	public Line_Aliquots_Seek(Context context) {
		this(context, null);
	}

	public Line_Aliquots_Seek(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Must follow super so that these listeners replace the parent's before any build attaches
		// mLongClickListener to the buttons.
		initListeners();
	}

	public static final int MSG_UPDATE = 2;

	/**减和加重复点击*/
	public boolean repeat;
	
	/**最大允许值*/
	public int maxValue;

	/**最小允许值*/
	public int minValue;

	/**当前值*/
	public int currentValue;

	public ListenerAliquot_Seek listenerSeek;


	private void initListeners() {
		mLongClickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				handleAliquotTouch(v, (Aliquot) v.getTag());
				// Returning true consumes the long press, so the normal click does not add an
				// extra step.
				return true;
			}
		};
		mListenerAliquot = new ListenerAliquot() {
			@Override
			public void onAliquot(View view, Aliquot aliquot) {
				onAjust(aliquot);
				handleClick(aliquot);
			}
		};
		repeat = true;
	}

	public void onAjust(Aliquot aliquot) {
		// Clamped to the range: with min 0, max 10 and current 8, a step of +3 gives 11, which
		// becomes 10, and a step of -9 gives -1, which becomes 0.
		currentValue = aliquot.mAliquotValue + currentValue;
		if (currentValue >= maxValue) {
			currentValue = maxValue;
		} else if (currentValue <= minValue) {
			currentValue = minValue;
		}
		setShowValue(String.valueOf(currentValue));
		if (listenerSeek != null) {
			listenerSeek.onAdjustSeek(maxValue, minValue, currentValue);
		}
	}

	/** 按住时每100ms重复调整一次 */
	private void handleAliquotTouch(final View v, final Aliquot aliquot) {
		onAjust(aliquot);
		if (repeat) {
			// Repeating stops once the button is released or no longer enabled; only then does
			// control fall through to handleClick.
			if (v.isPressed() && v.isEnabled()) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						handleAliquotTouch(v, aliquot);
					}
				}, 100);
				return;
			}
		}
		handleClick(aliquot);
	}

	/**
	 * Created on the thread that constructs the view and bound to that thread's Looper; it also
	 * runs the repeat runnables.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE: {
				setShowValue(String.valueOf(currentValue));
				if (listenerSeek != null) {
					listenerSeek.onAliquot_Seek(maxValue, minValue, currentValue);
				}
			}
				break;
			}
		}

	};

	private void handleClick(Aliquot aliquot) {
		// At either limit, disableAliquot_EX disables the pressed button and enables the others,
		// but it acts only after setDisable(true). Between the limits, every button is enabled.
		if (maxValue == currentValue) {
			disableAliquot_EX(aliquot.mAliquotId);
		} else if (minValue == currentValue) {
			disableAliquot_EX(aliquot.mAliquotId);
		} else {
			enableAliquot_ALL();
		}
		// Removing the pending MSG_UPDATE first collapses a burst of steps into one update, sent
		// 100ms after the last step.
		handler.removeMessages(MSG_UPDATE);
		handler.sendEmptyMessageDelayed(MSG_UPDATE, 100);
	}
	
	public void build(ArrayList<Aliquot> aliquots, boolean rightObj, int max, int min, int current) {
		super.build(aliquots, rightObj);
		maxValue = max;
		minValue = min;
		currentValue = current;
		setShowValue(String.valueOf(currentValue));
	}
	public void build(ArrayList<Aliquot> aliquots, int max, int min, int current) {
		super.build(aliquots);
		maxValue = max;
		minValue = min;
		currentValue = current;
		setShowValue(String.valueOf(currentValue));
	}
	
	public void buildForFont(ArrayList<Aliquot> aliquots, int max, int min, int current) {
		super.buildForFont(aliquots);
		maxValue = max;
		minValue = min;
		currentValue = current;
		setShowValue(String.valueOf(currentValue));
	}
	
	public void setListenerAliquot_Seek(ListenerAliquot_Seek listenerSeek) {
		this.listenerSeek = listenerSeek;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

}
