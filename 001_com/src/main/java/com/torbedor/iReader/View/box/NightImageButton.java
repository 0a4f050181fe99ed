/*
 * ImageButton that tints its image with a color filter chosen on each dispatchDraw: the night
 * color when the reading night-mode flag in ConfigMgr is set, the day color otherwise. Both colors
 * come from the NightView attributes and default to white. onThemeChanged and setColorNight only
 * invalidate and leave the choice to the next draw.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

import theme.ThemeManager2;

public class NightImageButton extends ImageButton implements OnThemeChangedListener {

    /**
     * White means no night tint: at night dispatchDraw sets no filter while this is still white.
     */
    public int nightColor = Color.WHITE;
    public int normalColor = Color.WHITE;
    public boolean registerAsListener = false;

    public NightImageButton(Context context) {
        this(context, null);
    }

    public NightImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NightImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private final void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttrs =
                context.obtainStyledAttributes(attrs, R.styleable.NightView, 0, 0);
        nightColor = styledAttrs.getColor(R.styleable.NightView_nvNightColor, Color.WHITE);
        normalColor = styledAttrs.getColor(R.styleable.NightView_nvDayColor, Color.WHITE);
        registerAsListener =
                styledAttrs.getBoolean(R.styleable.NightView_nvRegisterOnTheme, false);
        styledAttrs.recycle();

        if (registerAsListener) {
            ThemeManager2.getInstance().removeListener(this);
        } else {
            ThemeManager2.getInstance().removeListener(this);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            // With a white night color the filter from before stays in place, including a day tint
            // set on an earlier draw.
            if (nightColor != Color.WHITE) {
                setColorFilter(nightColor);
            }
        } else {
            // -1 is white (0xFFFFFFFF), so a white or unset day color becomes a transparent
            // filter, which leaves the image unchanged under the default SRC_ATOP mode.
            setColorFilter(normalColor == -1 ? Color.TRANSPARENT : normalColor);
        }
    }

    @Override
    public void onThemeChanged(boolean likeNight) {
        invalidate();
    }

    /**
     * onThemeChanged ignores the true passed to it; the new color takes effect on the redraw it
     * requests.
     */
    public void setColorNight(int color) {
        nightColor = color;
        onThemeChanged(true);
    }

}
