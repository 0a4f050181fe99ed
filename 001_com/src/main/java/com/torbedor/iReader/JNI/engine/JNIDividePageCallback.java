package com.torbedor.iReader.JNI.engine;

/**
 * Progress of the engine dividing the whole book into pages.
 */
public interface JNIDividePageCallback {

	void onStart();

	/** progress runs from 0 to 100. */
	void onChange(int progress);

	void onEnd();
}
