/*
 * Serialized ePub read chapter by chapter. A ChapterListLoader, created on the first chapter-list
 * request, holds the chapter list and the version counts that are reported as page counts.
 * prepareChapter requests missing chapter files ahead of the reader. syncBookInfo copies the
 * engine's book properties into the record before the loader is first built and before opening at
 * readPosition. Resources are streamed through a PageDataHolder built on first use, as in
 * EpubBook.
 */
package app.reader.notes;

import android.net.Uri;

import app.chapter.ChapterListLoader;
import callback.CallbackTask;
import callback.DownloadCallback;
import app.reader.ReadCoverHelper;
import app.resource.PageDataHolder;
import app.resource.ResourceUtil;
import app.valvivio.ConfigManager;
import app.valvivio.OnlineDownloadManager;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Tts.utils.MsgLiveData;
import com.torbedor.iReader.tools.FILE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import pay.PayManager;

/**
 * Serialized ePub book whose chapters are stored as separate files.
 */
public class ZyEpubBook extends ChapterPatchBook {
    /**
     * Null until loadChapters or getChapterList first runs; isReadyForChapters needs it to be set.
     */
    public ChapterListLoader chapterLoader;

    public ZyEpubBook(String path) {
        super(path);
    }

    /**
     * Skips zero-type IDs, a missing engine and an already set bookProperty, so the copy happens
     * once per session. It copies author, ID and type into the record. When this book is the pay
     * manager's pending auto-order book and the modes differ, it adopts that mode and only then
     * clears the pending entry. Finally it sets fineBook on the session and the LayoutCore and
     * saves the record.
     */
    private void syncBookInfo() {
        if (ReadCoverHelper.isZeroType(bookItem.mBookID)) {
            return;
        }
        if (engine == null || bookProperty != null) {
            return;
        }
        bookProperty = obtainBookProperty();
        if (bookProperty == null) {
            return;
        }

        bookItem.mAuthor = bookProperty.getBookAuthor();
        bookItem.mBookID = bookProperty.getBookId();
        bookItem.mType = bookProperty.getBookType();

        if (bookItem.mBookID != 0 &&
                bookItem.mBookID == PayManager.getInstance().getPendingAutoOrder()) {
            if (bookItem.mAutoOrder != PayManager.getInstance().getAutoOrderMode()) {
                bookItem.mAutoOrder = PayManager.getInstance().getAutoOrderMode();
                PayManager.getInstance().clearPendingAutoOrder();
            }
        }
        fineBook = bookProperty.isFineBookNotFromEbk;
        if (getLayoutCore() != null) {
            getLayoutCore().setFineBook(bookProperty.isFineBookNotFromEbk);
        }
        DBAdapter.getInstance().updateBook(bookItem);
    }

    public boolean isReadyForChapters() {
        return chapterLoader.isFlagged();
    }

    /**
     * True when the engine lacks the chapter for this catalog entry; false without an engine.
     */
    public boolean isCatalogMissing(int catalogIndex) {
        if (engine == null) {
            return false;
        }
        return !engine.hasCatalogChapter(catalogIndex);
    }

    /**
     * The first call syncs the record and builds a loader that reloads the list. Later calls ask
     * the existing loader, passing the sync flag, the chapter count and whether the engine is a
     * LayoutCore.
     */
    @Override
    public ArrayList<ChapterItem> loadChapters(boolean sync) {
        if (chapterLoader != null) {
            return chapterLoader.getChapters(sync, getChapterCount(), isLayoutCore());
        }
        syncBookInfo();
        chapterLoader = new ChapterListLoader(bookItem);
        return chapterLoader.reloadChapters();
    }

    /**
     * Returns the loader's mPrevVersion, or 0 before any chapter list was requested.
     */
    @Override
    public int getPageCount() {
        if (chapterLoader == null) {
            return 0;
        }
        return chapterLoader.mPrevVersion;
    }

    /**
     * Prefers the server version when it is positive, else the local one: server 0 and local 12
     * give 12.
     */
    @Override
    public int getTotalPageCount() {
        if (chapterLoader == null) {
            return 0;
        }
        if (chapterLoader.mServerVersion > 0) {
            return chapterLoader.mServerVersion;
        }
        return chapterLoader.mLocalVersion;
    }

