/*
 * Picks, on the first update call, which device-specific helper sets the status-bar icon style,
 * stores the choice in the static currentMode and reuses it on each later call.
 * updateStatusBarMode and updateStatusBarModeForOverlay probe the helpers in the same order,
 * calling each one's light-mode setter with the requested style and keeping the first that returns
 * true. Both methods share currentMode, so whichever runs first decides for the other.
 * getStatusBarColor, applyStatusBarPadding, isLightStatusBarMode and supportsImmersive all read
 * currentMode, so their results depend on an earlier update call.
 */
package statusbar;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;

import immersive.DefaultStatusBarHelper;
import immersive.LegacyStatusBarHelper;
import immersive.OverlayStatusBarHelper;
import immersive.StatusBarDeviceCheck;
import immersive.SupportStatusBarHelper;
import immersive.WindowStatusBarHelper;

/**
 * 沉浸式状态栏支持模块
 * <p/>
 * 基本等级：
 * LEGACY 级别，KitKat以前，不处理
 * FALLBACK 级别，KitKat到Marshmallow之前
 * GENERIC 级别，Marshmallow及以后
 * NUBIA 级别，Marshmallow及以后的Nubia手机
 * 另有若干机型专用模式（TYPE_A、TYPE_B、TYPE_D、TYPE_E、TYPE_F）
 * <p/>
 * 入口函数为 {@link #updateStatusBarMode(Activity, boolean)}，
 * 首次调用时确定当前状态栏模式，之后按该模式更新状态栏图标配色。
 */
public class StatusBarHelper {

    // 未初始化状态
    public static final int MODE_UNDEFINED = 0;

    // KitKat以前的设备
    public static final int MODE_LEGACY = 1;

    // KitKat到Marshmallow之前的设备
    public static final int MODE_FALLBACK = 2;

    // NUBIA手机
    public static final int MODE_NUBIA = 3;

    // Marshmallow及以后设备
    public static final int MODE_GENERIC_M = 4;

    //Type_A_M之前
    public static final int MODE_LEGACY_TYPE_A = 5;

    //Type_A_M之后
    public static final int MODE_TYPE_A_M = 6;

    //Type_B
    public static final int MODE_TYPE_B = 7;

    //Type_F
    public static final int MODE_TYPE_F = 8;

    //Type_E
    public static final int MODE_TYPE_E = 9;

    //Type_D
    public static final int MODE_TYPE_D = 10;

    /**
     * Process-wide and never reset in this class; it stays MODE_UNDEFINED until an update method
     * runs.
     */
    public static int currentMode = MODE_UNDEFINED;

    /**
     * 获取状态栏颜色
     */
    public static int getStatusBarColor() {
        int color;
        // Modes below 4 are UNDEFINED, LEGACY, FALLBACK and NUBIA; only these can get the cover
        // color, and only when the theme asks for it.
        if (currentMode < 4 && ThemeUtil.needAddStatusCover()) {
            color = ThemeManager.getInstance().getColor(R.color.theme_statusbar_cover_color);
        } else {
            color = ThemeManager.getInstance().getColor(R.color.theme_bookshelf_statusbar_color);
        }

        return color;
    }

