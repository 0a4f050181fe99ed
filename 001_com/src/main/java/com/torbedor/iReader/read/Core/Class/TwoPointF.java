package com.torbedor.iReader.read.Core.Class;

import android.graphics.PointF;

/**
 * Two points on the page, e.g. where a selection starts and where it ends.
 */
public class TwoPointF {

	public PointF mPoint1 = new PointF();
	public PointF mPoint2 = new PointF();

	/**
	 * Straight-line distance between the two points.
	 */
	public float getDistance() {
		return getDistanceOf(mPoint1.x, mPoint1.y, mPoint2.x, mPoint2.y);
	}

	/**
	 * Straight-line distance between (x1, y1) and (x2, y2).
	 */
	public static float getDistanceOf(float x1, float y1, float x2, float y2) {
		return PointF.length(x2 - x1, y2 - y1);
	}
}
