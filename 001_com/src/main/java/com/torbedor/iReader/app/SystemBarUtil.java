/*
 * Controls system bar appearance: navigation bar colour for day and night reading modes, immersive
 * and low-profile visibility flags, and a translucent status bar tinted through
 * SystemBarTintManager. defaultNavigationBarColor is shared state: setDefaultNavigationBarColor
 * updates it and adjustNavigationBarColorForDayOrNightMode reads it either as the day colour or as
 * the base it darkens at night. getSystemBar builds a tint manager with the status tint switched
 * off; callers then pass that manager to setSystemBarEnabled and setSystemBarTheme. Most calls do
 * nothing below the API level they need, and the tint helpers swallow exceptions.
 */
package com.torbedor.iReader.app;

import app.reader.ThemeColorHelper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.ColorUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivityBase;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;

import app.util.NavigationBarUtil;

public class SystemBarUtil {
    public static final String nightModeViewTag = "night_mode_view_tag";
    /**
     * Day-mode navigation colour and the base for the night blend; it changes only through
     * setDefaultNavigationBarColor, and only on API 21+.
     */
    public static int defaultNavigationBarColor = Color.WHITE;

    public static void setNavigationBarColor(Window window, int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            window.setNavigationBarColor(color);
        }
    }

    public static void setDefaultNavigationBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            defaultNavigationBarColor = color;
        }
    }

    /**
     * Acts only on API 21+ for an attached group that is one of the three night-shadow layouts;
     * anything else returns before any colour work.
     */
    public static void adjustNavigationBarColorForDayOrNightMode(ViewGroup group) {
        if (Build.VERSION.SDK_INT >= 21 && group != null && group.isAttachedToWindow()) {
            if (!(group instanceof NightShadowFrameLayout
                    || group instanceof NightShadowLinearLayout
                    || group instanceof NightShadowRelativeLayout)) {
                return;
            }
        } else {
            return;
        }
        Activity activity = null;
        if (group.getContext() instanceof Activity) {
            activity = (Activity) group.getContext();
        } else {
            // Falls back to the current activity when the view's context is not an Activity, e.g.
            // a wrapped context.
            activity = APP.getCurrActivity();
        }
        if (activity == null) {
            return;
        }
        View decorView = group.getRootView();
        if (Build.VERSION.SDK_INT >= 21 && decorView != null && decorView.isAttachedToWindow()) {
            // Reads the decor view's window reflectively, so a dialog or popup window is coloured
            // rather than always the activity's own window.
            Object windowObject = Util.getField(decorView, "mWindow");
            if (!(windowObject instanceof Window)) {
                return;
            }
            Window window = (Window) windowObject;
            boolean isDecorViewHasActivityWindow = window == activity.getWindow();
            // The TXT reader manages its own window bar, so only windows belonging to other views
            // there are recoloured.
            if (activity instanceof Activity_BookBrowser_TXT && isDecorViewHasActivityWindow) {
                return;
            }
            if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
                // Mixes 60% black into the default colour: white (255 per channel) becomes 102 per
                // channel, 0xFF666666.
                int nightModeBackgroundColor = ColorUtils.blendARGB(defaultNavigationBarColor, Color.BLACK, 0.6f);
                // The app-lock and upload-icon activities are left untouched in both modes.
                if (!(activity instanceof AppLockActivityBase) && !(activity instanceof ActivityUploadIconEdit)) {
                    setNavigationBarColor(window, nightModeBackgroundColor);
                }
            } else {
                if (!(activity instanceof AppLockActivityBase) && !(activity instanceof ActivityUploadIconEdit)) {
                    setNavigationBarColor(window, defaultNavigationBarColor);
                }
            }
        }
    }

    @VersionCode(20000)
    public static void adjustNavigationBarColorForNightMode(Activity activity, View view) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        // Posted so it runs after layout, when the navigation bar height can be measured on the
        // live window.
        view.post(new Runnable() {
            @Override
            public void run() {
                int navigationBarHeight = NavigationBarUtil.getNavigationBarHeight(activity);
                if (navigationBarHeight > 0) {
                    int internalDimensionNavigationBar = APP.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                    int internalNavigationBarHeight = APP.getResources().getDimensionPixelSize(internalDimensionNavigationBar);
                    // Only when the measured bar height differs from the system dimen is the bar
                    // made translucent and that height added to the view's existing bottom
                    // padding, so content clears the bar.
                    if (internalNavigationBarHeight != navigationBarHeight) {
                        WindowManager.LayoutParams localLayoutParams = activity.getWindow().getAttributes();
                        localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                        activity.getWindow().setAttributes(localLayoutParams);
                        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() + navigationBarHeight);
                    }
                }
            }
        });
    }

    /**
     * Runs only when the fragment arguments set "isNightMode" or, failing that,
     * "publisherNightMode", and applies the padding logic to the first child of the fragment's
     * root view.
     */
    @VersionCode(20000)
    public static void adjustNavigationBarColorForNightModeIfNeed(BaseFragment baseFragment) {
        if (baseFragment == null) {
            return;
        }
        boolean needAdjust = false;
        Bundle bundle = baseFragment.getArguments();
        if (bundle != null) {
            needAdjust = bundle.getBoolean("isNightMode", false);
            if (!needAdjust) {
                needAdjust = bundle.getBoolean("publisherNightMode", false);
            }
        }
        if (!needAdjust) {
            return;
        }
        View view = baseFragment.getView();
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        if (viewGroup.getChildCount() > 0) {
            adjustNavigationBarColorForNightMode(baseFragment.getActivity(), viewGroup.getChildAt(0));
        }
    }

    @TargetApi(19)
    public static void setTranslucentStatus(boolean on, Activity activity) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // A single window flag bit, set or cleared here; setAttributes is needed for the change to
        // reach the window.
        final int bits = 0x4000000;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    public static void setSystemBarNoFull(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(false, activity);
        }
    }

    /**
     * 打开状态栏导航栏
     *
     * @param activity
     */
    public static void openNavigationBar(Activity activity) {
        // Immersive mode applies only when the read config enables it and the device supports it;
        // otherwise a device with a navigation bar just gets visible system UI.
        if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive
                && DeviceInfor.isCanImmersive(activity.getApplicationContext())) {
            setNavVisibility(true, activity);
        } else if (DeviceInfor.hasNavigationBar(activity.getApplicationContext())) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * 关闭状态栏导航栏
     *
     * @param activity
     */
    public static void closeNavigationBar(Activity activity) {
        if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive
                && DeviceInfor.isCanImmersive(activity.getApplicationContext())) {
            setNavVisibility(false, activity);
        } else if (DeviceInfor.hasNavigationBar(activity.getApplicationContext())) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * With focus, the low-profile flag gains fullscreen, stable layout and sticky immersive flags,
     * hiding the status bar too; without focus only the bars are dimmed.
     */
    public static void closeNavigationBar(Activity activity, boolean hasFocus) {
        if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive
                && DeviceInfor.isCanImmersive(activity.getApplicationContext())) {
            setNavVisibility(false, activity);
        } else if (DeviceInfor.hasNavigationBar(activity.getApplicationContext())) {
            int flag = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            if (hasFocus) {
                flag = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            activity.getWindow().getDecorView().setSystemUiVisibility(flag);
        }
    }

    /**
     * 设置状态栏导航栏是否可见，不可见时为沉浸式
     *
     * @param visible
     */
    public static void setNavVisibility(boolean visible, Activity activity) {
        // Hiding sets sticky immersive flags, so a swipe reveals the bars only briefly, and the
        // layout flags keep content laid out full screen.
        if (!visible) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            // Showing keeps the layout flags, so content stays sized as full screen and does not
            // jump when the bars appear.
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }


    /**
     * Returns null instead of throwing, also when the API level is below KitKat.
     */
    public static SystemBarTintManager getSystemBar(Activity activity) {
        try {
            return getSystemBar(activity, false);
        } catch (Throwable e) {
        }
        return null;
    }

    public static SystemBarTintManager getSystemBar(Activity activity,
                                                    boolean isChangeColorE2M) {
        // Stays null below KitKat or when any step throws, so callers must null-check the result.
        SystemBarTintManager tintManager = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setTranslucentStatus(true, activity);
                tintManager = new SystemBarTintManager(activity);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setNavigationBarTintEnabled(true);
                int bgColor = ThemeColorHelper.sBackgroundColor;
                // The theme background colour is used only when asked for and nonzero; 0 counts as
                // "no theme colour" and falls back to the read menu resource.
                if (isChangeColorE2M && bgColor != 0)
                    tintManager.setStatusBarTintColor(bgColor);
                else
                    tintManager.setStatusBarTintResource(R.color.read_menu_bg);
                // The tint is configured but left disabled, so the status tint appears only once
                // setSystemBarEnabled turns it on.
                tintManager.setStatusBarTintEnabled(false);
            }
        } catch (Throwable e) {
            tintManager = null;
        }
        return tintManager;
    }

    @VersionCode(11600)
    public static void setSystemBarEnabled(SystemBarTintManager systemBarTintManager, boolean enabled, boolean animate, int colorE2M) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (systemBarTintManager != null) {
                    systemBarTintManager.setStatusBarTintEnabled(enabled, animate, colorE2M);
                }
            }
        } catch (Throwable e) {
        }
    }

    public static void setSystemBarEnabled(SystemBarTintManager systemBarTintManager,
                                           boolean enabled) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (systemBarTintManager != null) {
                    systemBarTintManager.setStatusBarTintEnabled(enabled);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Recolours an existing manager with the same rule as getSystemBar: a zero theme background
     * selects the read menu resource.
     */
    public static void setSystemBarTheme(SystemBarTintManager systemBarTintManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (systemBarTintManager != null) {
                int bgColor = ThemeColorHelper.sBackgroundColor;
                if (bgColor == 0)
                    systemBarTintManager.setStatusBarTintResource(R.color.read_menu_bg);
                else
                    systemBarTintManager.setStatusBarTintColor(bgColor);
            }
        }
    }

}