    /**
     * 获取夜间模式的颜色
     *
     * @return 0x99000000 或 原色
     */
    public static int getNightColor(int originColor) {
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            // 0.6 × 255 rounds to 153, giving black at alpha 0x99.
            return Color.argb(Math.round(0.6f * 255), 0, 0, 0);
        }
        return originColor;
    }

    public static void applyStatusBarPadding(Activity activity, int color, int statusBarHeight) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();
        View decordView = window.getDecorView();
        View content = decordView.findViewById(android.R.id.content);
        // The color argument is added to the content view's existing top padding, so each call
        // raises the padding further.
        content.setPadding(0, content.getPaddingTop() + color, 0, 0);
        // These three modes get a translucent status bar on any level from KitKat up; the
        // remaining branches go by API level.
        if (MODE_LEGACY_TYPE_A == currentMode || MODE_TYPE_B == currentMode || MODE_TYPE_F == currentMode) {
            //透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (Build.VERSION.SDK_INT >= 23) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= 21) {

            // On API 21 and 22 the layout extends under the status bar; TYPE_E with a nonzero
            // status bar height keeps the translucent flag instead of clearing it.
            int layoutFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            if (MODE_TYPE_E == currentMode && statusBarHeight != 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            decordView.setSystemUiVisibility(layoutFlag);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 判断当前状态栏模式是否为 FALLBACK 或 NUBIA
     */
    public static boolean isLightStatusBarMode() {
        // Returns false before any update call, since MODE_UNDEFINED matches neither mode.
        final boolean isLightStatus = MODE_FALLBACK == currentMode
                || MODE_NUBIA == currentMode;

        return isLightStatus;
    }

    public static void setLayoutFullScreen(Activity activity) {
        if (activity == null) {
            return;
        }
        final Window activityWindow = activity.getWindow();
        final View decorView = activityWindow.getDecorView();

        // setSystemUiVisibility replaces the current flags rather than adding to them, so flags
        // set earlier on the decor view are dropped.
        final int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(systemUiVisibility);
    }

    public static int updateStatusBarMode(Activity activity, boolean needLightStatusBar) {
        // activity must be non-null, because its window is read before any check.
        Window window = activity.getWindow();

        // The order of the probes decides the mode: the first helper that returns true wins, and
        // later helpers are not tried.
        if (currentMode == MODE_UNDEFINED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                currentMode = MODE_LEGACY;
            } else if (WindowStatusBarHelper.setLightMode(window, needLightStatusBar)) {
                currentMode = MODE_TYPE_B;
            } else if (LegacyStatusBarHelper.setLightMode(window, needLightStatusBar)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    currentMode = MODE_TYPE_A_M;
                } else {
                    currentMode = MODE_LEGACY_TYPE_A;
                }
            } else if (OverlayStatusBarHelper.setLightMode(activity, needLightStatusBar)) {
                currentMode = MODE_TYPE_F;
            } else if (StatusBarDeviceCheck.isSupported()) {
                // TYPE_E is chosen by a device check alone, so this first call makes no light-mode
                // call; later calls go through DefaultStatusBarHelper.
                currentMode = MODE_TYPE_E;
            } else if (SupportStatusBarHelper.setLightMode(window, needLightStatusBar)) {
                currentMode = MODE_TYPE_D;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //android M 以上的手机才支持修改图标的颜色
                DefaultStatusBarHelper.setLightMode(window, needLightStatusBar);
                String brand = Build.BRAND;
                // The brand is compared ignoring case, so "Nubia" and "NUBIA" match too.
                if ("nubia".equalsIgnoreCase(brand)) {
                    currentMode = MODE_NUBIA;
                } else {
                    currentMode = MODE_GENERIC_M;
                }
            } else {
                // 其他KitKat以上版本
                currentMode = MODE_FALLBACK;
            }
        } else {
            // LEGACY, FALLBACK and any other value fall to default, so later calls change nothing
            // for them.
            switch (currentMode) {
                case MODE_TYPE_B:
                    WindowStatusBarHelper.setLightMode(window, needLightStatusBar);
                    break;
                case MODE_LEGACY_TYPE_A:
                case MODE_TYPE_A_M:
                    LegacyStatusBarHelper.setLightMode(window, needLightStatusBar);
                    break;
                case MODE_TYPE_F:
                    OverlayStatusBarHelper.setLightMode(activity, needLightStatusBar);
                    break;
                case MODE_TYPE_D:
                    SupportStatusBarHelper.setLightMode(window, needLightStatusBar);
                    break;
                case MODE_NUBIA:
                case MODE_GENERIC_M:
                case MODE_TYPE_E:
                    DefaultStatusBarHelper.setLightMode(window, needLightStatusBar);
                    break;
                default:
                    break;
            }
        }

        return currentMode;
    }

    public static int updateStatusBarModeForOverlay(WindowManager windowManager, WindowManager.LayoutParams layoutParams, View viewContainer, boolean needLightStatusBar) {
        // Follows the same decision tree as updateStatusBarMode but applies it to an overlay view
        // and its layout params; a mode already set by either method is reused.
        if (currentMode == MODE_UNDEFINED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                currentMode = MODE_LEGACY;
            } else if (WindowStatusBarHelper.setLightModeForOverlay(windowManager, layoutParams, viewContainer, needLightStatusBar)) {
                currentMode = MODE_TYPE_B;
            } else if (LegacyStatusBarHelper.setLightModeForOverlay(windowManager, layoutParams, viewContainer, needLightStatusBar)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    currentMode = MODE_TYPE_A_M;
                } else {
                    currentMode = MODE_LEGACY_TYPE_A;
                }
            } else if (OverlayStatusBarHelper.setLightModeForView(viewContainer, needLightStatusBar)) {
                currentMode = MODE_TYPE_F;
            } else if (StatusBarDeviceCheck.isSupported()) {
                currentMode = MODE_TYPE_E;
            } else if (SupportStatusBarHelper.setLightModeForView(viewContainer, needLightStatusBar)) {
                currentMode = MODE_TYPE_D;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //android M 以上的手机才支持修改图标的颜色
                DefaultStatusBarHelper.setLightModeForView(viewContainer, needLightStatusBar);
                String brand = Build.BRAND;
                if ("nubia".equalsIgnoreCase(brand)) {
                    currentMode = MODE_NUBIA;
                } else {
                    currentMode = MODE_GENERIC_M;
                }
            } else {
                // 其他KitKat以上版本
                currentMode = MODE_FALLBACK;
            }
        } else {
            switch (currentMode) {
                case MODE_TYPE_B:
                    WindowStatusBarHelper.setLightModeForOverlay(windowManager, layoutParams, viewContainer, needLightStatusBar);
                    break;
                case MODE_LEGACY_TYPE_A:
                case MODE_TYPE_A_M:
                    LegacyStatusBarHelper.setLightModeForOverlay(windowManager, layoutParams, viewContainer, needLightStatusBar);
                    break;
                case MODE_TYPE_F:
                    OverlayStatusBarHelper.setLightModeForView(viewContainer, needLightStatusBar);
                    break;
                case MODE_TYPE_D:
                    SupportStatusBarHelper.setLightModeForView(viewContainer, needLightStatusBar);
                    break;
                case MODE_NUBIA:
                case MODE_GENERIC_M:
                case MODE_TYPE_E:
                    DefaultStatusBarHelper.setLightModeForView(viewContainer, needLightStatusBar);
                    break;
                default:
                    break;
            }
        }

        return currentMode;
    }

    /**
     * 修改状态栏颜色，支持4.4以上版本
     */

    public static boolean setDialogStatusBarColor(Dialog dialog, int color) {
        // Returns true only on API 19 and up when nothing throws; on API 19 and 20 the color is
        // not used and the bar is only made translucent.
        boolean isSupportTranslucentStatusImmersive = false;
        try {
            Window win = dialog.getWindow();
            if (Build.VERSION.SDK_INT >= 21) {
                int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                win.getDecorView().setSystemUiVisibility(systemUiVisibility);
                win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                win.setStatusBarColor(color);
                isSupportTranslucentStatusImmersive = true;
            } else if (Build.VERSION.SDK_INT >= 19) {
                win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                isSupportTranslucentStatusImmersive = true;
            }
        } catch (Exception e) {
            // Any exception while changing the window is printed, and the method then returns
            // false.
            e.printStackTrace();
        }

        return isSupportTranslucentStatusImmersive;
    }

    /**
     * 本方法标记当前状态栏模式是否支持沉浸式效果，仅做只读使用
     */
    public static boolean supportsImmersive() {
        // Modes 4 and above, GENERIC_M and each device-specific type, count as immersive;
        // UNDEFINED, LEGACY, FALLBACK and NUBIA do not.
        return MODE_GENERIC_M <= currentMode;
    }
}
