package com.torbedor.iReader.tools;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.ColorUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;

import statusbar.StatusBarHelper;

/**
 * Backgrounds of the page chrome in the current skin.
 */
public class ThemeUtil {

    /**
     * True when the skin's status bar is light, so its icons need a dark cover (or dark icons) to
     * stay visible. In night mode the bar is dimmed and needs none.
     */
    public static boolean needAddStatusCover() {
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            return false;
        }
        int color = ThemeManager.getInstance().getColor(R.color.theme_bookshelf_statusbar_color);
        return ColorUtils.calculateLuminance(color) > 0.5;
    }

    public static Drawable getTitleBarBackground() {
        return new ColorDrawable(ThemeManager.getInstance().getColor(R.color.theme_bookshelf_statusbar_color));
    }

    public static Drawable getStatusBarBackground() {
        return new ColorDrawable(StatusBarHelper.getStatusBarColor());
    }

    public static Drawable getThemeBackground() {
        return new ColorDrawable(ThemeManager.getInstance().getColor(R.color.common_bg));
    }
}
