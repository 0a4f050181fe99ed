package com.torbedor.iReader.JNI.ui;

import android.graphics.Point;

/**
 * Two extra ints the engine attaches to a message, beside the message's own arg1 and arg2.
 */
public class JNIMessageInts extends Point {
}
