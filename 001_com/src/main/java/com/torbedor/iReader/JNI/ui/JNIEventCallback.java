package com.torbedor.iReader.JNI.ui;

import android.graphics.RectF;

/**
 * Page events the engine reports to the reader, and the extra content it asks the reader for
 * while laying out a page (ads, fee pages, idea counts). The load calls return null when the
 * reader has nothing to add.
 */
public interface JNIEventCallback {

	enum EventType {
		EventTypeShow(0), EventTypeHide(1);

		public final int value;

		EventType(int value) {
			this.value = value;
		}
	}

	/**
	 * A page event: type is an EventType value; eventTypeId, chapIndex, componentPos and eventArg
	 * tell which page and which part of it.
	 */
	void onPageEventChange(int type, int eventTypeId, int chapIndex, int componentPos, int eventArg);

	/**
	 * The number of ideas between percent startPercent of chapter chapIndex and percent endPercent of chapter
	 * endChapIndex, as text for the info bar.
	 */
	String onLoadInformationIdeaCountEvent(int chapIndex, float startPercent, int endChapIndex, float endPercent);

	JNIAdItem onLoadPageAdItem(int first, int second, int third, int fourth, RectF firstRect, RectF secondRect, int type, boolean flag);

	JNIHtmlItem onLoadFeeHtml(int index);

	JNIHtmlItem onLoadPageAdHtml(int first, int second, RectF firstRect, RectF secondRect, int type, boolean flag);

	JNIHtmlItem onLoadPagePatchHtml(int first, int second, boolean firstFlag, boolean secondFlag);
}
