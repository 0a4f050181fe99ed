/*
 * Turns a chapter list into the engine's catalog. applyChapters clears the catalog and writes a
 * start record with the total and current page counts. It then adds an item record and a data
 * record for each SerialEpubChapterItem, and closes the catalog with addCatalogOver.
 */
package tts2;

import android.text.TextUtils;

import app.reader.notes.BookSession;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.tools.LOG;

import java.util.List;

public class CatalogLoader extends ChapterLoader {

    public CatalogLoader(BookSession session) {
        super(session);
    }

    /**
     * Parses trimmed integers. Null or empty input gives null, and an entry that doesn't parse
     * becomes -1, e.g. {"12"," x","30"} gives [12, -1, 30].
     */
    public static int[] parseIntArray(String[] temp) {

        if (temp == null || temp.length == 0) {
            return null;
        }
        int[] result = new int[temp.length];
        for (int i = 0; i < temp.length; i++) {
            try {
                result[i] = Integer.parseInt(temp[i].trim());
            } catch (NumberFormatException ignored) {
                result[i] = -1;
            }
        }
        return result;
    }

    @Override
    public boolean applyChapters(List<ChapterItem> list) {
        int cnt = list.size();
        // An empty list returns false and leaves the engine's existing catalog untouched.
        if (cnt <= 0) {
            return false;
        }
        engine.clearCatalogList();
        engine.addCatalogStart(readerContext.getTotalPageCount(), readerContext.getPageCount());
        for (int i = 0; i < cnt; i++) {
            ChapterItem chapterItem = list.get(i);
            // Items of any other type are skipped and get no catalog entry.
            if (chapterItem != null && chapterItem instanceof SerialEpubChapterItem) {
                final SerialEpubChapterItem chapter = (SerialEpubChapterItem) chapterItem;
                engine.addCatalogItem(chapter.mName, chapter.mWordCount, chapter.getChapIndex()
                        , chapter.getEditVersion(), chapter.isDeleted());
                // A null file list becomes one empty entry, because splitting an empty string on
                // ";" yields a single empty string.
                if (chapter.mChapFiles == null) {
                    chapter.mChapFiles = "";
                }
                // Word counts and sizes go to the engine as null when their string is empty, not
                // as an empty array.
                engine.addCatalogData(chapter.getChapIndex(), chapter.mLevel, chapter.mChapFiles.split(";")
                        , TextUtils.isEmpty(chapter.mChapWords) ? null : parseIntArray(chapter.mChapWords.split(";"))
                        , TextUtils.isEmpty(chapter.mChapSizes) ? null : parseIntArray(chapter.mChapSizes.split(";")));
            }
        }
        engine.addCatalogOver();
        LOG.D("tts_catalog","catalog finish");
        return true;
    }
}
