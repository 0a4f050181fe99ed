/*
 * SeekBar that snaps progress to the touched position when the reported progress lands far from
 * it. onTouchEvent turns the touch x into a target progress. The internal listener, installed in
 * place of any caller listener, compares each change with that target and, when they differ by
 * more than 10% of max, sets the target instead before passing the change on to the caller.
 * setProgress and onStopTrackingTouch discard the target.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.torbedor.iReader.tools.LOG;

public class ZySeekBar extends SeekBar {
    public static final int FIX_NONE = -2;
    public static final String TAG = "ZySeekBar";
    /**
     * Target progress from the last touch; -1 means none, and a value >= 0 is checked on the next
     * progress change.
     */
    public int mFixProgress = -1;
    public boolean mTouching = false;

    public ZySeekBar(Context context) {
        super(context);
    }

    public ZySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ZySeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public OnSeekBarChangeListener mExternalListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouching = true;
        }
        if (mFixProgress > FIX_NONE || mTouching) {
            // E.g. max 100, width 500, touch x 250 gives 50; an x outside the view can give a
            // value outside 0..max.
            mFixProgress = Math.round(getMax() * event.getX() / getWidth());
            LOG.eOnlyDebug(TAG, "onTouchEvent, " + event.getAction() + ", mFixProgress=" + mFixProgress);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // The caller's listener is kept aside and the internal one stays on the SeekBar, so the
        // correction runs before the caller hears of a change.
        mExternalListener = l;
        super.setOnSeekBarChangeListener(mInternalListener);
    }

    @Override
    public synchronized void setProgress(int progress) {
        // A progress set in code discards any pending touch target.
        mFixProgress = -1;
        super.setProgress(progress);
    }

    public OnSeekBarChangeListener mInternalListener = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            LOG.eOnlyDebug(TAG, "onProgressChanged, " + mTouching + ", mFixProgress=" + mFixProgress + ", progress=" + progress);
            if (mFixProgress >= 0) {
                boolean needFix = false;
                // E.g. max 100, target 50, progress 20: the difference 30 > 10, so progress is
                // corrected to 50.
                if (Math.abs(mFixProgress - getProgress()) > getMax() * 0.1) {
                    needFix = true;
                    LOG.eOnlyDebug(TAG, "onProgressChanged, needFix=" + true);
                }
                if (mTouching) {
                    mTouching = false;
                    if (!needFix) {
                        mFixProgress = FIX_NONE;
                    }
                }
                if (needFix) {
                    progress = mFixProgress;
                }
                // The target is cleared before setProgress, so the nested change callback goes
                // straight through to the external listener.
                mFixProgress = -1;
                if (needFix) {
                    setProgress(progress);
                }
            }

            // After a fix the caller gets the corrected progress, not the one first reported.
            if (mExternalListener != null) {
                mExternalListener.onProgressChanged(seekBar, progress, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (mExternalListener != null) {
                mExternalListener.onStartTrackingTouch(seekBar);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Ending a drag clears the target, so a later change is not pulled back to it.
            mFixProgress = -1;
            LOG.eOnlyDebug(TAG, "onStopTrackingTouch, seekBar.getProgress()=" + seekBar.getProgress());
            if (mExternalListener != null) {
                mExternalListener.onStopTrackingTouch(seekBar);
            }
        }
    };
}
