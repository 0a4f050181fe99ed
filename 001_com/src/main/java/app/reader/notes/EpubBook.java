/*
 * Opens ePub files. openBook passes the engine an extra file found through DrmPaths when one
 * exists, and extracts and caches a cover. supportsOpenPosition then syncs the record from the
 * book's properties, inserts cover pages and loads highlights before moving to readPosition.
 * Embedded resources are streamed to the reader through a PageDataHolder built on first use.
 */
package app.reader.notes;

import android.net.Uri;
import android.text.TextUtils;

import app.reader.ReadCoverHelper;
import app.resource.PageDataHolder;
import app.resource.ResourceUtil;
import app.util.BitmapUtil;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import drm.path.DrmPaths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ePub book.
 */
public class EpubBook extends ChapterPatchBook {
    public String epubCachePath;

    public EpubBook(String path) {
        super(path);
    }

    /**
     * Null when isZeroType holds for the book ID or no file exists at the DrmPaths location. The
     * result goes to the engine as openBook's second file.
     */
    private String getExistingBookFile() {
        if (ReadCoverHelper.isZeroType(bookItem.mBookID)) {
            return null;
        }
        String path = DrmPaths.getZyesnPath(bookItem.mBookID);
        if (FILE.isExist(path)) {
            return path;
        }
        return null;
    }

    @Override
    public PageDataHolder getResourceProvider() {
        // Built once and reused. Each request names its resource in the url's path query
        // parameter, and an error is written when that parameter is missing. The requested byte
        // range is copied from a fresh engine stream, which is closed even when copying throws.
        // Both paths return false.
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

    @Override
    public boolean isMagazine() {
        return bookItem.isMagazine();
    }

    @Override
    public boolean isZYEpub() {
        return bookProperty != null && bookProperty.isZYEpub();
    }

    @Override
    public boolean isTrailEpub() {
        return bookProperty != null && bookProperty.isZYEpubTrail();
    }

    @Override
    public int openBook() {
        engine.setChapterPatchLoadCallback(this);
        int ret = engine.openBook(bookItem.mFile, getExistingBookFile());
        // Runs only for a positive ID with no cover path. An existing cached cover is adopted.
        // Otherwise the engine extracts the cover to a .tmp file, which is scaled into the final
        // path and then deleted. If extraction or scaling fails, mCoverPath stays empty.
        if (TextUtils.isEmpty(bookItem.mCoverPath) && bookItem.mBookID > 0) {
            String coverPath = PATH.getCoverPathName(bookItem.mType, bookItem.mBookID);
            File coverFile = new File(coverPath);
            if (!coverFile.exists()) {
                String tmp = coverPath + ".tmp";
                if (core.extractCover(bookItem.mFile, tmp)) {
                    try {
                        BitmapUtil.cacheScaledImage(tmp, coverPath);
                        FILE.delete(tmp);
                        bookItem.mCoverPath = coverPath;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                bookItem.mCoverPath = coverPath;
            }
        }
        // Stored so that getOpenResult reports this open.
        openResult = ret;
        return ret;
    }

    @Override
    public boolean supportsOpenPosition() {
        if (engine == null) {
            return false;
        }
        // Unless the ID is zero-type, this copies name, author, ID, type and resource fields from
        // the properties into the record. It also resets the new-chapter count, sets
        // mBookOverStatus to 1 and saves the record.
        if (!ReadCoverHelper.isZeroType(bookItem.mBookID)) {
            bookProperty = obtainBookProperty();
            if (bookProperty != null) {
                bookItem.mAuthor = bookProperty.getBookAuthor();
                bookItem.mName = bookProperty.getBookName();
                bookItem.mBookID = bookProperty.getBookId();
                bookItem.mType = bookProperty.getBookType();
                bookItem.mResourceId = bookProperty.getBookMagazineId();
                bookItem.mResourceType = bookProperty.getZYBookType();
                bookItem.mResourceName = bookProperty.getBookMagazineName();
                bookItem.mNewChapCount = 0;
                bookItem.mBookOverStatus = 1;
                DBAdapter.getInstance().updateBook(bookItem);
            }
        }
        // Two cover pages from the cover directory go in under ids 1 and 2, the second being
        // cover_vertical.xhtml.
        engine.insertCover(1,
                PATH.getCoverDir() + "cover.xhtml");
        engine.insertCover(2,
                PATH.getCoverDir() + "cover_vertical.xhtml");
        // Trial books also get a download page whose link is a custom-scheme URL carrying the book
        // ID.
        if (isTrailEpub()) {
            String link = PATH.getCoverDir() + "totalbookdown.xhtml";
            String answerUrl = "iReaderEpub://book?bookid=" + bookProperty.getBookId();
            engine.insertEpubDownload(link, answerUrl);
        }
        // Highlights are loaded before the engine moves to the position.
        loadHighlights();
        return engine.openPosition(readPosition, restorePosition);
    }

    @Override
    public int getBookType() {
        return CONSTANT.BOOKTYPE_OEB;
    }
}
