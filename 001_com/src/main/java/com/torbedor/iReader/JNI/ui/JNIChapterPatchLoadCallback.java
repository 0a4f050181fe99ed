package com.torbedor.iReader.JNI.ui;

import java.util.List;

/**
 * Asked by the engine for the blocks and ads to show at the foot of a chapter; null for none.
 */
public interface JNIChapterPatchLoadCallback {

	List<JNIChapterPatchItem> loadChapterFooter(int catalogIndex);

	JNIAdItem[] loadChapterFooterAdItem(int catalogIndex);
}
