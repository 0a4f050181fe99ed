package com.torbedor.iReader.JNI;

import android.content.pm.Signature;

/**
 * Values the app hands the native side once at start-up.
 */
public class Jni {

	/** The app's signing certificate, set by APP.initSignature. */
	public static Signature ac;
}
