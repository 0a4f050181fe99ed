/*
 * A labelled seek bar with optional step buttons on each side. build sets the range and initial
 * value, and stores each button's Aliquot step data as that button's tag. The bar holds progress
 * zero-based, and mSeekMin is added or subtracted on every read and write. Drags, taps and
 * repeating long presses all report live values through notifyAdjust and then call
 * scheduleSeekNotify, whose 100 ms delayed message sends one final onSeek for a burst of changes.
 * Starting a drag turns off pager and app-level horizontal scrolling, and a touch inside the bar's
 * remembered previous-progress area is reported to restoredPositionListener.
 */
package com.torbedor.iReader.View.box;

import app.reader.ThemeColorHelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.extension.view.listener.ITouchMoveListener;

import reader.listener.StateListener;

import java.text.NumberFormat;

public class Line_SeekBar extends ABSPluginView {

    /**
     * What value the handler reacts to; scheduleSeekNotify clears any pending copy before posting
     * a new one.
     */
    public static final int MSG_SEEK_ADJUST = 2;

    /**
     * 显示用持有的变量
     */
    public int mSeekMin, mSeekMax;
    /**
     * The value given to build, on the min..max scale rather than the zero-based bar scale.
     */
    public int mDefaultValue;
    public String mShowText;

    public ImageView leftView, rightView;
    public IreaderSeekBar seekBar;

    public ListenerSeek seekListener;
    public ListenerSeekBtnClick btnClickListener;

    public boolean seekEnabled;

    public TextView subjectView, subjectValueView;
    public boolean repeat;//是否长按repeat
    public boolean showProgressText;
    public String subjectText;
    /**
     * Stored so that a value set before init has located the bar is still passed to it once the
     * bar is found.
     */
    public boolean justDownThumb = false;

    /**
     * The tinted thumb is built once in setSeekBarTheme and reused on later theme calls.
     */
    public Drawable                   thumbShadow;
    /**
     * Coordinates of the last down event, tested against the bar's previous-progress rectangle.
     */
    public int lastTouchX;
    public int lastTouchY;
    public StateListener              restoredPositionListener;


    public Line_SeekBar(Context context) {
        this(context, null);
    }

    public Line_SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsJustDownThumb(boolean isJustDownThumb) {
        justDownThumb = isJustDownThumb;
        if (null != seekBar) {
            seekBar.setIsJustDownThumb(justDownThumb);
        }
    }

    public void setLastIndex(int index) {
        seekBar.setLastIndex(index);
    }

    @Override
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout is attached to this view before anything else, so the child lookups below can
        // find their views.
        inflater.inflate(R.layout.plugin_view_seekbar, this, true);
        super.init(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Line_SeekBar);

        // Each color is read only when its attribute is present; otherwise it stays as it was, and
        // 0 is treated as unset further down.
        if (ta.hasValue(R.styleable.Line_SeekBar_lsbSubjectColor)) {
            mSubjectColor = ta.getColor(R.styleable.Line_SeekBar_lsbSubjectColor, 0);
        }
        if (ta.hasValue(R.styleable.Line_SeekBar_lsbValueColor)) {
            mValueColor = ta.getColor(R.styleable.Line_SeekBar_lsbValueColor, 0);
        }
        if (ta.hasValue(R.styleable.Line_SeekBar_lsbSubject)) {
            subjectText = ta.getString(R.styleable.Line_SeekBar_lsbSubject);
        }
        ta.recycle();

        leftView = (ImageView) findViewById(R.id.ID__plugin_left);
        rightView = (ImageView) findViewById(R.id.ID__plugin_right);
        subjectView = (TextView) findViewById(R.id.ID__plugin_subject);
        subjectValueView = (TextView) findViewById(R.id.ID__plugin_subject_value);
        seekBar = (IreaderSeekBar) findViewById(R.id.ID__plugin_ctrl_skbProgress);
        seekBar.setIsJustDownThumb(justDownThumb);

        // An empty or missing subject hides the whole parent row, not just the label.
        if (TextUtils.isEmpty(subjectText)) {
            ((View) subjectView.getParent()).setVisibility(View.GONE);
        } else {
            subjectView.setText(subjectText);
        }

