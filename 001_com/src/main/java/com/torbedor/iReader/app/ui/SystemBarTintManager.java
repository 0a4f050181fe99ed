package com.torbedor.iReader.app.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.graphics.ColorUtils;

import app.util.NavigationBarUtil;

/**
 * Draws a coloured view behind the translucent status bar (and navigation bar) of an activity.
 * The views are added to the window's decor view; enabling a tint shows its view.
 */
public class SystemBarTintManager {

    public static final int DEFAULT_TINT_COLOR = 0x99000000;
    /**
     * Fade duration in ms when the status bar tint is shown or hidden with animation.
     */
    public static final int FADE_DURATION = 200;

    public Activity mActivity;
    public View mStatusBarTintView;
    public View mNavBarTintView;
    public boolean mStatusBarTintEnabled;
    public boolean mNavBarTintEnabled;
    public int mStatusBarTintColor = DEFAULT_TINT_COLOR;
    /**
     * A colour drawn over the tint, for example the reading brightness mask. 0 means none.
     */
    public int mMaskColor = 0;

    public SystemBarTintManager(Activity activity) {
        mActivity = activity;
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        Resources res = activity.getResources();

        mStatusBarTintView = new View(activity);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getInternalDimension(res, "status_bar_height"));
        statusParams.gravity = Gravity.TOP;
        mStatusBarTintView.setLayoutParams(statusParams);
        mStatusBarTintView.setBackgroundColor(mStatusBarTintColor);
        mStatusBarTintView.setVisibility(View.GONE);
        decorView.addView(mStatusBarTintView);

        int navigationBarHeight = NavigationBarUtil.getNavigationBarHeight(activity);
        if (navigationBarHeight > 0) {
            mNavBarTintView = new View(activity);
            FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, navigationBarHeight);
            navParams.gravity = Gravity.BOTTOM;
            mNavBarTintView.setLayoutParams(navParams);
            mNavBarTintView.setBackgroundColor(DEFAULT_TINT_COLOR);
            mNavBarTintView.setVisibility(View.GONE);
            decorView.addView(mNavBarTintView);
        }
    }

    private static int getInternalDimension(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintEnabled = enabled;
        mStatusBarTintView.animate().cancel();
        mStatusBarTintView.setAlpha(1f);
        mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the status bar tint, fading it when animate is set. maskColor is drawn over
     * the tint colour (0 for none).
     */
    public void setStatusBarTintEnabled(final boolean enabled, boolean animate, int maskColor) {
        mMaskColor = maskColor;
        applyStatusBarColor();
        if (!animate) {
            setStatusBarTintEnabled(enabled);
            return;
        }
        mStatusBarTintEnabled = enabled;
        mStatusBarTintView.animate().cancel();
        if (enabled) {
            if (mStatusBarTintView.getVisibility() != View.VISIBLE) {
                mStatusBarTintView.setAlpha(0f);
                mStatusBarTintView.setVisibility(View.VISIBLE);
            }
            mStatusBarTintView.animate().alpha(1f).setDuration(FADE_DURATION).withEndAction(null).start();
        } else {
            mStatusBarTintView.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (!mStatusBarTintEnabled) {
                        mStatusBarTintView.setVisibility(View.GONE);
                    }
                    mStatusBarTintView.setAlpha(1f);
                }
            }).start();
        }
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        mNavBarTintEnabled = enabled;
        if (mNavBarTintView != null) {
            mNavBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setStatusBarTintColor(int color) {
        mStatusBarTintColor = color;
        applyStatusBarColor();
    }

    public void setStatusBarTintResource(int resId) {
        setStatusBarTintColor(mActivity.getResources().getColor(resId));
    }

    private void applyStatusBarColor() {
        int color = mStatusBarTintColor;
        if (mMaskColor != 0) {
            color = ColorUtils.compositeColors(mMaskColor, color);
        }
        mStatusBarTintView.setBackgroundColor(color);
    }
}
