package com.torbedor.iReader.JNI.ui;

/**
 * Two strings the engine attaches to a message it posts to the reader's handler.
 */
public class JNIMessageStrs {

	public String str1;
	public String str2;
}
