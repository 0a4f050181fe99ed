/*
 * Keeps a text view's background and text color in step with the reader's night-mode setting. Day
 * values are captured from the view's own state after the XML attributes are read, and night
 * values come from custom attributes or setters. applyNightMode picks one pair by reading the
 * current night flag from ConfigMgr. Registering with ThemeManager2 lets onThemeChanged reapply
 * that choice when the theme flips, and each setter that changes a day or night value reapplies it
 * at once.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

import theme.ThemeManager2;

public class NightTextView extends AppCompatTextView implements OnThemeChangedListener {

    public Drawable dayBackground = null;
    public Drawable nightBackground = null;
    public ColorStateList dayTextColor = null;
    public ColorStateList nightTextColor = null;
    /**
     * Read from XML; when true the view calls register on ThemeManager2, and needStore is then not
     * consulted in init.
     */
    public boolean autoRegister = false;
    public boolean needStore = false;

    public NightTextView(Context context) {
        this(context, null);
    }

    public NightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Attributes must be loaded before the flags are tested and before applyNightMode, which needs
     * the captured day values.
     */
    private void init(Context context, AttributeSet attrs) {
        loadAttributes(context, attrs);
        if (autoRegister) {
            ThemeManager2.getInstance().register(this);
        } else if (needStore) {
            ThemeManager2.getInstance().registerStored(this);
        }
        applyNightMode();
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.nightAttrs, 0, 0);
        nightTextColor = array.getColorStateList(R.styleable.nightAttrs_naNightTextColor);
        nightBackground = array.getDrawable(R.styleable.nightAttrs_naNightBackground);
        autoRegister = array.getBoolean(R.styleable.nightAttrs_naRegisterOnTheme, false);
        needStore = array.getBoolean(R.styleable.nightAttrs_naNeedStore, false);
        array.recycle();
        // These are captured after the superclass has applied the XML text color and background,
        // so they hold the day look before any night override is set.
        dayTextColor = getTextColors();
        dayBackground = getBackground();
    }

    /**
     * A null value for the current mode leaves the view as it is, so a view with no night
     * attributes keeps its day look in night mode.
     */
    private void applyNightMode() {
        boolean isNight = ConfigMgr.getInstance().getGeneralConfig().isReadNightMode();
        if (isNight) {
            if (nightBackground != null) {
                setBackgroundDrawable(nightBackground);
            }
            if (nightTextColor != null) {
                setTextColor(nightTextColor);
            }
        } else {
            if (dayBackground != null) {
                setBackgroundDrawable(dayBackground);
            }
            if (dayTextColor != null) {
                setTextColor(dayTextColor);
            }
        }
    }

    /**
     * The passed flag is ignored and ConfigMgr is read again, so the view follows the stored
     * setting.
     */
    @Override
    public void onThemeChanged(boolean isNight) {
        applyNightMode();
    }

    /**
     * A new resource is treated as the day background; in night mode the night background, if one
     * is set, replaces it straight away.
     */
    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        dayBackground = getBackground();
        applyNightMode();
    }

    /**
     * Only the int overload is overridden, and applyNightMode calls the ColorStateList overload,
     * so this does not recurse.
     */
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        dayTextColor = getTextColors();
        applyNightMode();
    }

    /**
     * Passing false only clears the flag; no unregister call is made.
     */
    public void setNeedStore(boolean needStore) {
        this.needStore = needStore;
        if (needStore) {
            ThemeManager2.getInstance().registerStored(this);
        }
    }

    public void setNightBackground(Drawable drawable) {
        this.nightBackground = drawable;
        applyNightMode();
    }

    /**
     * The color is wrapped as a single-state list, so pressed or disabled states show the same
     * color.
     */
    public void setNightTextColor(int color) {
        this.nightTextColor = ColorStateList.valueOf(color);
        applyNightMode();
    }
}
