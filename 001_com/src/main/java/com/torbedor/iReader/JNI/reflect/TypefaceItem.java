package com.torbedor.iReader.JNI.reflect;

import android.graphics.Typeface;

import java.io.File;

/**
 * A loaded typeface and the font file it came from.
 */
public class TypefaceItem {

	public File file;
	public Typeface tf;
}
