/*
 * Darkens a text view with a translucent black fill while mEnableNight is set.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torbedor.iReader.read.Config.ConfigMgr;

public class NightShadowTextView extends TextView {

	public int shadowColor;

	public NightShadowTextView(Context context) {
		super(context);
		initColor();
	}

	public NightShadowTextView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initColor();
	}

	public NightShadowTextView(Context context, @Nullable AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initColor();
	}

	private void initColor() {
		shadowColor = Color.argb(Math.round(153f), 0, 0, 0);
	}

	/**
	 * drawColor fills the whole clip after the text is drawn, so text and background are both
	 * dimmed; a mode change shows only on the next redraw.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
			canvas.drawColor(shadowColor);
		}
	}

}
