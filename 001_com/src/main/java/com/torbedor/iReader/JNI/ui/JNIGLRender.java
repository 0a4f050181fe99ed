package com.torbedor.iReader.JNI.ui;

import android.graphics.RectF;

/**
 * A GL page surface the engine can hand the rectangles of its transparent areas to.
 */
public interface JNIGLRender {

	void addRectF(RectF rectF);

	void delRectF(RectF rectF);

	void clrShap();
}
