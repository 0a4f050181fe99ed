/*
 * Base for books whose engine may ask for chapter footer items. It registers itself as the
 * engine's chapter-patch callback before each open and answers both footer requests with null.
 */
package app.reader.notes;

import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.util.List;

public abstract class ChapterPatchBook extends BookNoteReader implements
        JNIChapterPatchLoadCallback {
    public static final int CHAPTER_PATCH_TIMEOUT = 15000;

    public ChapterPatchBook(String path) {
        super(path);
    }

    @Override
    public List<JNIChapterPatchItem> loadChapterFooter(int catalogIndex) {
        return null;
    }

    @Override
    public JNIAdItem[] loadChapterFooterAdItem(int catalogIndex) {
        return null;
    }


    /**
     * Reports the catalog index for OEB and serialized epub books, with a negative mapping clamped
     * to 0, so -1 gives 0.
     */
    @Override
    public int getCurrentChapterIndex() {
        if (engine == null) {
            return 0;
        }
        int index = super.getCurrentChapterIndex();
        if (engine.getBookInfo() != null &&
                (engine.getBookInfo().mBookType == CONSTANT.BOOKTYPE_OEB ||
                        engine.getBookInfo().mBookType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB)) {
            index = engine.getChapterCatalogIndex(index);
            index = index < 0 ? 0 : index;
        }
        return index;
    }

    @Override
    public int openBook() {
        // Set before the parent opens the book, so the callback is in place for the whole open.
        engine.setChapterPatchLoadCallback(this);
        int ret = super.openBook();
        // Only a cover already cached at the standard path for this type and ID is adopted;
        // nothing is extracted here.
        if (bookItem.mCoverPath == null && bookItem.mBookID > 0) {
            String coverPath = PATH.getCoverPathName(bookItem.mType, bookItem.mBookID);
            File coverFile = new File(coverPath);
            if (coverFile.exists()) {
                bookItem.mCoverPath = coverPath;
            }
        }
        return ret;
    }
}
