package com.torbedor.iReader.JNI.ui;

/**
 * GL render events of a JNIBookView, called on the GL thread.
 */
public interface JNIBookViewCallback {

	void onSurfaceCreated();

	void onSurfaceChanged(int width, int height);

	void onDrawFrame();
}
