package com.torbedor.iReader.JNI.ui;

/**
 * Where a page's info bars go: the horizontal extent, the top of the top bar and of the bottom
 * bar, the heights of both, and which bars to show (bit 0 top, bit 1 bottom).
 */
public class JNIInformationbarArea {

	public int mLeft;
	public int mRight;
	public int mWidth;
	public int mTop;
	public int mBottom;
	public int mBarHeightT;
	public int mBarHeightB;
	public int mShowBarFlag;
}
