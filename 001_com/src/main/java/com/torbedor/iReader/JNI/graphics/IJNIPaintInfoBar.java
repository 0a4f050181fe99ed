package com.torbedor.iReader.JNI.graphics;

import android.graphics.Canvas;

import com.torbedor.iReader.JNI.ui.JNIInformation;
import com.torbedor.iReader.JNI.ui.JNIInformationbarArea;

/**
 * Draws a page's info bars for the engine.
 */
public interface IJNIPaintInfoBar {

	void drawToCanvas(JNIInformation information, Canvas canvas, JNIInformationbarArea info, boolean needClear);

	/** color is the page's text colour; colorLightPercent how light the page is. */
	void setPaintParam(int color, float colorLightPercent);
}
