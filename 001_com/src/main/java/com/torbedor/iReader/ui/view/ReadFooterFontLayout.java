/*
 * Provides the reader's font-size slider: a seek bar with MAX_INDEX stops, each mapped to a pixel
 * size on a two-slope scale. The scale depends on the screen-size class returned by
 * DeviceInfor.getScreenInch. init derives the scale, inflates the seek bar and routes drag moves
 * through progressToFontSize to the FontChangeListener, logging analytics events along the way.
 * setProgress goes the other way through sizeToProgress, so the thumb reflects a size chosen
 * elsewhere.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.NightLinearLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.ITouchMoveListener;

import reader.listener.FontChangeListener;
import reader.listener.TouchResponseListener;

import event.EventTracker;

/**
 * 阅读底部字号设置bar
 */
public class ReadFooterFontLayout extends NightLinearLayout {
    /**
     * With these values, stops 0 to 5 rise by step and stops 5 to 8 by largeStep; the seek bar has
     * MAX_INDEX stops, so the highest index is 8.
     */
    public static final int DIVISOR = 3;//平均分配刻度
    public static final int SPLIT_INDEX = 5;//刻度分割线
    public static final int MAX_INDEX = 9;//最大刻度
    public int step;
    public int largeStep;
    public int minPixel;//最小值
    public int midPixel;//分割刻度处的像素
    public int ceilPixel;//第一个阶梯最大像素
    public int maxWidth;//字体大小范围最大值
    public int fontSize;
    public ListenerSeek seekListener = new ListenerSeek() {
        @Override
        public void onSeek(View seebar, int index, int count, boolean fromUser) {
            // Stores the raw seek index, not a pixel size, and passes it on unchanged.
            fontSize = index;
            if (listener != null) {
                listener.onChangeFontSize(fontSize);
            }
        }

        @Override
        public void adjust(View seebar, int progress, int count, boolean fromUser) {

        }
    };
    public FontChangeListener listener;
    public CustomSeekbar seekBar;

    public ReadFooterFontLayout(Context context) {
        this(context, null);
    }

    public ReadFooterFontLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Worked example with minPixel 30, ceilPixel 40 and maxWidth 100: step is 3, midPixel 45 and
     * largeStep 18, so progress 2 gives 36 and progress 8 gives 45 + 18*3 = 99. The result is also
     * kept in fontSize.
     */
    private int progressToFontSize(int progress) {
        if (progress > SPLIT_INDEX) {
            fontSize = midPixel + largeStep*(progress - SPLIT_INDEX);
        } else {
            fontSize = minPixel + step*progress;

        }
        return fontSize;
    }

    /**
     * Inverts progressToFontSize with integer division, which rounds down to the stop below, then
     * clamps to 0..8. With the example scale, size 60 gives 5 + 15/18 = 5, and size 20 gives -3,
     * which is clamped to 0.
     */
    private int sizeToProgress(int size){

        int progress = 0;
        if (size > midPixel) {
            progress = SPLIT_INDEX + (size - midPixel) / largeStep;
        } else {
            progress = (size - minPixel) / step;
        }

        if (progress > MAX_INDEX - 1) {
            progress = MAX_INDEX - 1;
        } else if (progress < 0) {
            progress =0;
        }
        return progress;
    }

    private void init(Context context) {

        setOrientation(VERTICAL);

        // Each screen-size class fixes, in inches converted to pixels, the largest size, the
        // smallest size and the top of the fine-grained range; a value not listed here leaves all
        // three at 0.
        switch (DeviceInfor.getScreenInch()) {

            case FOUR:
            case THREE:
                maxWidth = Util.inToPixel(APP.getAppContext(), 0.39f);
                minPixel = Util.inToPixel(APP.getAppContext(), 0.09f);
                ceilPixel = Util.inToPixel(APP.getAppContext(), 0.118f);

                break;
            case FIVE:
            case SIX:
                maxWidth = Util.inToPixel(APP.getAppContext(), 0.4f);
                minPixel = Util.inToPixel(APP.getAppContext(), 0.115f);
                ceilPixel = Util.inToPixel(APP.getAppContext(), 0.15f);

                break;
            case SEVEN:
                maxWidth = Util.inToPixel(APP.getAppContext(), 0.6f);
                minPixel = Util.inToPixel(APP.getAppContext(), 0.116f);
                ceilPixel = Util.inToPixel(APP.getAppContext(), 0.17f);

                break;
            case TEN:
                maxWidth = Util.inToPixel(APP.getAppContext(), 0.8f);
                minPixel = Util.inToPixel(APP.getAppContext(), 0.15f);
                ceilPixel = Util.inToPixel(APP.getAppContext(), 0.2f);
                break;
        }
        step = (ceilPixel - minPixel) / DIVISOR;
        // A range narrower than DIVISOR pixels would make step 0, which would flatten the lower
        // stops and divide by zero in sizeToProgress, so step is raised to 1.
        if (step == 0) {
            step = 1;
        }
        midPixel = minPixel + step*SPLIT_INDEX;
        // The upper segment spreads the rest of the range over stops 6 to 8, hence MAX_INDEX -
        // SPLIT_INDEX - 1 = 3 intervals.
        largeStep = (maxWidth - midPixel) / (MAX_INDEX - SPLIT_INDEX - 1);

        LayoutInflater.from(context).inflate(R.layout.read_footer_font_layout, this);
        seekBar = (CustomSeekbar)findViewById(R.id.seek_bar);
        seekBar.setStepCount(MAX_INDEX).setHeight(PluginRely.getDimen(R.dimen.dp_48), true)
                .setLabels(new String[]{"", "", "", APP.getString(R.string.def)}, -PluginRely.getDimen(R.dimen.dp_1),0);

        seekBar.setProgressListener(new TouchResponseListener() {
            @Override
            public void onTouchResponse(int index) {

                // Only the two end stops, 8 and 0, record an analytics event when touched.
                if (index == (MAX_INDEX - 1)) {
                    //最大
                    EventTracker.trackEvent(EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl(), "", "setting_wordsize_the_biggest", "设置字号为最大");
                } else if (index == 0) {
                    //最小
                    EventTracker.trackEvent(EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl(), "", "setting_wordsize_the_smallest", "设置字号为最小");
                }
            }

            @Override
            public void onTouchMoveResponse(int index) {
                if (listener != null) {

                    EventTracker.trackEvent(EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl(), "", "setting_wordsize", "设置字号");
                    // Moves are tracked and converted only while a listener is set; the index
                    // becomes pixels on the device scale.
                    listener.onChangeFontSize(progressToFontSize(index));
                }
            }
        });
        // Runs once seekBar exists, so its refreshTheme is applied at construction.
        onThemeChanged(true);
    }

    public void setListener(FontChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int size) {
        if (seekBar != null) {
            seekBar.setProgress(sizeToProgress(size));
        }
    }

    public void setTouchMoveListener(ITouchMoveListener touchMoveListener) {
        if (seekBar != null) {
            seekBar.setOnTouchMoveListener(touchMoveListener);
        }
    }

    @Override
    public void onThemeChanged(boolean night) {
        super.onThemeChanged(night);
        if (seekBar != null) {
            seekBar.refreshTheme();
        }
    }
}
