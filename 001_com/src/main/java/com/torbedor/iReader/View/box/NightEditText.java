/*
 * EditText that switches its background, text color and hint color between day and night values,
 * reading the night-mode flag from ConfigMgr each time the theme is applied. Day values come from
 * the inflated state and from later setTextColor(int) and setBackgroundResource calls, which
 * reapply the theme at once. Night values come from the NightView attributes or the setNight
 * setters.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

import theme.ThemeManager2;

/**
 * @see R.styleable#NightView
 */
public class NightEditText extends AppCompatEditText implements OnThemeChangedListener {

    public Drawable normalBackground = null;
    public Drawable nightBackground = null;
    public ColorStateList normalTextColor = null;
    public ColorStateList normalHintColor = null;

    public ColorStateList nightTextColor = null;
    public ColorStateList nightHintColor = null;

    public boolean registerAsListener = false;

    public boolean needStore = false;

    public NightEditText(Context context) {
        this(context, null);
    }

    public NightEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NightEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);

        // Only nvRegisterOnTheme adds this view as a ThemeManager2 listener; with nvNeedStore
        // alone the view is removed from it instead.
        if (registerAsListener) {
            ThemeManager2.getInstance().addListener(this);
        } else if (needStore) {
            ThemeManager2.getInstance().removeListener(this);
        }

        applyThemeColors();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttrs =
                context.obtainStyledAttributes(attrs, R.styleable.NightView, 0, 0);
        nightTextColor = styledAttrs.getColorStateList(R.styleable.NightView_nvNightTextColor);
        nightHintColor = styledAttrs.getColorStateList(R.styleable.NightView_nvNightHintColor);

        // 夜间背景
        nightBackground = styledAttrs.getDrawable(R.styleable.NightView_nvNightBackground);

        registerAsListener =
                styledAttrs.getBoolean(R.styleable.NightView_nvRegisterOnTheme, false);
        needStore = styledAttrs.getBoolean(R.styleable.NightView_nvNeedStore, false);
        styledAttrs.recycle();

        // Read after the attributes and before any night value is applied, so these hold the XML
        // day colors and background.
        normalTextColor = getTextColors();
        normalHintColor = getHintTextColors();
        normalBackground = getBackground();
    }

    /**
     * Null night values leave the current value showing, and no override here records backgrounds
     * set through setBackgroundDrawable, so a night drawable never becomes the day background.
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

            if (nightHintColor != null) {
                setHintTextColor(nightHintColor);
            }
        } else // 正常
        {
            if (normalBackground != null) {
                setBackgroundDrawable(normalBackground);
            }

            if (normalTextColor != null) {
                setTextColor(normalTextColor);
            }

            if (normalHintColor != null) {
                setHintTextColor(normalHintColor);
            }
        }
    }

    @Override
    public void onThemeChanged(boolean likeNight) {
        applyThemeColors();
    }

    /**
     * Stores the color as the new day color, then reapplies the theme, so in night mode with a
     * night text color the night color still shows. Example: setTextColor(red) at night keeps
     * nightTextColor, and red appears after switching to day.
     */
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        normalTextColor = getTextColors();
        applyThemeColors();
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        normalBackground = getBackground();
        applyThemeColors();
    }

    /**
     * Setting true removes this view from ThemeManager2's listeners; setting false changes only
     * the field.
     */
    public void setNeedStore(boolean needStore) {
        this.needStore = needStore;

        if (needStore) {
            ThemeManager2.getInstance().removeListener(this);
        }
    }

    public void setNightBackground(Drawable nightBackground) {
        this.nightBackground = nightBackground;
        applyThemeColors();
    }

    /**
     * Wraps one color as a state list, so every state uses it.
     */
    public void setNightTextColor(int color) {
        nightTextColor = ColorStateList.valueOf(color);
        applyThemeColors();
    }
}
