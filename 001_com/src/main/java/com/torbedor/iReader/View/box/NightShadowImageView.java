/*
 * Covers an image view with a fixed translucent black rectangle while reading night mode is on.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.read.Config.ConfigMgr;

public class NightShadowImageView extends ImageView {

    public Paint shadowPaint;

	public NightShadowImageView(Context context) {
		super(context);
		initPaint();
	}

	public NightShadowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public NightShadowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}
	
	private void initPaint()
	{
		shadowPaint = new Paint();
		shadowPaint.setAntiAlias(true);
		// Math.round(114.75f) is 115, the mask alpha NightReadFrameLayout uses at full night.
		shadowPaint.setColor(Color.argb(Math.round(114.75f), 0, 0, 0));
	}

	/**
	 * View.draw calls dispatchDraw after onDraw, so the rectangle lies over the image and
	 * background; mode changes show on the next redraw.
	 */
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), shadowPaint);
		}
	}
}
