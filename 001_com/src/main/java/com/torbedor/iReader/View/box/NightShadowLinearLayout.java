/*
 * Overlays a translucent black rectangle, optionally with rounded corners, on a linear layout
 * while reading night mode is on, and asks SystemBarUtil to recolor the navigation bar whenever
 * the mode differs from the last draw.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.extension.view.ThemeLinearLayout;

public class NightShadowLinearLayout extends ThemeLinearLayout {

    public Paint shadowPaint;
    public RectF shadowRect;
    public float rx;
    public float ry;
    public Boolean lastNightMode = null;
    /**
     * Once set on the canvas in dispatchDraw, forces anti-aliasing and bitmap filtering on the
     * paints drawn after it.
     */
    public PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);

	public NightShadowLinearLayout(Context context) {
		super(context);
        initShadow();
    }

    public NightShadowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initShadow();
    }

    public NightShadowLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initShadow();
    }

    private void initShadow() {
        lastNightMode = null;
        shadowPaint = new Paint();
        shadowPaint.setColor(Color.argb(Math.round(114.75f), 0, 0, 0));

        shadowRect = new RectF();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        canvas.setDrawFilter(drawFilter);
        boolean nightmode = ConfigMgr.getInstance().getGeneralConfig().isReadNightMode();
        if (nightmode) {
            shadowRect.set(0, 0, getWidth(), getHeight());
            // Both radii zero, the default, draws a plain rectangle; any nonzero radius draws a
            // rounded one.
            if (rx == 0 && ry == 0) {
                canvas.drawRect(shadowRect, shadowPaint);
            } else {
                canvas.drawRoundRect(shadowRect, rx, ry, shadowPaint);
            }
        }

        // lastNightMode starts null, so the first draw always adjusts the navigation bar.
        if (lastNightMode == null || lastNightMode.booleanValue() != nightmode) {
            SystemBarUtil.adjustNavigationBarColorForDayOrNightMode(this);
            lastNightMode = nightmode;
        }

    }

    /**
     * Also turns on anti-aliasing and filtering on the paint for smoother corners; no redraw is
     * posted, so new radii show on the next draw.
     */
    public void setRxRy(float rx, float ry) {
        this.rx = rx;
        this.ry = ry;
        if (shadowPaint != null) {
            shadowPaint.setAntiAlias(true);
            shadowPaint.setFilterBitmap(true);
        }
    }

}