    /**
     * Same provider as EpubBook's: the path query parameter names the resource, an error is
     * written when it is missing, the byte range is copied from an engine stream closed in
     * finally, and false is returned either way.
     */
    @Override
    public PageDataHolder getResourceProvider() {
        if (resourceProvider == null) {
            resourceProvider = new PageDataHolder() {
                @Override
                public boolean writeResource(OutputStream stream, String url, int byteStart,
                                             int byteEnd) throws IOException {
                    Uri uri = Uri.parse(url);
                    String absPath = uri.getQueryParameter("path");

                    if (absPath == null || absPath.equals("")) {
                        ResourceUtil.writeError(stream, url);
                        return false;
                    }

                    String mime = ResourceUtil.getContentType(absPath);

                    // Kept per request: a player reads several resources at once.
                    InputStream resStream = engine.createResStream(absPath);
                    try {
                        ResourceUtil.writeResource(stream, resStream, mime, byteStart, byteEnd);
                    } finally {
                        resStream.close();
                    }
                    return false;
                }

                @Override
                public boolean isOpen() {
                    return engine.isBookOpened();
                }

                @Override
                public boolean supportsRange() {
                    return true;
                }
            };
        }
        return resourceProvider;
    }

    /**
     * Syncs the record and loads highlights before sending the engine to readPosition. Unlike
     * EpubBook, no cover pages are inserted.
     */
    @Override
    public boolean supportsOpenPosition() {
        if (engine == null) {
            return false;
        }
        syncBookInfo();
        loadHighlights();
        return engine.openPosition(readPosition, restorePosition);
    }

    /**
     * liveData is handed to the loader before it loads, whether the loader already exists or is
     * new, so the loader always holds the latest one.
     */
    @Override
    public ArrayList<ChapterItem> getChapterList(boolean checkNet,
                                                 MsgLiveData<ArrayList<ChapterItem>> liveData) {
        if (chapterLoader != null) {
            chapterLoader.mLiveData = liveData;
            return chapterLoader.getChapters(checkNet, getChapterCount(), isLayoutCore());
        }
        syncBookInfo();
        chapterLoader = new ChapterListLoader(bookItem);
        chapterLoader.mLiveData = liveData;
        return chapterLoader.reloadChapters();
    }

    @Override
    public void onPageScroll(float x, float y) {
        // Any scroll clears the record's new-chapter count before the parent handles it.
        bookItem.mNewChapCount = 0;
        super.onPageScroll(x, y);
    }

    @Override
    public void prepareChapter(int currentIndex) {
        // Needs bookProperty for the book ID, so nothing is prefetched before syncBookInfo or
        // obtainBookProperty has filled it.
        if (bookProperty == null) {
            return;
        }

        // The bound is inclusive, so a preload count of n covers n + 1 chapters: with current
        // chapter 4 and preload 3, chapters 5 to 8 are checked.
        for (int i = currentIndex + 1,
             size = i + ConfigManager.getInstance().getPreloadCount(); i <= size; i++) {
            if (!FILE.isExist(
                    PATH.getValviVioChapPathName(bookProperty.getBookId(), i))) {
                // Copied into a local because the anonymous callback can only capture effectively
                // final variables, and it must report the chapter it was created for.
                int chapterIndex = i;
                OnlineDownloadManager.getInstance().requestFee(bookProperty.getBookId(), i,
                        new DownloadCallback() {
                            @Override
                            public void update(CallbackTask callbackTask,
                                               boolean success, Object result) {
                                // Success posts message 90073 with the chapter index. Failure
                                // posts 90072 with the book ID, read when the callback runs, and
                                // the index.
                                if (success) {
                                    APP.sendMessage(90073,
                                            Integer.valueOf(chapterIndex));
                                } else {
                                    APP.sendMessage(90072,
                                            bookProperty.getBookId(), chapterIndex);
                                }
                            }
                        }, true);
            }
        }
    }

    @Override
    public int getBookType() {
        return CONSTANT.BOOKTYPE_SERIALIZED_EPUB;
    }
}
