package com.torbedor.iReader.JNI.ui;

/**
 * Two strings the engine attaches to a message it posts to the reader's handler.
 */
public class JNIMessageStrs {

	public String str1;
	public String str2;

	public JNIMessageStrs() {
	}

	public JNIMessageStrs(String str1, String str2) {
		this.str1 = str1;
		this.str2 = str2;
	}
}
