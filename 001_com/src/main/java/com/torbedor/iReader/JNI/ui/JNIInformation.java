package com.torbedor.iReader.JNI.ui;

/**
 * What the info bars of a page show: book and chapter names, page index and count (-1 while
 * paging, -2 for none, -3 to hide both bars), read percent (0..1), battery level, the page's
 * colour and the count of ideas on the page.
 */
public class JNIInformation {

	public String mBookName;
	public String mChapName;
	public int mPageIndex;
	public int mPageCount;
	public float mReadPercent;
	public float mPowerPercent;
	public int mPageColor;
	public String mIdeaCount;
}