        if (mSubjectColor != 0) {
            subjectView.setTextColor(mSubjectColor);
            subjectValueView.setTextColor(mSubjectColor);
        }

        // Applied after the subject color, so the value text ends up with this color when both are
        // given.
        if (mValueColor != 0) {
            subjectValueView.setTextColor(mValueColor);
        }

        // Long-press repeat is on by default until setRepeat changes it.
        repeat = true;
    }

    public void setSeekProgress(int value) {

        if (seekBar == null) return;

        // The bar stores the offset from the minimum: with min 10 and value 25, the bar's progress
        // becomes 15.
        seekBar.setProgress(value - mSeekMin);

        // Steps are snapped only when more than one scale division is set.
        if (scaleNum > 1) {
            alignProgress(seekBar);
        }
    }

    private void updateMax() {
        if (seekBar != null) {
            // The bar's range is the width of the interval: max 110 and min 10 give a bar max of
            // 100.
            seekBar.setMax(mSeekMax - mSeekMin);
        }
    }

    public void setProgress(int progress) {
        setSeekProgress(progress);
        // Reports the new value as not coming from the user, and posts no final onSeek.
        notifyAdjust(false);
    }

    public int getSeekCurrProgress() {
        if (seekBar != null) {
            // The inverse of setSeekProgress: it turns the zero-based progress back into the
            // min..max scale. It returns 0 before the bar exists.
            return seekBar.getProgress() + mSeekMin;
        }

        return 0;
    }

    public void setProgressDrawable(Drawable drawable) {
        if (null != seekBar) {
            seekBar.setProgressDrawable(drawable);
        }
    }

    /**
     * Recurses through groups and changes the enabled state of leaf views only; the groups
     * themselves are left as they are.
     */
    private void setChildrenEnabled(View view, boolean enable) {
        if (view == null) return;

        if (view instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) view;
            for (int i = 0, c = v.getChildCount(); i < c; i++) {
                setChildrenEnabled(v.getChildAt(i), enable);
            }
        } else {
            view.setEnabled(enable);
        }
    }

    public void build(int max, int min, int value,
                      Aliquot pre, Aliquot next,
                      boolean enable) {
        // Returns before touching any state when either side's step data is missing.
        if (pre == null || next == null) return;

        seekEnabled = enable;
        mSeekMin = min;
        mSeekMax = max;
        mDefaultValue = value;

        // The max is set before the progress, because SeekBar clamps progress to its current max
        // and would otherwise cut the value to the old range.
        updateMax();
        setSeekProgress(mDefaultValue);
        notifyAdjust(false);

        boolean isSetPreRes = false;
        boolean isSetNextRes = false;
        // A background id of 0 means no image. A resource that fails to load is caught, and that
        // side is then hidden below.
        if (pre.mBackgroundId != 0) {
            try {
                leftView.setImageResource(pre.mBackgroundId);
                isSetPreRes = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (next.mBackgroundId != 0) {
            try {
                rightView.setImageResource(next.mBackgroundId);
                isSetNextRes = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (!isSetPreRes) {
            leftView.setVisibility(GONE);
        }

        if (!isSetNextRes) {
            rightView.setVisibility(GONE);
        }

        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        leftView.setOnClickListener(clickListener);
        rightView.setOnClickListener(clickListener);

        leftView.setOnLongClickListener(longClickListener);
        rightView.setOnLongClickListener(longClickListener);

        // The listeners read these tags back to learn which step to apply.
        leftView.setTag(pre);
        rightView.setTag(next);
    }

    public void disablePreNext() {
        leftView.setEnabled(false);
        rightView.setEnabled(false);
    }

    public int scaleNum = 1;

    /**
     * 解决刻度问题
     */
    private void alignProgress(SeekBar volumeSeekBar) {
        int interval;
        int volumeSeekBarMax = volumeSeekBar.getMax();
        // With max 100 and scaleNum 4 the interval is 25, so progress 37 becomes round(1.48) × 25
        // = 25.
        interval = volumeSeekBarMax / scaleNum;

        volumeSeekBar.setProgress(Math.round(volumeSeekBar.getProgress() * 1.0f / interval) * interval);
    }

    public SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar v, int value, boolean fromUser) {
            // Only drags are reported here; code that changes progress directly reports through
            // its own notifyAdjust call.
            if (fromUser) {
                notifyAdjust(fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // The tag marks a drag as running on this view.
            setTag(R.id.id_read_menu_seekbar_tracking, true);
            // 设置IreaderViewPager禁止滑动
            IreaderViewPager.setIsEnable(false);
            // 禁止左右滑动
            APP.setEnableScrollToLeft(false);
            APP.setEnableScrollToRight(false);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            setTag(R.id.id_read_menu_seekbar_tracking, false);
            // The thumb snaps to the nearest division before the final value is scheduled, so
            // onSeek sees the snapped position.
            if (scaleNum > 1) {
                alignProgress(bar);
            }
            scheduleSeekNotify();
        }

    };

    public OnLongClickListener longClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            handleLongClick(v, (Aliquot) v.getTag());
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }
    };

    public OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            handleAliquotClick((Aliquot) view.getTag());
        }

    };

    private void handleAliquotClick(final Aliquot aliquot) {

        // Without a button listener the step is applied directly. With one, nothing moves here:
        // the listener gets the progress, the step and two overshoot flags and decides what to do.
        if (btnClickListener == null) {
            onAjust(aliquot);
            scheduleSeekNotify();
            return;
        }

        // With progress 95, max 100 and step 10, the sum 105 exceeds the max, so isMaxValue is
        // true.
        boolean isMaxValue = aliquot.mAliquotValue + seekBar.getProgress() > seekBar.getMax();
        boolean isMinValue = aliquot.mAliquotValue + seekBar.getProgress() < 0;

        btnClickListener.onClick(seekBar.getProgress(), aliquot.mAliquotValue, isMaxValue, isMinValue);

    }

    private void handleLongClick(final View view, final Aliquot aliquot) {
        onAjust(aliquot);
        // While repeat is on and the button is still held, the step is applied again every 100 ms;
        // once it is released, the final notification is scheduled.
        if (repeat) {
            if (view.isPressed()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleLongClick(view, aliquot);
                    }
                }, 100);
            } else {
                scheduleSeekNotify();
            }
        } else {
            scheduleSeekNotify();
        }
    }

    private void notifyAdjust(boolean fromUser) {
        int value = getSeekCurrProgress();
        if (seekListener != null) {
            seekListener.adjust(Line_SeekBar.this, value, mSeekMax, fromUser);
        }
    }

    /**
     * Returns the ratio a/b as a percent string in the default locale with at least two decimals,
     * so 1 of 3 gives 33.33%. A zero b returns a fixed string instead of dividing.
     */
    public static String formatPercent(int a, int b){
        if (b == 0) {
            return "0.00%";
        }
        double percent = (a*1d)/b;
        // Ratios this close to 1 are forced to exactly 1.0, so they read as 100.00% rather than
        // 99.99%.
        if (percent >= 0.99999) {
            percent = 1.0;
        }

        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMinimumFractionDigits(2);
        return format.format(percent);
    }


    private void onAjust(Aliquot data) {
        // The step is added in zero-based progress units, and results at or below 0 are set to 0.
        int i = data.mAliquotValue + seekBar.getProgress();
        if (i >= seekBar.getMax()) {
            i = mSeekMax;
        } else if (i <= 0) {
            i = 0;
        }
        seekBar.setProgress(i);
        notifyAdjust(false);
        seekBar.postInvalidate();
    }

    /**
     * Delivers the final notification: first a live adjust, then onSeek with the progress shifted
     * back by mSeekMin.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SEEK_ADJUST:
                    notifyAdjust(false);
                    if (seekListener != null) {
                        seekListener.onSeek(Line_SeekBar.this, seekBar.getProgress() + mSeekMin, mSeekMax, false);
                    }
                    break;
            }
        }
    };

    private void scheduleSeekNotify() {
        // Clearing the pending message first means several calls within 100 ms produce a single
        // delivery.
        handler.removeMessages(MSG_SEEK_ADJUST);
        handler.sendEmptyMessageDelayed(MSG_SEEK_ADJUST, 100);
    }

    public View getLeftView() {
        return leftView;
    }

    public View getRightView() {
        return rightView;
    }

    public void setRepeat(boolean isRepeat) {
        this.repeat = isRepeat;
    }

    /**
     * Changes the range and position like build does, but sends no notification and leaves the
     * listeners and buttons alone.
     */
    public void setSeekParam(int max, int min, int current) {
        mSeekMax = max;
        mSeekMin = min;
        updateMax();
        setSeekProgress(current);
    }

    public void setScaleNum(int scaleNum) {
        this.scaleNum = scaleNum;
        if (null != seekBar) {
            seekBar.setScaleNum(scaleNum);
        }
    }

    public void setShowProgressText(boolean show) {
        showProgressText = show;
    }

    @Override
    public void setSubjectColor(int color) {
        super.setSubjectColor(color);
    }

    public void setSeekBarTheme() {
        Drawable backgroundDrawable = getResources().getDrawable(R.drawable.seek_bar_second_loading);
        seekBar.setmBackgroundDrawable(ThemeColorHelper.applyColorFilter(backgroundDrawable));
        Drawable progressDrawable = getResources().getDrawable(R.drawable.seek_bar_progress_src);
        ClipDrawable clipDrawable = new ClipDrawable(ThemeColorHelper.applyColorFilter(progressDrawable), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        seekBar.setProgressDrawable(clipDrawable);
        // 改变一次进度再恢复，使新的进度图刷新
        if (seekBar.getProgress() == seekBar.getMax()) {
            seekBar.setProgress(seekBar.getProgress() - 1);
            seekBar.setProgress(seekBar.getProgress() + 1);
        } else {
            seekBar.setProgress(seekBar.getProgress() + 1);
            seekBar.setProgress(seekBar.getProgress() - 1);
        }

        if (thumbShadow == null) {
            thumbShadow = ThemeColorHelper.applyColorFilter(getResources().getDrawable(R.drawable.seek_bar_thumb_shadow));
        }
        seekBar.setThumb(thumbShadow);
    }

    public void setListenerSeek(ListenerSeek listenerSeek) {
        seekListener = listenerSeek;
    }

    public void setListenerBtnSeek(ListenerSeekBtnClick listener) {
        btnClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Set only when a down event lands inside the remembered previous-progress rectangle and a
        // restore listener exists.
        boolean handleCheckPre = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchX = (int) event.getX();
                lastTouchY = (int) event.getY();

                // Without a restore listener the rectangle check is skipped and the touch is
                // dispatched normally.
                if (null == restoredPositionListener) {
                    break;
                }

                RectF lastProgressRectF = seekBar.mLastProgressRectF;
                if (null != lastProgressRectF && lastProgressRectF.contains(lastTouchX, lastTouchY)) {
                    restoredPositionListener.onStart();
                    handleCheckPre = true;
                }
            }
            break;
        }

        // The event is withheld from the children only when the bar shows previous progress, has
        // its rectangle, and the touch hit it. Returning false on a down event means the rest of
        // that gesture is not delivered here.
        if (seekBar.mShowPreProgress) {
            if (seekBar.mLastProgressRectF != null) {//设置了mShowPreProgress 还是某种情况下不展示
                if (handleCheckPre) {
                    return false;
                }
            }
        }

        // In all other cases the default dispatch result is passed through unchanged.
        if (!super.dispatchTouchEvent(event)) {
            return false;
        }

        return true;
    }

    public void setRestoredPositionListener(StateListener restorePositionListener) {
        this.restoredPositionListener = restorePositionListener;
    }

    public void setOnTouchMoveListener(ITouchMoveListener touchMoveListener) {
        if (null != seekBar) {
            seekBar.setOnTouchMoveListener(touchMoveListener);
        }
    }

}
