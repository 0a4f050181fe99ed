/*
 * Builds the brightness row of the reading footer: it inflates a layout holding a seek bar, gives
 * the bar a range and a starting value, and turns bar moves into brightness changes. The range and
 * value come from the system brightness setting when the reading config follows the system, or
 * otherwise from the stored reading brightness on a 0–100 scale. initBrightness fills the shared
 * fields, builds the bar and attaches seekListener. Each new bar value is stored in currentBright
 * and passed to applyBrightness, which writes it to system settings or hands it to
 * brightChangeListener. refreshBrightness re-reads the values when the system or the config
 * changes.
 */
package com.torbedor.iReader.ui.view;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.NightLinearLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.ITouchMoveListener;

import reader.listener.ConfigChangeListener;
import reader.listener.ReadSettingListener;

/**
 * 阅底设置
 */
public class ReadFooterSettingBrightLayout extends NightLinearLayout {
    //线形滚动条
    public Line_SeekBar seekBar;
    //当前进度条值
    public int currentBright = -1;
    //进度条最大值
    public int maxBright;
    //进度条最小值
    public int minBright;
    //步长
    public int step = 1;
    //亮度修改监听
    public ReadSettingListener brightChangeListener;
    public ConfigChangeListener footerListener;

    public Aliquot brightAliquotMinus;
    public Aliquot brightAliquotPlus;
    public static final int MAX_BRIGHT_STEP = 2;


    public ReadFooterSettingBrightLayout(Context context) {
        this(context, null);
    }

    public ReadFooterSettingBrightLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);


    }


    private void initViews(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        //根布局
        LayoutInflater.from(context).inflate(R.layout.read_footer_setting_color_layout, this);
        seekBar = findViewById(R.id.read_bright_adjust_group_id);
        brightAliquotMinus = new Aliquot(0, R.drawable.icon_adjust_bright_small, 1);
        brightAliquotPlus = new Aliquot(0, R.drawable.icon_adjust_bright_large, 0);
        // The decrement entry carries -step and the increment entry carries +step. step still
        // holds its default of 1 here, because setBrightnessParams runs later, inside
        // initBrightness.
        brightAliquotMinus.mAliquotValue = -step;
        brightAliquotPlus.mAliquotValue = step;
        initBrightness();
    }

    private void initBrightness() {
        boolean isFollowSystem = ConfigMgr.getInstance().getReadConfig().isEnableBrightnessFollowSys();
        // Follow-system mode works on the device scale, 0 up to Util.getSystemBrightnessMax(). The
        // other mode works in percent.
        if (isFollowSystem) {
            currentBright = getSystemBrightness();
            maxBright = Util.getSystemBrightnessMax();
        } else {
            // The stored brightness is multiplied by 100 and truncated, so 0.457 becomes 45 on the
            // 0–100 scale set next.
            currentBright = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
            maxBright = 100;
        }
        minBright = 0;
        // setBrightnessParams stores max, min and current, and resets step to 1. Its
        // isFollowSystem and isNight arguments are not used.
        setBrightnessParams(maxBright, minBright, currentBright, 1, isFollowSystem, true);
        // The bar must be built after the fields are set, since it receives them as its range and
        // start position.
        seekBar.build(maxBright, minBright, currentBright, brightAliquotMinus, brightAliquotPlus, false);
        seekBar.setListenerSeek(seekListener);
    }

    public ListenerSeek seekListener = new ListenerSeek() {
        @Override
        public void adjust(View v, int value, int max, boolean isMin) {
            // Only a changed value is applied, so repeated callbacks with the same position don't
            // rewrite the system setting or notify the listener again.
            if (currentBright != value) {
                currentBright = value;
                applyBrightness();
            }
        }

        @Override
        public void onSeek(View v, int value, int max, boolean isMax) {

        }
    };

    /**
     * With isFromSystem true, the whole range is rebuilt and the value re-applied. Otherwise, and
     * only in follow-system mode, the bar is moved to the current system brightness, capped at
     * maxBright. For example, a system value of 300 with a max of 255 shows as 255. Values below
     * minBright are not capped.
     */
    public void refreshBrightness(boolean isFromSystem) {
        if (isFromSystem) {
            initBrightness();
            applyBrightness();
        } else {
            // 如果不跟随系统，不处理
            if (!ConfigMgr.getInstance().getReadConfig().isEnableBrightnessFollowSys()) {
                return;
            }
            int nowSystemBrightness = getSystemBrightness();
            if (currentBright != nowSystemBrightness) {
                if (nowSystemBrightness > maxBright) {
                    currentBright = maxBright;
                } else {
                    currentBright = nowSystemBrightness;
                }
                seekBar.setSeekProgress(currentBright);
            }
        }
    }

    /**
     * 改变系统亮度（需要权限）
     *
     * @param brightness 亮度值
     */
    private void setSystemBrightness(int brightness) {
        ContentResolver contentResolver = getContext().getContentResolver();
        try {
            // getInt without a default throws when the mode setting is missing. Writing system
            // settings throws without the write-settings permission. Both are caught below and
            // only logged, which leaves the brightness unchanged.
            int mode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            // Automatic mode is switched to manual first, so that the SCREEN_BRIGHTNESS value
            // written next is the one the device uses.
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void applyBrightness() {
        boolean isFollowSystem = ConfigMgr.getInstance().getReadConfig().isEnableBrightnessFollowSys();
        if (isFollowSystem) {
            // In follow-system mode the bar value is written directly as the system brightness, on
            // the device scale set up in initBrightness.
            setSystemBrightness(currentBright);
            return;
        }
        if (brightChangeListener != null) {
            brightChangeListener.onChangeBright(currentBright);
        }
    }


    public int getSystemBrightness() {
        // When the setting is missing, 255 is returned.
        return Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    public void setBrightnessParams(int max, int min, int current, int step, boolean isFollowSystem, boolean isNight) {
        this.maxBright = max;
        this.currentBright = current;
        this.step = step;
        this.minBright = min;
    }

    public void setBrightChangeListener(ReadSettingListener brightChangeListener) {
        this.brightChangeListener = brightChangeListener;
    }

    public void setFooterListener(ConfigChangeListener footerListener) {
        this.footerListener = footerListener;
    }

    @Override
    public void onThemeChanged(boolean night) {
        super.onThemeChanged(night);
    }

    public void setTouchMoveListener(ITouchMoveListener touchMoveListener) {
        // seekBar is null only if inflation did not yield the view, in which case the call does
        // nothing.
        if (seekBar != null) {
            seekBar.setOnTouchMoveListener(touchMoveListener);
        }
    }
}
