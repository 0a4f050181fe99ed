/*
 * Wraps one book for the reader. The constructor finds or creates its shelf record, and createBook
 * picks the subclass that supplies the format from the file extension. A layout engine, set later
 * through setEngine, does the paging, positions and highlights. Most engine getters return 0, null
 * or an empty string while no engine is set, but openBook, gotoPosition and the chapter checks
 * need it, so setEngine must come first. Book properties are read lazily through
 * obtainBookProperty and cached in bookProperty. The static delete methods chain into one another:
 * they remove the database row and then, unless the book matches the saved TTS bean, its files and
 * caches.
 */
package app.reader.notes;

import android.database.Cursor;

import read.file.ValviVioUtils;
import app.model.IdeaNote;
import app.observable.TtsUtils;
import app.bookshelf.LocalBook;
import app.reader.ReadCoverHelper;
import app.reader.addon.ReaderAddon;
import app.resource.PageDataHolder;
import app.util.StringUtil;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.BookInfo;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.bean.TTSSaveBean;
import com.torbedor.iReader.read.Tts.utils.MsgLiveData;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import idea.IdeaManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BookSession {

    public static final int FLAG_NONE = 0;
    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_CLOSED = 4;
    public static final int STATE_RELOAD = 5;
    public static final int MODE_SCROLL = 6;
    public static final int MODE_PAGE = 7;
    public static final int MODE_FLIP = 8;
    public static final int EVENT_PAGE_CHANGED = 10;
    public static final int EVENT_CHAPTER_CHANGED = 9;
    public static final int POS_START = 0;
    public static final int POS_CURRENT = 1;
    public static final int POS_END = 2;
    public static final int POS_ALL = 3;
    public static final int OPEN_CODE_OK = 20706;
    public static final int MSG_BOOK_SAVED = 20707;
    public static final int MSG_BOOK_LOADED = 20704;
    public static final int MSG_BOOK_CLOSED = 20708;
    public static final int ERROR_NOT_FOUND = 405;
    public static final int ERROR_FORBIDDEN = 406;
    public static final int ERROR_TOO_LARGE = 407;
    public static final int ERROR_TIMEOUT = 408;
    /**
     * Shelf record of the book. It is never null after the constructor, which either loads it from
     * the database or inserts a new one.
     */
    public BookItem bookItem;
    public Book_Property bookProperty;
    public List<ChapterItem> chapterList;
    public core engine;
    public String bookPath;
    /**
     * Starts at 1. EpubBook.openBook overwrites it with the engine's code, and getOpenResult
     * reports it.
     */
    public int openResult = 1;
    /**
     * Position the engine is sent to by openPosition. It is seeded from the record's saved read
     * position and can be replaced through setReadPosition before opening.
     */
    public String readPosition;
    /**
     * Held weakly so that this session does not keep the IdeaManager alive.
     */
    public WeakReference<IdeaManager> listenerRef;
    /**
     * Passed together with readPosition to the engine's openPosition.
     */
    public boolean restorePosition;
    /**
     * True only when the constructor had to insert a new database record.
     */
    public boolean newlyAdded;
    public PageDataHolder resourceProvider;
    /**
     * Copied from the file property's isFineBookNotFromEbk flag. While it is true, isEpubType
     * reports false.
     */
    public boolean fineBook;


    public BookSession(String path) {
        bookItem = DBAdapter.getInstance().queryBook(path);
        int type = LocalBook.typeFromPath(path);

        // Second lookup, used when the path lookup fails: a serialized epub stored under the book
        // root is found by the numeric book ID in its directory name.
        if (bookItem == null) {
            bookItem = queryEpubBookItem(path);
        }

        // Neither lookup found a record, so one is inserted with mBookID -1 and the shelf class
        // currently selected in the config. The row id the database returns is kept in mID.
        if (bookItem == null) {
            newlyAdded = true;
            bookItem = new BookItem(path);
            bookItem.mType = getBookType();
            bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            bookItem.mBookID = -1;
            bookItem.mID = DBAdapter.getInstance().insertBook(bookItem);
        }

        // For the two epub-like types, the file's own property block fills in the resource fields.
        // It supplies the book ID only when the record had none, meaning a negative ID such as the
        // -1 given to new records.
        if (type == CONSTANT.BOOKTYPE_SERIALIZED_EPUB || type == CONSTANT.BOOKTYPE_OEB) {
            Book_Property prop = LayoutCore.getFileBookProperty(path);
            if (prop != null) {
                bookItem.mResourceId = prop.getBookMagazineId();
                bookItem.mResourceName = prop.getBookMagazineName();
                bookItem.mResourceType = prop.getZYBookType();
                if (bookItem.mBookID < 0) {
                    bookItem.mBookID = prop.getBookId();
                }
                fineBook = prop.isFineBookNotFromEbk;
                if (engine instanceof LayoutCore) {
                    ((LayoutCore) engine).setFineBook(fineBook);
                }
            }
        }

        // Taken last so that it comes from whichever record was found or created.
        readPosition = bookItem.mReadPosition;
    }

    /**
     * Restores a zero book ID of a serialized epub from its path: the directory name between the
     * last two separators is parsed as the ID, so <root>/123/book.zyepub gives 123. Other types,
     * nonzero IDs and files outside the book root are left alone. A directory name that is not a
     * number leaves the ID at 0.
     */
    public static void recoverBookId(BookItem book) {
        if (book.mType != CONSTANT.BOOKTYPE_SERIALIZED_EPUB) {
            return;
        }
        if (book.mBookID == 0 && !StringUtil.isEmpty(book.mFile) &&
                book.mFile.startsWith(PATH.getValviVioRootDir())) {
            try {
                int end = book.mFile.lastIndexOf(File.separator);
                int start = book.mFile.lastIndexOf(File.separator, end - 1);
                book.mBookID = Integer.parseInt(book.mFile.substring(start + 1, end));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Book_Property
    queryBookProperty(String bookPath) {
        return LayoutCore.getFileBookProperty(bookPath);
    }

    /**
     * Looks up a serialized epub by the ID in its path: everything after the root up to the last
     * separator must parse as an int, so a relative path of 123/book gives ID 123. A found record
     * gets this path as mFile. A path with no separator, a non-numeric name or no matching row all
     * return null, with the exceptions swallowed.
     */
    private BookItem queryEpubBookItem(String bookPath) {
        String rootDir = PATH.getValviVioRootDir();
        if (bookPath != null && bookPath.startsWith(rootDir)) {
            String relativePath = bookPath.substring(rootDir.length());
            int sep = relativePath.lastIndexOf(File.separator);
            try {
                int bookId = Integer.parseInt(relativePath.substring(0, sep));
                BookItem item = DBAdapter.getInstance().queryBookID(bookId, CONSTANT.BOOKTYPE_SERIALIZED_EPUB);
                if (item != null) {
                    item.mFile = bookPath;
                    return item;
                }
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * Picks the subclass from the file extension: epub, zyepub or txt. A null path, a missing file
     * or any other extension yields null.
     */
    public static BookSession createBook(String path) {
        if (path == null) {
            return null;
        }
        if (!FILE.isExist(path)) {
            return null;
        }
        String ext = FILE.getExt(path);
        if ("epub".equals(ext)) {
            return new EpubBook(path);
        } else if ("zyepub".equals(ext)) {
            return new ZyEpubBook(path);
        } else if ("txt".equals(ext)) {
            return new DocFeatureReader(path);
        }
        return null;
    }

    /**
     * Deletes both the row and the files, with keepRecent false on this path.
     */
    public static boolean deleteBookRecord(BookItem book) {
        return deleteBookWithFlag(book, true);
    }

    public static boolean deleteBookWithFlag(BookItem book, boolean removeDb) {
        return deleteBookInternal(book, removeDb, false);
    }

    /**
     * Removes the database row when removeDb is set, handing keepRecent on to the database, and
     * then deletes the files. If the book's ID matches the saved TTS bean, the files stay but true
     * is still returned. The result is false only for a null book.
     */
    public static boolean deleteBookInternal(BookItem book, boolean removeDb, boolean keepRecent) {
        if (book == null) {
            return false;
        }
        long bookId = book.mID;
        if (removeDb) {
            DBAdapter.getInstance().deleteBook(bookId, keepRecent);
        }

        TTSSaveBean savedBean = TtsUtils.getSavedBean();
        if (savedBean != null && savedBean.getBookID() == book.mBookID) {
            return true;
        }

        deleteBookFiles(book);
        return true;
    }

    /**
     * Serialized epubs live in a per-ID directory. So the ID is recovered first, then any
     * chapter-pack task for that ID is cancelled and the whole directory removed. Other types
     * delete only their single file. The cache, cover and chapter-list files are removed in both
     * cases.
     */
    public static void deleteBookFiles(BookItem book) {
        if (book == null) {
            return;
        }

        String dedrmPath = book.mFile;
        if (book.mType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB) {
            recoverBookId(book);
            ValviVioUtils.cancelChapPack(book.mBookID);
            FILE.deleteDirectorySafe(new File(PATH.getValviVioBookDir(book.mBookID)));
        } else {
            FILE.deleteFileSafe(dedrmPath);
        }

        // cache files
        FILE.deleteFileSafe(PATH.getBookCachePathNamePostfix(dedrmPath));
        FILE.deleteFileSafe(book.mCoverPath);
        FILE.deleteFileSafe(PATH.getChapListPathName_New(book.mBookID));
        ReadCoverHelper.deleteCoverFiles("" + book.mBookID);
    }


    public void setReadPosition(String position) {
        readPosition = position;
    }

    public void setRestorePosition(boolean mRestorePosition) {
        this.restorePosition = mRestorePosition;
    }

    public final BookItem getBookItem() {
        return bookItem;
    }


    /**
     * Fills bookProperty lazily. A LayoutCore supplies it directly; otherwise, or when that
     * returns null, it is built from the engine's BookInfo. Once non-null it is returned as is,
     * and an engine is needed only while it is still empty.
     */
    public Book_Property obtainBookProperty() {
        if (isLayoutCore() && bookProperty == null) {
            bookProperty = ((LayoutCore) engine).getBookProperty();
        }
        if (bookProperty == null) {
            BookInfo bookInfo = engine.getBookInfo();
            if (bookInfo != null) {
                bookProperty = new Book_Property(bookInfo);
            }
        }
        return bookProperty;
    }

    /**
     * Maps the engine's current chapter index to its catalog index, or returns 0 when there is no
     * engine.
     */
    public int getCurrentCatalogIndex() {
        if (engine == null) {
            return 0;
        }
        return engine.getChapterCatalogIndex(engine.getChapIndexCur());
    }

    /**
     * Null when there is no engine.
     */
    public String getChapterName(String mPosition) {
        return engine == null ? null : engine.getChapterNameByPosition(mPosition);
    }

    public core getEngine() {
        return engine;
    }

    public int getCurrentChapterIndex() {
        if (engine == null) {
            return 0;
        }
        return engine.getChapIndexCur();
    }

    /**
     * Returns an empty string, not null, when there is no engine.
     */
    public String getEnginePosition() {
        if (engine == null) {
            return "";
        }
        return engine.getPosition();
    }

    public String getBookPath() {
        return bookPath;
    }

    /**
     * Null unless the engine is a LayoutCore.
     */
    public LayoutCore getLayoutCore() {
        if (isLayoutCore()) {
            return (LayoutCore) engine;
        }
        return null;
    }

    /**
     * Returns 0 until bookProperty is loaded; isVerticalLayout treats 0 as neither forced layout.
     */
    public int getLayoutType() {
        return bookProperty == null ? 0 : bookProperty.getLayoutType();
    }

    public String getReadPosition() {
        return readPosition;
    }

    public final int getOpenResult() {
        return openResult;
    }

    /**
     * For OEB and serialized epub books, chapter indexes are translated to catalog indexes, and a
     * negative answer such as -1 becomes 0. For other types the index is returned unchanged, and 0
     * is returned when there is no engine.
     */
    public int toCatalogIndex(int chapterIndex) {
        if (engine == null) {
            return 0;
        }
        if (engine.getBookInfo() != null &&
                (engine.getBookInfo().mBookType == CONSTANT.BOOKTYPE_OEB ||
                        engine.getBookInfo().mBookType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB)) {
            int index = engine.getChapterCatalogIndex(chapterIndex);
            chapterIndex = index >= 0 ? index : 0;
        }
        return chapterIndex;
    }

    /**
     * Precondition: an engine must be set. The same holds for hasPrevChapter.
     */
    public boolean hasNextChapter() {
        return engine.hasNextChap();
    }

    public boolean hasPrevChapter() {
        return engine.hasPrevChap();
    }

    /**
     * Replaces the engine's highlight items with the rows stored for this book, keyed by resolveId
     * of the book ID and the record ID. The cursor is closed in every case. A failing row stops
     * the loop but keeps the rows already added.
     */
    public void loadHighlights() {
        if (engine == null) return;
        engine.clearHighlightItems();
        DBAdapter db = DBAdapter.getInstance();
        Cursor c = db.queryHighLights(ReadCoverHelper.resolveId(bookItem.mBookID, bookItem.mID));
        if (c == null) {
            return;
        }

        try {
            while (c.moveToNext()) {
                long msgId = c.getLong(c.getColumnIndex("id"));
                String positionStart = c.getString(c.getColumnIndex("positionstart"));
                String positionEnd = c.getString(c.getColumnIndex("positionend"));
                int notesType = c.getInt(c.getColumnIndex("notesType"));
                // type 3 is drawn as type 2; types 0, 1 and 4 as type 0
                if (notesType == 3) {
                    notesType = 2;
                }
                // For example, 3 becomes 2 and stays 2, 1 becomes 0, and 5 passes through
                // unchanged.
                notesType = notesType != 4 &&
                        notesType != 1 &&
                        notesType != 0 ?
                        notesType : 0;
                engine.addHighlightItem(msgId, notesType, positionStart, positionEnd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(c);
        }

    }

    /**
     * Layout type 2 forces vertical and type 1 forces horizontal. Any other type, including 0 when
     * no property is loaded, is vertical only for epub-type books that are not fine books while
     * the read config's vertical flag is on.
     */
    public boolean isVerticalLayout() {
        return getLayoutType() == 2
                || (getLayoutType() != 1 && (isEpubType() &&
                ConfigMgr.getInstance().getReadConfig().mIsVLayout));
    }

    /**
     * A book opened without a place on the shelf (shelf-hidden), which the reader offers to add
     * when it closes.
     */
    public boolean isTempBook() {
        return bookItem != null && bookItem.mShelfHide;
    }

    /**
     * The chapter-pack download running for this book (its first step, or with bothSteps also
     * its second), or null when none runs.
     */
    public app.valvivio.ValviVioTask getDownloadInfo(boolean bothSteps) {
        String id = String.valueOf(bookItem.mBookID);
        app.valvivio.ValviVioTaskManager manager = app.valvivio.ValviVioTaskManager.getInstance();
        app.valvivio.ValviVioTask task = manager.findTask(ValviVioUtils.getTaskIdStep1(id));
        // The step-two task is looked up only when no step-one task was found.
        if (task == null && bothSteps) {
            task = manager.findTask(ValviVioUtils.getTaskIdStep2(id));
        }
        return task;
    }

    public boolean isFineBook() {
        return fineBook;
    }

    public final boolean isNewlyAdded() {
        return newlyAdded;
    }

    public final boolean isBookOpened() {
        return engine != null && engine.isBookOpened();
    }

    /**
     * Counts OEB and serialized epub books, unless fineBook is set.
     */
    public boolean isEpubType() {
        int type = getBookType();
        return (type == CONSTANT.BOOKTYPE_OEB || type == CONSTANT.BOOKTYPE_SERIALIZED_EPUB) && !isFineBook();
    }

    public boolean isLayoutCore() {
        return engine instanceof LayoutCore;
    }

    public boolean isTrailEpub() {
        return bookProperty != null && bookProperty.isZYEpubTrail();
    }

    /**
     * Opens the record's file with a null second file and returns the engine's code without
     * storing it in openResult. The subclasses shown override this.
     */
    public int openBook() {
        return engine.openBook(bookItem.mFile, null);
    }

    /**
     * Blank positions return false without consulting the engine.
     */
    public boolean gotoPosition(String readPosition) {
        if (StringUtil.isBlank(readPosition)) {
            return false;
        }
        return engine.onGotoPosition(readPosition);
    }

    /**
     * Opens only when an engine exists and reports the book closed, so repeated calls do not
     * reopen it.
     */
    public void ensureOpened() {
        if (engine != null && !engine.isBookOpened()) {
            openBook();
        }
    }

    /**
     * The base version ignores liveData and delegates to loadChapters. ZyEpubBook overrides it to
     * hand liveData to its loader.
     */
    public ArrayList<ChapterItem> getChapterList(boolean checkNet, MsgLiveData<ArrayList<ChapterItem>> liveData) {
        return loadChapters(checkNet);
    }

    public void setEngine(core engine) {
        this.engine = engine;
    }

    public void setListenerRef(WeakReference<IdeaManager> weakReference) {
        this.listenerRef = weakReference;
    }

    public void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }

    /** Index of the current page in the whole book, -1 until the engine has divided it. */
    public int getPageIndex() {
        return engine == null ? -1 : engine.getPageIndexCur();
    }

    /**
     * Zero in the base class; ZyEpubBook returns its chapter loader's version counts here and in
     * getTotalPageCount.
     */
    public int getPageCount() {
        return 0;
    }

    public int getTotalPageCount() {
        return 0;
    }

    public abstract boolean isPageReady();

    public void onBookChanged() {
    }

    public abstract void updateHighlight(BookHighLight highLight, int type, int type2);

    public abstract void updateBookNote(IdeaNote note, String text);

    public abstract ArrayList<BookHighLight> getHighlights();

    public abstract ArrayList<BookMark> getBookMarks();

    public abstract int getChapterCount();

    public abstract ArrayList<ChapterItem> loadChapters(boolean checkNet);

    public abstract Positon getPositionAt(String readPosition);

    public abstract int getBookType();

    public abstract ArrayList<IdeaNote> getCatalogItems();

    /** Null for formats without embedded resources; the formats that have them build it. */
    public PageDataHolder getResourceProvider() {
        return resourceProvider;
    }

    public abstract String getPositionText(String position);

    public abstract boolean handleTapAt(String position, float x, float y);

    public abstract boolean handleLongPressAt(String position, float x, float y);

    public abstract boolean isMagazine();

    public abstract boolean isComic();

    public abstract boolean isTextOnly();

    public abstract boolean isSupportVertical();

    public abstract boolean isTxtFormat();

    public abstract boolean supportsHighlight();

    public abstract boolean isEditable();

    public abstract void prepareRender();

    /**
     * Does nothing by default; ZyEpubBook prefetches the chapters after currentIndex.
     */
    public void prepareChapter(int currentIndex) {

    }

    public abstract long insertHighlight(String posStart, int notesType, int level);

    public abstract boolean isZYEpub();

    public abstract long insertBookMark2(IdeaNote bookNote);

    public abstract long insertNote(IdeaNote bookNote, int chapType);

    public abstract boolean deleteBookMark2(BookMark mark);

    public abstract boolean deleteBookMarks2(ArrayList<BookMark> marks);

    /**
     * The base answers false without opening. The epub subclasses override it to send the engine
     * to readPosition and return its result.
     */
    public boolean supportsOpenPosition() {
        return false;
    }

    public abstract void onPageScroll(float x, float y);

    public abstract void onPageTouch(Object view, float x, float y);

    /** The add-on this book format brings to the reader, or null when it has none. */
    public abstract ReaderAddon getReaderAddon();

    public abstract void updateChapterNote(IdeaNote bookNote);

    public abstract void closeBook();

    public abstract void removeHighlight(BookHighLight highLight, int type);
}
