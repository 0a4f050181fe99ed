/*
 * FrameLayout that shows one background by day and another by night, chosen by the reading
 * night-mode flag in ConfigMgr when it is built and on every theme change. The day background
 * follows the XML and any later setBackground, setBackgroundColor or setBackgroundResource call.
 * The night one comes from nvNightBackground or setNightBackground. It joins ThemeManager2 only
 * when needStore holds: as a listener if nvRegisterOnTheme is also set, otherwise as a store
 * listener.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

import theme.ThemeManager2;

/**
 * @see R.styleable#NightView
 */
public class NightFrameLayout extends FrameLayout implements OnThemeChangedListener {

    public Drawable normalBackground = null;
    public Drawable nightBackground = null;

    public boolean registerAsListener = false;

    public boolean needStore = false;

    public NightFrameLayout(Context context) {
        this(context, null);
    }

    public NightFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NightFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);

        // needStore() is public and can be overridden, so a subclass can make the view register
        // without the attribute.
        if (needStore || needStore()) {
            if (registerAsListener) {
                ThemeManager2.getInstance().addListener(this);
            } else {
                ThemeManager2.getInstance().addStoreListener(this);
            }
        }
        applyBackground();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttrs =
                context.obtainStyledAttributes(attrs, R.styleable.NightView, 0, 0);

        // 夜间背景
        nightBackground = styledAttrs.getDrawable(R.styleable.NightView_nvNightBackground);

        registerAsListener =
                styledAttrs.getBoolean(R.styleable.NightView_nvRegisterOnTheme, false);
        needStore = styledAttrs.getBoolean(R.styleable.NightView_nvNeedStore, false);
        styledAttrs.recycle();

        // Captured after inflation, so it holds the XML background, which serves as the day value.
        normalBackground = getBackground();
    }

    /**
     * Without a night background the day one stays at night. setBackgroundDrawable does not pass
     * through the setBackground override, so the night drawable never replaces normalBackground.
     */
    private void applyBackground() {
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) // 夜间
        {
            if (nightBackground != null) {
                setBackgroundDrawable(nightBackground);
            }
        } else // 正常
        {
            if (normalBackground != null) {
                setBackgroundDrawable(normalBackground);
            }
        }
    }

    @Override
    public void onThemeChanged(boolean likeNight) {
        applyBackground();
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        normalBackground = getBackground();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Goes through setBackground so the color is kept as the day background.
        setBackground(new ColorDrawable(color));
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        normalBackground = getBackground();
    }

    public boolean needStore() {
        return needStore;
    }

    public void setNightBackground(Drawable nightBackground) {
        this.nightBackground = nightBackground;

        applyBackground();
    }

    public void setNightBackground(int resId) {
        Drawable drawable = new ColorDrawable(resId);
        setNightBackground(drawable);
    }
}
