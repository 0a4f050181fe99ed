package com.torbedor.iReader.JNI.ui;

/**
 * An ad the reader hands the engine to place in a page.
 */
public class JNIAdItem {
}
