package com.torbedor.iReader.JNI.highlight;

import android.graphics.RectF;

/**
 * Where a selection starts and ends on the page: the first and last character cells (mark rects)
 * and the lines they sit on (line rects).
 */
public class MarkLineInfo {

	public RectF topMarkRect = new RectF();
	public RectF bottomMarkRect = new RectF();
	public RectF topLineRect = new RectF();
	public RectF bottomLineRect = new RectF();
	public boolean isVerticalLayout;
}
