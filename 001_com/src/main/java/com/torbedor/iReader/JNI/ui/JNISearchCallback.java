package com.torbedor.iReader.JNI.ui;

/**
 * Results of an engine search, reported from the search thread: the start, each hit with its
 * positions and a summary of the text around it, and the end (eof when the book's end or start
 * was reached, with the index of the chapter the search stopped in).
 */
public interface JNISearchCallback {

	void onSearchStart();

	void onFind(String startPos, String endPos, String summary);

	void onSearchEnd(boolean eof, int chapIndex);
}
