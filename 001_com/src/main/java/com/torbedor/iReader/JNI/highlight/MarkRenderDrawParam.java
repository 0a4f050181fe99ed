package com.torbedor.iReader.JNI.highlight;

import android.graphics.RectF;

/**
 * One mark the engine asks the draw callback to paint: its id and type with one rect
 * (markId, markType, markRect), or a set of annotation rects with their mark ids and line states
 * (markRects, markIDs, lineStates, lineMarkCount).
 */
public class MarkRenderDrawParam {

	public long markId;
	public int markType;
	public RectF markRect;

	public RectF[] markRects;
	public long[] markIDs;
	public int[] lineStates;
	public int lineMarkCount;
}
