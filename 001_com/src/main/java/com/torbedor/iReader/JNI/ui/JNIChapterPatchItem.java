package com.torbedor.iReader.JNI.ui;

/**
 * An extra block the reader hands the engine to show at the foot of a chapter.
 */
public class JNIChapterPatchItem {
}
