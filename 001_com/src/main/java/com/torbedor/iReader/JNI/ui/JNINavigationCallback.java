package com.torbedor.iReader.JNI.ui;

/**
 * Told when a jump to another place in the book has been laid out and shown.
 */
public interface JNINavigationCallback {

	void onNavigationSuccess();
}
