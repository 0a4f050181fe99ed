package listener;

import android.view.View;

import com.torbedor.iReader.JNI.parser.ChapterItem;

/**
 * Told when a chapter row of a chapter list is tapped. chapter is null when the row's chapter
 * is no longer in the list.
 */
public interface OnChapterClickListener {

    void onChapterClick(ChapterItem chapter, View view);
}
