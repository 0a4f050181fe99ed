package com.torbedor.iReader.JNI.ui;

/**
 * Gives the engine the DRM token it needs to open a protected chapter. Called off the UI thread;
 * returns null when no token can be had.
 */
public interface JNITokenLoader {

	byte[] loadToken(int first, int second);
}
