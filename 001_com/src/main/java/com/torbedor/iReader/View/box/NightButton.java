/*
 * Button that swaps its background and text color between a day set and a night set when it is
 * built and on each theme change. The choice follows the reading night-mode flag in ConfigMgr, not
 * the flag passed to onThemeChanged. Day values come from the inflated state, night values from
 * the NightView attributes, and nvNeedStore and nvRegisterOnTheme decide how it joins
 * ThemeManager2.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

import theme.ThemeManager2;

/**
 * @see R.styleable#NightView
 */
public class NightButton extends AppCompatButton implements OnThemeChangedListener {

    /**
     * Day background, kept current by the background overrides below, so day mode restores
     * whatever the app set last.
     */
    public Drawable normalBackground = null;
    public Drawable nightBackground = null;
    public ColorStateList normalTextColor = null;
    public ColorStateList nightTextColor = null;

    public boolean registerAsListener = false;

    public boolean needStore = false;

    public NightButton(Context context) {
        this(context, null);
    }

    public NightButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);

        // ThemeManager2 is touched only when needStore is set; registerAsListener then chooses a
        // lasting listener over a store listener.
        if (needStore) {
            if (registerAsListener) {
                ThemeManager2.getInstance().addListener(this);
            } else {
                ThemeManager2.getInstance().addStoreListener(this);
            }
        }
        applyThemeColors();
    }

    /**
     * Runs before applyThemeColors, so the text colors and background read here are the XML day
     * values, taken before any night value is applied.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttrs =
                context.obtainStyledAttributes(attrs, R.styleable.NightView, 0, 0);
        nightTextColor = styledAttrs.getColorStateList(R.styleable.NightView_nvNightTextColor);

        // 夜间背景
        nightBackground = styledAttrs.getDrawable(R.styleable.NightView_nvNightBackground);

        registerAsListener =
                styledAttrs.getBoolean(R.styleable.NightView_nvRegisterOnTheme, false);
        needStore = styledAttrs.getBoolean(R.styleable.NightView_nvNeedStore, false);
        styledAttrs.recycle();

        normalTextColor = getTextColors();
        normalBackground = getBackground();
    }

    /**
     * A missing night or day value leaves the current one showing. setBackgroundDrawable does not
     * pass through the setBackground override, so showing the night drawable never overwrites
     * normalBackground.
     */
    private void applyThemeColors() {
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) // 夜间
        {
            if (nightBackground != null) {
                setBackgroundDrawable(nightBackground);
            }

            if (nightTextColor != null) {
                setTextColor(nightTextColor);
            }
        } else // 正常
        {
            if (normalBackground != null) {
                setBackgroundDrawable(normalBackground);
            }

            if (normalTextColor != null) {
                setTextColor(normalTextColor);
            }
        }
    }

    @Override
    public void onThemeChanged(boolean likeNight) {
        applyThemeColors();
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        normalBackground = getBackground();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Routes through setBackground so that a plain color also becomes the day background.
        setBackground(new ColorDrawable(color));
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        normalBackground = getBackground();
    }

}
