package com.torbedor.iReader.JNI.ui;

/**
 * An HTML page the reader hands the engine to show in place of book text: its bytes (UTF-8), or
 * the path of a file holding it.
 */
public class JNIHtmlItem {

	public byte[] htmlData;
	public String htmlPath;
}
