/*
 * Hosts the reading settings panel: it inflates a vertical layout and looks up its brightness row,
 * font-size row, theme-and-font row, bottom settings row and a divider line, which other code
 * reaches through the getters. The listener setters forward to those children and skip any that
 * were not found. One ReadSettingListener serves both the brightness row and the theme row. The
 * background colour follows the night flag in the general config.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.NightLinearLayout;
import com.torbedor.iReader.View.box.NightView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;

import reader.listener.ReadMenuListener;
import reader.listener.ReadSettingListener;

/**
 * 设置界面
 */
public class ReadFooterSettingLayout extends NightLinearLayout {
    //亮度
    public ReadFooterSettingBrightLayout brightLayout;
    //字号
    public ReadFooterFontLayout fontLayout;
    //主题字体
    public ReadFooterThemeAndFontLayout themeFontLayout;
    //底部的设置
    public ReadFooterSettingBottomLayout bottomLayout;
    //一条线
    public NightView settingLine;

    public ReadFooterSettingLayout(Context context) {
        this(context, null);
    }

    public ReadFooterSettingLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        //根布局
        LayoutInflater.from(context).inflate(R.layout.read_footer_setting_layout, this);
        brightLayout = findViewById(R.id.read_bright_layout);
        fontLayout = findViewById(R.id.read_font_layout);
        themeFontLayout = findViewById(R.id.read_theme_font_layout);
        bottomLayout = findViewById(R.id.read_bottom_layout);
        settingLine = findViewById(R.id.setting_line);
    }

    public ReadFooterSettingBrightLayout getBrightLayout() {
        return brightLayout;
    }

    public ReadFooterFontLayout getFontLayout() {
        return fontLayout;
    }

    public NightView getSettingLine() {
        return settingLine;
    }

    public ReadFooterSettingBottomLayout getBottomLayout() {
        return bottomLayout;
    }

    public ReadFooterThemeAndFontLayout getThemeFontLayout() {
        return themeFontLayout;
    }

    /**
     * The same listener receives both brightness changes (onChangeBright) and theme picks
     * (onSummaryChange with TYPE_THEME), so an implementation must handle both callbacks.
     */
    public void setBrightChangeListener(ReadSettingListener brightChangeListener) {
        if (brightLayout != null) {
            brightLayout.setBrightChangeListener(brightChangeListener);
        }
        if (themeFontLayout != null) {
            themeFontLayout.setThemeListener(brightChangeListener);
        }
    }

    public void setBottomMenuListener(ReadMenuListener bottomMenuListener) {
        if (bottomLayout != null) {
            bottomLayout.setSettingListener(bottomMenuListener);
        }
    }

    @Override
    public void onThemeChanged(boolean night) {
        super.onThemeChanged(night);
        // The colour is chosen from the general config's read-night flag rather than from the
        // night argument.
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            setBackgroundColor(PluginRely.getColor(R.color.nightReadLayout));
        } else {
            setBackgroundColor(PluginRely.getColor(R.color.read_menu_bg));
        }
    }
}
