/*
 * Covers a relative layout with a black mask at alpha 153 while ConfigMgr's mEnableNight is set,
 * unless setSwitch(false) has turned it off, and asks SystemBarUtil to recolor the navigation bar
 * whenever the mode differs from the last draw.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.thirdplatform.barcode.widget.ThemeRelativeLayout;

public class NightShadowRelativeLayout extends ThemeRelativeLayout {

    public Paint shadowPaint;

    public boolean switchOn;

    public Boolean lastNightMode = null;

	public NightShadowRelativeLayout(Context context) {
		super(context);
        initShadow();
    }

    public NightShadowRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initShadow();
    }

    public NightShadowRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initShadow();
    }

    private void initShadow() {
        lastNightMode = null;
        switchOn = true;
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.argb(Math.round(153f), 0, 0, 0));
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // A Throwable from drawing the children is printed and swallowed, so the mask and
        // navigation bar update still run for this frame.
        try {
            super.dispatchDraw(canvas);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (switchOn) {
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                canvas.drawRect(0, 0, getWidth(), getHeight(), shadowPaint);
            }
        }
        // lastNightMode starts null, so the first draw always adjusts the navigation bar, whatever
        // the switch says.
        if (lastNightMode == null || lastNightMode.booleanValue() != ConfigMgr.getInstance()
                .getGeneralConfig().mEnableNight) {
            SystemBarUtil.adjustNavigationBarColorForDayOrNightMode(this);
            lastNightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        }
    }

    /**
     * Takes effect on the next draw; nothing is invalidated here.
     */
    public void setSwitch(boolean on) {
        switchOn = on;
    }
}
