package com.torbedor.iReader.JNI.engine;

/**
 * One piece of book text as the engine hands it out for reading aloud: the text and the
 * positions where it starts and ends.
 */
public class JNIPositionContent {

	public String posStart;
	public String posEnd;
	public String content;

	public JNIPositionContent(String posStart, String posEnd, String content) {
		this.posStart = posStart;
		this.posEnd = posEnd;
		this.content = content;
	}

	@Override
	public String toString() {
		return "[" + posStart + " - " + posEnd + "] " + content;
	}
}
