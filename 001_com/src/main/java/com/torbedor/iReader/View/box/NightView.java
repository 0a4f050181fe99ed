/*
 * Switches a plain view's background between a day drawable and a night drawable according to the
 * night flag in ConfigMgr. Registration with ThemeManager2 happens only when needStore is set, and
 * autoRegister then chooses between register and registerStored. onThemeChanged reapplies the
 * choice. The background setters record the new drawable as the day background but do not reapply
 * the mode.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

import theme.ThemeManager2;

public class NightView extends View implements OnThemeChangedListener {

    public Drawable dayBackground = null;
    public Drawable nightBackground = null;
    public boolean autoRegister = false;
    public boolean needStore = false;

    public NightView(Context context) {
        this(context, null);
    }

    public NightView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NightView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    //init,load-->register-->apply
    private void init(Context context, AttributeSet attrs) {
        loadAttributes(context, attrs);
        // With needStore false the view is never registered, whatever autoRegister says, so it
        // only takes the mode current at construction or at later setNightBackground calls.
        if (needStore) {
            if (autoRegister) {
                ThemeManager2.getInstance().register(this);
            } else {
                ThemeManager2.getInstance().registerStored(this);
            }
        }
        applyNightMode();
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.nightAttrs, 0, 0);
        nightBackground = array.getDrawable(R.styleable.nightAttrs_naNightBackground);
        autoRegister = array.getBoolean(R.styleable.nightAttrs_naRegisterOnTheme, false);
        needStore = array.getBoolean(R.styleable.nightAttrs_naNeedStore, false);
        array.recycle();
        // This is taken after super() has applied any XML background, so it holds the day look.
        dayBackground = getBackground();
    }

    private void applyNightMode() {
        boolean isNight = ConfigMgr.getInstance().getGeneralConfig().isReadNightMode();
        if (isNight) {
            if (nightBackground != null) {
                setBackgroundDrawable(nightBackground);
            }
        } else {
            if (dayBackground != null) {
                setBackgroundDrawable(dayBackground);
            }
        }
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        applyNightMode();
    }

    /**
     * This does not reapply night mode, so in night mode a call here shows the day drawable until
     * the next theme change or setNightBackground call.
     */
    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        dayBackground = getBackground();
    }

    /**
     * The call goes through setBackground, so a plain color is also recorded as the day
     * background.
     */
    @Override
    public void setBackgroundColor(int color) {
        setBackground(new ColorDrawable(color));
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        dayBackground = getBackground();
    }

    public void setNightBackground(Drawable drawable) {
        this.nightBackground = drawable;
        applyNightMode();
    }

    /**
     * Wraps the color in a ColorDrawable and takes the same path as the drawable overload.
     */
    public void setNightBackground(int color) {
        setNightBackground(new ColorDrawable(color));
    }
}
