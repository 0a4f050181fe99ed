package com.torbedor.iReader.JNI.highlight;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.torbedor.iReader.JNI.controler.PageView;
import com.torbedor.iReader.JNI.ui.JNIAdItem;

/**
 * What the engine asks the reader to draw on a page (marks, the selection, handles, the
 * magnifier, decorations) and the selection events it reports while drawing.
 */
public interface ICoreDrawCallback {

	void drawPageBegin();

	void drawPageEnd();

	/** Marks drawn under the text, e.g. search hits (markType -2). */
	void drawBeforeRend(Canvas canvas, MarkRenderDrawParam drawParam);

	/** Marks drawn over the text: underlines, marker pen, waves and annotations. */
	void drawAfterRend(Canvas canvas, MarkRenderDrawParam drawParam);

	/** One line piece of the current selection. */
	void drawSelectRend(Canvas canvas, RectF select, RectF src, int drawflag);

	/** The selection handles. */
	void drawHand(Canvas canvas);

	/** begin and end are the positions of the page's first and last character. */
	void drawDecorationAfterDrawPage(Canvas canvas, String begin, String end);

	RectF drawParagraphTrigger(Canvas canvas, MarkRenderDrawParam drawParam);

	RectF drawActionTrigger(Canvas canvas, MarkRenderDrawParam drawParam);

	void drawActiveImageEffect(Canvas canvas, RectF cutrect);

	void drawGalleryImageEffect(Canvas canvas, RectF cutrect, int index, int pageCount);

	void drawMagnifier(Bitmap bitmap, Canvas canvas, int x, int y, float magniScale);

	void drawMagnifierView(View view, Canvas canvas, int x, int y, float magniScale);

	void drawPicture(Canvas canvas);

	Picture getPicture();

	void drawTurnPageArea(Canvas canvas);

	void onDrawPageAdItem(PageView pageView, JNIAdItem item);

	void correctMarkParargaphAttrBeforeDrawPage(int chapterIndex, long markId, int lineStart, int pos, int paragraphOffset);

	/** Where the selection now runs; showFlag says which handles to show. */
	void setPoints(PointF touchPointF, MarkLineInfo info, int showFlag);

	/** type is one of HighLighter's SHOW_WINDOW, CLOSE_WINDOW, CREATE_HIGHLIGHT, SHOW_TOAST_CONTENT_LIMIT. */
	void notifyJavaHighlighter(int type);

	void setSelectModeByIndex(int index);

	void setHighlightTurnPagePoints(float startX, float startY, float endX, float endY);

	void setPageClipRect(RectF rect);

	void setDrawVisibility(boolean visibility);

	void requestRefreshView();

	boolean isSupportDict();
}
