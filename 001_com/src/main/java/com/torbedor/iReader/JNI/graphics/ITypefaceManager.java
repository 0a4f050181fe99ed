package com.torbedor.iReader.JNI.graphics;

import android.graphics.Typeface;

/**
 * Finds the typefaces the engine lays text out with.
 */
public interface ITypefaceManager {

	Typeface getTypeFace(String fontName, int fontType);

	boolean isSystemFontSupport(String typefaceName);

	boolean isHyFontSupport(String typefaceName);

	String getHyFontPath(String typeface);
}
