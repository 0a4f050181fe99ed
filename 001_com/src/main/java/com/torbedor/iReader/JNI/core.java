package com.torbedor.iReader.JNI;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.icu.text.Transliterator;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.engine.TextBook;
import com.torbedor.iReader.JNI.engine.TextEngine;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.BookInfo;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNISearchCallback;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The Java face of the reading engine: one instance holds one open book with its current page,
 * its highlights, the current selection and a running search. The engine itself is the plain
 * text engine under stubs (TextEngine, TextBook), which stands in for the native library.
 * <p>
 * Positions are opaque strings ("chapter,offset"); chapter indexes count from 0. The catalog is
 * the book's chapters, one entry each, unless the reader has fed one with addCatalogStart,
 * addCatalogData and addCatalogOver.
 */
public class core {

	/** Error codes the engine reports in ZLError.code. */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_OPEN_FILE = 1;
	public static final int ERROR_FORMAT = 2;
	public static final int ERROR_NOT_OPENED = 3;
	public static final int ERROR_BAD_POSITION = 4;
	public static final int ERROR_BOOK_END = 5;

	/** Messages the engine posts to the handler its JNIHandler gives. */
	public static final int MSG_BOOK_OPEN_FAIL = 90002;
	public static final int MSG_BOOK_OPEN_SUCCESS = 90004;
	public static final int MSG_SHOW_MENU = 90014;
	public static final int MSG_BOOK_END = 90017;
	public static final int MSG_BOOK_START = 90018;
	public static final int MSG_DIVIDE_PROGRESS = 90034;
	public static final int MSG_DIVIDE_END = 90035;
	public static final int MSG_NAVIGATION_READY = 90037;

	/** Directions of getTTSContent, in the order of LoadDirction's constants. */
	public static final int TTS_DIRECTION_PRE = 0;
	public static final int TTS_DIRECTION_NEXT = 1;
	public static final int TTS_DIRECTION_NEXT_HERE = 2;

	public static String sDictPath;
	public static String sSerialEpubDataPath;
	public static boolean sPublishEdition;
	/** Engine clock: a time in ms and the elapsed-realtime it was set at; 0 while unset. */
	public static long sTimeBase;
	public static long sTimeBaseElapsed;

	public TextEngine mEngine = new TextEngine();
	public JNIHandler mJNIHandler;
	public String mBookPath;
	public BookInfo mBookInfo;
	public ZLError mOpenError = new ZLError();
	public ZLError mLastError = new ZLError();

	public JNISearchCallback mSearchCallback;
	public volatile boolean mSearchCancelled;
	private volatile int mSearchGeneration;
	public JNIChapterPatchLoadCallback mChapterPatchLoadCallback;

	/** The current selection, end exclusive; null when nothing is selected. */
	public TextEngine.Pos mSelStart;
	public TextEngine.Pos mSelEnd;

	/** Catalog fed by the reader (serial books); used once addCatalogOver has run. */
	public ArrayList<SerialEpubChapterItem> mFedCatalog = new ArrayList<>();
	public boolean mFedCatalogDone;
	public int mCatalogStartId;
	public int mCatalogStartVersion;

	/** Cover and download pages the reader asked for, by cover index. */
	public String[] mCoverPaths = new String[3];
	public String mEpubDownloadLink;
	public String mEpubDownloadUrl;

	/** Page look. */
	public int mFontColor = Color.BLACK;
	public int mBgColor = Color.WHITE;
	public String mBgImgPath;
	public boolean mUseBgImg;

	public volatile Thread mDivideThread;

	public core(JNIHandler handler) {
		mJNIHandler = handler;
	}

	// ---- messages and errors ----

	public void postMessage(int what, int arg1, int arg2, Object obj) {
		Handler handler = mJNIHandler == null ? null : mJNIHandler.getHandler();
		if (handler != null) {
			Message msg = handler.obtainMessage(what, arg1, arg2, obj);
			handler.sendMessage(msg);
		}
	}

	public void setLastError(int code, String msg) {
		ZLError error = new ZLError();
		error.code = code;
		error.msg = msg;
		mLastError = error;
	}

	public ZLError getOpenError() {
		return mOpenError;
	}

	public ZLError getLastError() {
		return mLastError;
	}

	// ---- book ----

	/**
	 * Reads the book. Returns 0 and posts MSG_BOOK_OPEN_SUCCESS, or returns the error code (also
	 * kept for getOpenError) and posts MSG_BOOK_OPEN_FAIL. drmFile is the book's DRM file, which
	 * the stand-in engine has no use for: it opens plain TXT and EPUB files only.
	 */
	public int openBook(String file, String drmFile) {
		ZLError error = new ZLError();
		try {
			mEngine.open(file);
		} catch (IllegalArgumentException e) {
			error.code = ERROR_FORMAT;
			error.msg = e.getMessage();
		} catch (IOException e) {
			error.code = ERROR_OPEN_FILE;
			error.msg = e.getMessage();
		}
		mOpenError = error;
		if (error.code != ERROR_NONE) {
			mLastError = error;
			mBookPath = null;
			mBookInfo = null;
			postMessage(MSG_BOOK_OPEN_FAIL, error.code, 0, null);
			return error.code;
		}
		mBookPath = file;
		mBookInfo = bookInfoOf(mEngine.book);
		mSelStart = null;
		mSelEnd = null;
		postMessage(MSG_BOOK_OPEN_SUCCESS, 0, 0, null);
		return 0;
	}

	public boolean isBookOpened() {
		return mEngine.isOpen();
	}

	/**
	 * Shows the page holding the position, or the book's start for an empty or unreadable one,
	 * and starts dividing the whole book into pages. The stand-in opens at the position whether
	 * or not it is a restored one.
	 */
	public boolean openPosition(String position, boolean restorePosition) {
		if (!isBookOpened()) {
			setLastError(ERROR_NOT_OPENED, "no book is open");
			return false;
		}
		TextEngine.Pos pos = TextEngine.Pos.parse(position);
		mEngine.gotoPos(pos == null ? new TextEngine.Pos(0, 0) : pos);
		startDividePage();
		onPageChanged();
		return true;
	}

	public void close() {
		exitSearch();
		mDivideThread = null;
		mEngine.close();
		mBookPath = null;
		mBookInfo = null;
		mSelStart = null;
		mSelEnd = null;
	}

	public BookInfo getBookInfo() {
		return mBookInfo;
	}

	/** Title and author of a book file, without opening it; null when it can't be read. */
	public static BookInfo getFileBookInfo(String fileName) {
		return bookInfoOf(TextBook.loadInfo(fileName));
	}

	private static BookInfo bookInfoOf(TextBook book) {
		if (book == null) {
			return null;
		}
		BookInfo info = new BookInfo();
		info.mTitle = book.title;
		info.mAuthor = book.author;
		// The app's book types: 1 for TXT, 5 for EPUB.
		info.mBookType = book.format == TextBook.FORMAT_EPUB ? 5 : 1;
		return info;
	}

	/** Adds the chapters of a downloaded chapter file at the end of the book. */
	public boolean appendChap(String file, ZLError error) {
		try {
			mEngine.append(file);
			return true;
		} catch (IOException e) {
			if (error != null) {
				error.code = ERROR_OPEN_FILE;
				error.msg = e.getMessage();
			}
			setLastError(ERROR_OPEN_FILE, e.getMessage());
			return false;
		}
	}

	public boolean appendEpub(String file) {
		return appendChap(file, null);
	}

	/** Writes an EPUB's cover image to outPath. */
	public static boolean extractCover(String file, String outPath) {
		return TextBook.extractCover(file, outPath);
	}

	/** A file inside the open EPUB (by its path in the package), or a plain file; null if none. */
	public InputStream createResStream(String path) {
		if (path == null) {
			return null;
		}
		if (mBookPath != null && TextBook.formatOf(mBookPath) == TextBook.FORMAT_EPUB) {
			String name = path.startsWith("/") ? path.substring(1) : path;
			try (ZipFile zip = new ZipFile(mBookPath)) {
				ZipEntry entry = zip.getEntry(name);
				if (entry != null) {
					return new ByteArrayInputStream(TextBook.readAll(zip.getInputStream(entry)));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		File file = new File(path);
		if (file.isFile()) {
			try {
				return new FileInputStream(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Remembers the page the reader wants shown as cover (1) or back page (2). The stand-in
	 * engine lays out only the book's own text, so these pages are not shown.
	 */
	public void insertCover(int index, String path) {
		if (index >= 0 && index < mCoverPaths.length) {
			mCoverPaths[index] = path;
		}
	}

	/** Remembers the download link of the full book, shown after a trial EPUB's last page. */
	public void insertEpubDownload(String link, String url) {
		mEpubDownloadLink = link;
		mEpubDownloadUrl = url;
	}

	public void setChapterPatchLoadCallback(JNIChapterPatchLoadCallback callback) {
		mChapterPatchLoadCallback = callback;
	}

	// ---- positions ----

	/** Position of an offset in a chapter; toEnd gives the chapter's end instead. */
	public static String createPosition(int chapterIndex, int offset, boolean toEnd) {
		return new TextEngine.Pos(Math.max(0, chapterIndex), toEnd ? Integer.MAX_VALUE : Math.max(0, offset)).toString();
	}

	/** Negative, 0 or positive as pos1 lies before, at or after pos2. Unreadable ones sort first. */
	public static int comparePosition(String pos1, String pos2) {
		TextEngine.Pos p1 = TextEngine.Pos.parse(pos1);
		TextEngine.Pos p2 = TextEngine.Pos.parse(pos2);
		if (p1 == null || p2 == null) {
			return (p1 == null ? 0 : 1) - (p2 == null ? 0 : 1);
		}
		return p1.compareTo(p2);
	}

	/** Chapter index of a position, -1 when it is not one. */
	public static int getPositionChapIndex(String position) {
		TextEngine.Pos pos = TextEngine.Pos.parse(position);
		return pos == null ? -1 : pos.chapter;
	}

	public int getPositionChapterIndex(String position) {
		return getPositionChapIndex(position);
	}

	public int getPositionCatalogIndex(String position) {
		return getChapterCatalogIndex(getPositionChapIndex(position));
	}

	/** The position offset characters after position, within its chapter. */
	public String convertPosition(String position, int offset) {
		TextEngine.Pos pos = TextEngine.Pos.parse(position);
		if (pos == null || !isBookOpened()) {
			return null;
		}
		return mEngine.clamp(new TextEngine.Pos(pos.chapter, Math.max(0, pos.offset + offset))).toString();
	}

	public String getPosition() {
		return isBookOpened() ? mEngine.curPos().toString() : null;
	}

	public String getPageMinPosition() {
		return getPosition();
	}

	public String getPageMaxPosition() {
		return isBookOpened() ? mEngine.curEndPos().toString() : null;
	}

	/** Share of the book before the current page, 0..1. */
	public float getPositionPercent() {
		return mEngine.percentOf(mEngine.curPos());
	}

	/** Share of the book before a position, 0..1; 0 when it is not one. */
	public float getPercentByPosition(String position) {
		TextEngine.Pos pos = TextEngine.Pos.parse(position);
		return pos == null ? 0f : mEngine.percentOf(mEngine.clamp(pos));
	}

	public boolean isPositionInCurPage(String position) {
		return isBookOpened() && mEngine.inCurPage(TextEngine.Pos.parse(position));
	}

	/** Text of the current page. */
	public String getPageContent() {
		return isBookOpened() ? mEngine.pageText() : "";
	}

	/**
	 * Up to length characters of the chapter a catalog entry opens: its first ones, or with
	 * fromStart false its last ones. Null for an entry without text.
	 */
	public String readStringFromTxt(int catalogIndex, int length, boolean fromStart) {
		int chapter = getCatalogChapterIndex(catalogIndex);
		if (!mEngine.validChapter(chapter)) {
			return null;
		}
		String text = mEngine.chapterText(chapter);
		int n = Math.max(0, Math.min(length, text.length()));
		return fromStart ? text.substring(0, n) : text.substring(text.length() - n);
	}

	/** Text from the current position on, as far as the page goes. */
	public String getPositionContent() {
		return getPageContent();
	}

	// ---- navigation ----

	/** Drops all page breaks after a layout change and divides the book again. */
	public void relayoutBook() {
		mEngine.relayout();
		startDividePage();
	}

	/** Called after every change of the shown page. */
	public void onPageChanged() {
		postMessage(MSG_NAVIGATION_READY, 1, 0, null);
	}

	public boolean onGotoPosition(String position) {
		TextEngine.Pos pos = TextEngine.Pos.parse(position);
		if (!isBookOpened() || pos == null) {
			setLastError(pos == null ? ERROR_BAD_POSITION : ERROR_NOT_OPENED, position);
			return false;
		}
		mEngine.gotoPos(pos);
		onPageChanged();
		return true;
	}

	public boolean onGotoChap(int chapterIndex) {
		if (!mEngine.validChapter(chapterIndex)) {
			setLastError(ERROR_BAD_POSITION, "chapter " + chapterIndex);
			return false;
		}
		mEngine.gotoPos(new TextEngine.Pos(chapterIndex, 0));
		onPageChanged();
		return true;
	}

	public boolean onNextChap() {
		return onGotoChap(mEngine.curChapter + 1);
	}

	public boolean onPrevChap() {
		return onGotoChap(mEngine.curChapter - 1);
	}

	/** Shows the page at a share of the book's text (0..1). */
	public boolean onGotoPercent(float percent) {
		if (!isBookOpened()) {
			return false;
		}
		mEngine.gotoPos(mEngine.posAtPercent(percent));
		onPageChanged();
		return true;
	}

	/** Shows a page by its index in the whole book; needs the book divided into pages. */
	public boolean onGotoPage(int pageIndex) {
		if (!isBookOpened() || !mEngine.isDivided()) {
			return false;
		}
		int before = 0;
		for (int c = 0; c < mEngine.chapterCount(); c++) {
			int count = mEngine.pageCount(c);
			if (pageIndex < before + count) {
				mEngine.curChapter = c;
				mEngine.curPage = Math.max(0, pageIndex - before);
				onPageChanged();
				return true;
			}
			before += count;
		}
		return false;
	}

	public boolean hasNextPage() {
		return isBookOpened() && mEngine.hasNextPage();
	}

	public boolean hasPrevPage() {
		return isBookOpened() && mEngine.hasPrevPage();
	}

	public boolean hasNextPageThisChap() {
		return isBookOpened() && mEngine.curPage + 1 < mEngine.pageCount(mEngine.curChapter);
	}

	public boolean hasPrevPageThisChap() {
		return isBookOpened() && mEngine.curPage > 0;
	}

	public boolean hasNextChap() {
		return isBookOpened() && mEngine.curChapter + 1 < mEngine.chapterCount();
	}

	public boolean hasPrevChap() {
		return isBookOpened() && mEngine.curChapter > 0;
	}

	/** Turns one page on, or posts MSG_BOOK_END on the last page. */
	public boolean turnNextPage() {
		if (!isBookOpened()) {
			return false;
		}
		if (!mEngine.nextPage()) {
			postMessage(MSG_BOOK_END, 0, 0, null);
			return false;
		}
		onPageChanged();
		return true;
	}

	/** Turns one page back, or posts MSG_BOOK_START on the first page. */
	public boolean turnPrevPage() {
		if (!isBookOpened()) {
			return false;
		}
		if (!mEngine.prevPage()) {
			postMessage(MSG_BOOK_START, 0, 0, null);
			return false;
		}
		onPageChanged();
		return true;
	}

	// ---- pages of the whole book ----

	/**
	 * Divides the whole book into pages on a background thread, posting MSG_DIVIDE_PROGRESS
	 * (arg1 0..100) and, when done, MSG_DIVIDE_END. A layout change meanwhile stops the run, and
	 * the caller starts a new one.
	 */
	public void startDividePage() {
		if (!isBookOpened() || mEngine.pageWidth <= 0 || mEngine.pageHeight <= 0) {
			return;
		}
		final TextEngine engine = mEngine;
		Thread thread = new Thread("divide-page") {
			@Override
			public void run() {
				boolean done = engine.divideAll(new TextEngine.Progress() {
					@Override
					public void onProgress(int percent) {
						postMessage(MSG_DIVIDE_PROGRESS, percent, 0, null);
					}
				});
				if (done && mDivideThread == this) {
					mDivideThread = null;
					postMessage(MSG_DIVIDE_END, 0, 0, null);
				}
			}
		};
		mDivideThread = thread;
		thread.start();
	}

	public boolean isDividePageFinished() {
		return isBookOpened() && mEngine.isDivided();
	}

	/** Pages of the whole book, -1 until the book is divided. */
	public int getBookPageCount() {
		return isDividePageFinished() ? mEngine.totalPages() : -1;
	}

	/** Index of the current page in the whole book, -1 until the book is divided. */
	public int getPageIndexCur() {
		return isDividePageFinished() ? mEngine.pagesBefore(mEngine.curChapter) + mEngine.curPage : -1;
	}

	// ---- chapters and catalog ----

	public int getChapIndexCur() {
		return mEngine.curChapter;
	}

	public String getChapterNameCur() {
		return mEngine.chapterTitle(mEngine.curChapter);
	}

	public String getChapterNameByPosition(String position) {
		return mEngine.chapterTitle(getPositionChapIndex(position));
	}

	public String getChapterNameByPercent(float percent) {
		return isBookOpened() ? mEngine.chapterTitle(mEngine.posAtPercent(percent).chapter) : null;
	}

	public String getChapterNameByPageIndex(int pageIndex) {
		if (!isDividePageFinished()) {
			return null;
		}
		int before = 0;
		for (int c = 0; c < mEngine.chapterCount(); c++) {
			before += mEngine.pageCount(c);
			if (pageIndex < before) {
				return mEngine.chapterTitle(c);
			}
		}
		return null;
	}

	public boolean usesFedCatalog() {
		return mFedCatalogDone && !mFedCatalog.isEmpty();
	}

	public int getCatalogCount() {
		return usesFedCatalog() ? mFedCatalog.size() : mEngine.chapterCount();
	}

	/** Catalog entry at an index: a ChapterItem, or the fed SerialEpubChapterItem. */
	public Object getCatalogItemByPositon(int index) {
		if (usesFedCatalog()) {
			return index >= 0 && index < mFedCatalog.size() ? mFedCatalog.get(index) : null;
		}
		if (!mEngine.validChapter(index)) {
			return null;
		}
		ChapterItem item = new ChapterItem(mEngine.chapterTitle(index), index);
		item.mLevel = mEngine.chapterLevel(index);
		item.mLen = mEngine.chapterText(index).length();
		item.mWordCount = item.mLen;
		return item;
	}

	public Object getCatalogItemCur() {
		return getCatalogItemByPositon(getChapterCatalogIndex(mEngine.curChapter));
	}

	/** Catalog index of a chapter: the first fed entry for it, or the chapter itself. */
	public int getChapterCatalogIndex(int chapterIndex) {
		if (usesFedCatalog()) {
			for (int i = 0; i < mFedCatalog.size(); i++) {
				if (mFedCatalog.get(i).getChapIndex() == chapterIndex) {
					return i;
				}
			}
			return -1;
		}
		return mEngine.validChapter(chapterIndex) ? chapterIndex : -1;
	}

	/** Chapter a catalog entry opens. */
	public int getCatalogChapterIndex(int catalogIndex) {
		if (usesFedCatalog()) {
			return catalogIndex >= 0 && catalogIndex < mFedCatalog.size() ? mFedCatalog.get(catalogIndex).getChapIndex() : -1;
		}
		return catalogIndex;
	}

	/** Whether the text of the chapter a catalog entry opens is in the book. */
	public boolean hasCatalogChapter(int catalogIndex) {
		return mEngine.validChapter(getCatalogChapterIndex(catalogIndex));
	}

	/**
	 * Runs of catalog entries that open the same chapter, as pairs (first entry's chapter index,
	 * number of entries).
	 */
	public int[] getCatalogsWithSameChapter() {
		List<Integer> pairs = new ArrayList<>();
		int count = getCatalogCount();
		int i = 0;
		while (i < count) {
			int chap = getCatalogChapterIndex(i);
			int j = i + 1;
			while (j < count && getCatalogChapterIndex(j) == chap) {
				j++;
			}
			if (j - i > 1) {
				pairs.add(chap);
				pairs.add(j - i);
			}
			i = j;
		}
		int[] result = new int[pairs.size()];
		for (int k = 0; k < result.length; k++) {
			result[k] = pairs.get(k);
		}
		return result;
	}

	public void clearCatalogList() {
		mFedCatalog.clear();
		mFedCatalogDone = false;
	}

	public void addCatalogStart(int startId, int startVersion) {
		mFedCatalog.clear();
		mFedCatalogDone = false;
		mCatalogStartId = startId;
		mCatalogStartVersion = startVersion;
	}

	/** One fed catalog entry: its name, word count, the chapter it opens, edit version and deleted flag. */
	public void addCatalogItem(String name, int wordCount, int chapIndex, int editVersion, boolean deleted) {
		SerialEpubChapterItem item = new SerialEpubChapterItem(name, chapIndex);
		item.mWordCount = wordCount;
		item.mEditVersion = editVersion;
		item.mDeleted = deleted;
		item.mLen = mEngine.chapterText(chapIndex).length();
		item.mMissing = !mEngine.validChapter(chapIndex);
		mFedCatalog.add(item);
	}

	/** Level and files (with their word counts and sizes) of the last fed entry for the chapter. */
	public void addCatalogData(int chapIndex, int level, String[] files, int[] words, int[] sizes) {
		for (int i = mFedCatalog.size() - 1; i >= 0; i--) {
			SerialEpubChapterItem item = mFedCatalog.get(i);
			if (item.getChapIndex() == chapIndex) {
				item.mLevel = level;
				item.mChapFiles = join(files);
				item.mChapWords = join(words);
				item.mChapSizes = join(sizes);
				return;
			}
		}
	}

	public void addCatalogOver() {
		mFedCatalogDone = true;
	}

	private static String join(String[] values) {
		if (values == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(v);
		}
		return sb.toString();
	}

	private static String join(int[] values) {
		if (values == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int v : values) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(v);
		}
		return sb.toString();
	}

	/** The stand-in engine never inserts temporary chapters, fee pages or patch pages. */
	public boolean isTempChapterCur() {
		return false;
	}

	// ---- reading aloud ----

	/** The sentence holding the position. */
	public JNIPositionContent[] getTTSContent(String position, ZLError error) {
		return getTTSContent(position, TTS_DIRECTION_NEXT_HERE, 1, 1, false, error);
	}

	/**
	 * Up to maxCount sentences from the position in the direction (TTS_DIRECTION_*), taken from
	 * at most chapterCount chapters: NEXT_HERE starts with the sentence holding the position, NEXT
	 * with the one after it, PRE goes back from the one before it. needDownload asks for missing
	 * chapters to be fetched; the stand-in's chapters are all in the file. With nothing found the
	 * result is empty and error says why.
	 */
	public JNIPositionContent[] getTTSContent(String position, int direction, int maxCount, int chapterCount,
			boolean needDownload, ZLError error) {
		List<JNIPositionContent> result = new ArrayList<>();
		TextEngine.Pos pos = TextEngine.Pos.parse(position);
		if (!isBookOpened() || pos == null) {
			fill(error, pos == null ? ERROR_BAD_POSITION : ERROR_NOT_OPENED, position);
			return new JNIPositionContent[0];
		}
		pos = mEngine.clamp(pos);
		int chapter = pos.chapter;
		int chaptersDone = 0;
		boolean contributed = false;
		if (direction == TTS_DIRECTION_PRE) {
			int end = mEngine.sentenceStart(chapter, pos.offset);
			while (result.size() < maxCount && mEngine.validChapter(chapter)) {
				if (end <= 0) {
					if (contributed && ++chaptersDone >= Math.max(1, chapterCount)) {
						break;
					}
					contributed = false;
					chapter--;
					end = mEngine.chapterText(chapter).length();
					continue;
				}
				int start = mEngine.sentenceStart(chapter, end - 1);
				if (start >= end) {
					// end - 1 is a paragraph break after a finished sentence
					end--;
					continue;
				}
				String text = mEngine.chapterText(chapter).substring(start, end).trim();
				if (!text.isEmpty()) {
					result.add(0, new JNIPositionContent(new TextEngine.Pos(chapter, start).toString(),
							new TextEngine.Pos(chapter, end).toString(), text));
					contributed = true;
				}
				end = start;
			}
		} else {
			int start = mEngine.sentenceStart(chapter, pos.offset);
			if (direction == TTS_DIRECTION_NEXT) {
				start = mEngine.sentenceEnd(chapter, start);
			}
			while (result.size() < maxCount && mEngine.validChapter(chapter)) {
				String chapterText = mEngine.chapterText(chapter);
				while (start < chapterText.length() && chapterText.charAt(start) == '\n') {
					start++;
				}
				if (start >= chapterText.length()) {
					if (contributed && ++chaptersDone >= Math.max(1, chapterCount)) {
						break;
					}
					contributed = false;
					chapter++;
					start = 0;
					continue;
				}
				int end = mEngine.sentenceEnd(chapter, start);
				String text = chapterText.substring(start, end).trim();
				if (!text.isEmpty()) {
					result.add(new JNIPositionContent(new TextEngine.Pos(chapter, start).toString(),
							new TextEngine.Pos(chapter, end).toString(), text));
					contributed = true;
				}
				start = end;
			}
		}
		if (result.isEmpty()) {
			fill(error, ERROR_BOOK_END, position);
		}
		return result.toArray(new JNIPositionContent[0]);
	}

	private static void fill(ZLError error, int code, String msg) {
		if (error != null) {
			error.code = code;
			error.msg = msg;
		}
	}

	// ---- search ----

	public void setSearchCallback(JNISearchCallback callback) {
		mSearchCallback = callback;
	}

	/**
	 * Searches the book for keywords on a background thread, reporting to the search callback.
	 * mode 2 searches on from the position (a hit at it included), 0 on from just after it, 1
	 * back from it. net asks for a search on the server as well, which the engine leaves to the
	 * reader. The search runs to the book's end (or start) unless exitSearch stops it.
	 */
	public void searchText(final String keywords, final String position, final int mode, boolean net) {
		exitSearch();
		final JNISearchCallback callback = mSearchCallback;
		if (callback == null || !isBookOpened()) {
			return;
		}
		mSearchCancelled = false;
		final int generation = ++mSearchGeneration;
		final TextEngine engine = mEngine;
		new Thread("engine-search") {
			@Override
			public void run() {
				TextEngine.Pos from = TextEngine.Pos.parse(position);
				from = engine.clamp(from == null ? new TextEngine.Pos(0, 0) : from);
				boolean forward = mode != 1;
				int chapter = from.chapter;
				int offset = mode == 0 ? from.offset + 1 : from.offset;
				callback.onSearchStart();
				while (!mSearchCancelled && generation == mSearchGeneration && engine.validChapter(chapter)) {
					int hit = engine.find(chapter, keywords, offset, forward);
					if (hit < 0) {
						chapter += forward ? 1 : -1;
						offset = forward ? 0 : engine.chapterText(chapter).length();
						continue;
					}
					String text = engine.chapterText(chapter);
					int end = hit + keywords.length();
					String summary = text.substring(Math.max(0, hit - 20), Math.min(text.length(), end + 40)).replace('\n', ' ');
					callback.onFind(new TextEngine.Pos(chapter, hit).toString(), new TextEngine.Pos(chapter, end).toString(), summary);
					offset = forward ? hit + 1 : hit;
				}
				if (!mSearchCancelled && generation == mSearchGeneration) {
					callback.onSearchEnd(true, Math.max(0, Math.min(engine.chapterCount() - 1, chapter)));
				}
			}
		}.start();
	}

	public void exitSearch() {
		mSearchCancelled = true;
	}

	// ---- highlights ----

	/** Records a highlight over the given positions. */
	public boolean addHighlightItem(long id, int type, String posStart, String posEnd) {
		TextEngine.Pos s = TextEngine.Pos.parse(posStart);
		TextEngine.Pos e = TextEngine.Pos.parse(posEnd);
		if (s == null || e == null) {
			setLastError(ERROR_BAD_POSITION, posStart + " - " + posEnd);
			return false;
		}
		mEngine.addMark(new TextEngine.Mark(id, type, s, e));
		return true;
	}

	public boolean deleteHighlightItem(long id, int type) {
		return mEngine.removeMark(id);
	}

	public void clearHighlightItems() {
		mEngine.marks.clear();
	}

	public boolean editHighlightItem(long id, int oldType, int newType) {
		TextEngine.Mark mark = mEngine.mark(id);
		if (mark == null || mark.type != oldType) {
			return false;
		}
		mark.type = newType;
		return true;
	}

	/**
	 * Turns the current selection into highlight id. Highlights of the same type it overlaps are
	 * merged into it: mark reports them (getDelItems) and the merged span. result[0] gets 1 when
	 * the highlight was made.
	 */
	public boolean createHighlight(long id, int type, int drawType, int[] result, MarkResult mark) {
		if (mSelStart == null || mSelEnd == null) {
			setLastError(ERROR_BAD_POSITION, "nothing is selected");
			return false;
		}
		TextEngine.Pos start = mSelStart;
		TextEngine.Pos end = mSelEnd;
		List<TextEngine.Mark> merged = mEngine.overlapping(start, end, type);
		long[] deleted = new long[merged.size()];
		for (int i = 0; i < deleted.length; i++) {
			TextEngine.Mark m = merged.get(i);
			deleted[i] = m.id;
			if (m.start.compareTo(start) < 0) {
				start = m.start;
			}
			if (m.end.compareTo(end) > 0) {
				end = m.end;
			}
			mEngine.removeMark(m.id);
		}
		mEngine.addMark(new TextEngine.Mark(id, type, start, end));
		if (mark != null) {
			mark.mMerged = deleted.length > 0;
			mark.mDelItems = deleted;
			mark.mMarkPosS = start.toString();
			mark.mMarkPosE = end.toString();
			mark.mParagraphMarkType = -1;
		}
		if (result != null && result.length > 0) {
			result[0] = 1;
		}
		return true;
	}

	/** Whether the selection overlaps a highlight of the type. */
	public boolean isHighlightOverlap(int type) {
		return mSelStart != null && mSelEnd != null && !mEngine.overlapping(mSelStart, mSelEnd, type).isEmpty();
	}

	/** Deletes the highlights of the type the selection overlaps; returns their ids. */
	public long[] deleteHighlightOverlap(int type) {
		if (mSelStart == null || mSelEnd == null) {
			return new long[0];
		}
		List<TextEngine.Mark> hit = mEngine.overlapping(mSelStart, mSelEnd, type);
		long[] ids = new long[hit.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = hit.get(i).id;
			mEngine.removeMark(ids[i]);
		}
		return ids;
	}

	/** Ids of the highlights of the type shown on the current page. */
	public long[] findHighlightInCurtPage(int type) {
		List<Long> ids = new ArrayList<>();
		TextEngine.Pos start = mEngine.curPos();
		TextEngine.Pos end = mEngine.curEndPos();
		for (TextEngine.Mark m : mEngine.overlapping(start, end, type)) {
			ids.add(m.id);
		}
		long[] result = new long[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	/** Start (or end) position of the selection. */
	public String getHighlightPosition(boolean start) {
		TextEngine.Pos pos = start ? mSelStart : mSelEnd;
		return pos == null ? null : pos.toString();
	}

	/** Text of highlight id, or of the selection for id -1. */
	public String getHighlightContent(int id, int type) {
		if (id == -1) {
			return mEngine.textBetween(mSelStart, mSelEnd);
		}
		TextEngine.Mark mark = mEngine.mark(id);
		return mark == null ? "" : mEngine.textBetween(mark.start, mark.end);
	}

	public String getHighlightContentByPos(String posStart, String posEnd) {
		return mEngine.textBetween(TextEngine.Pos.parse(posStart), TextEngine.Pos.parse(posEnd));
	}

	public int getHighlightParagraphChapterIndex() {
		return mSelStart == null ? -1 : mSelStart.chapter;
	}

	/** Index in its chapter of the paragraph the selection starts in. */
	public int getHighlightParagraphID() {
		return mSelStart == null ? -1 : mEngine.paragraphIndex(mSelStart.chapter, mSelStart.offset);
	}

	/** Offset of the selection's start inside its paragraph. */
	public int getHighlightParagraphSrcOff() {
		if (mSelStart == null) {
			return -1;
		}
		return mSelStart.offset - mEngine.paragraphAt(mSelStart.chapter, mSelStart.offset)[0];
	}

	public float getHighlightStartPercentInChapter() {
		if (mSelStart == null) {
			return 0f;
		}
		int len = mEngine.chapterText(mSelStart.chapter).length();
		return len == 0 ? 0f : mSelStart.offset / (float) len;
	}

	/** Selects the sentence under the point; false off the text. */
	public boolean highlightPoint(float x, float y) {
		int offset = mEngine.charAt(x, y);
		if (offset < 0) {
			return false;
		}
		int chapter = mEngine.curChapter;
		int start = Math.max(mEngine.sentenceStart(chapter, offset), mEngine.curOffset());
		int end = Math.min(mEngine.sentenceEnd(chapter, start), mEngine.pageEnd(chapter, mEngine.curPage));
		return select(new TextEngine.Pos(chapter, start), new TextEngine.Pos(chapter, Math.max(end, offset + 1)));
	}

	/** Selects the paragraph under the point, as far as it lies on the page. */
	public boolean highlightSect(float x, float y) {
		int offset = mEngine.charAt(x, y);
		if (offset < 0) {
			return false;
		}
		int chapter = mEngine.curChapter;
		int[] para = mEngine.paragraphAt(chapter, offset);
		int start = Math.max(para[0], mEngine.curOffset());
		int end = Math.min(para[1], mEngine.pageEnd(chapter, mEngine.curPage));
		return select(new TextEngine.Pos(chapter, start), new TextEngine.Pos(chapter, Math.max(end, offset + 1)));
	}

	/**
	 * Moves the selection's nearer end to the character under the point. rectMode is the
	 * reader's block-selection mode, which selects the same characters here.
	 */
	public boolean highlightTo(float x, float y, boolean rectMode) {
		if (mSelStart == null) {
			return highlightPoint(x, y);
		}
		int offset = mEngine.charAt(x, y);
		if (offset < 0) {
			return false;
		}
		TextEngine.Pos at = new TextEngine.Pos(mEngine.curChapter, offset);
		if (at.compareTo(mSelStart) < 0) {
			return select(at, mSelEnd);
		}
		return select(mSelStart, new TextEngine.Pos(at.chapter, offset + 1));
	}

	/** Selects from the character under the first point to the one under the second. */
	public boolean highlightRect(float x1, float y1, float x2, float y2, boolean rectMode) {
		int a = mEngine.charAt(x1, y1);
		int b = mEngine.charAt(x2, y2);
		if (a < 0 || b < 0) {
			return false;
		}
		int chapter = mEngine.curChapter;
		return select(new TextEngine.Pos(chapter, Math.min(a, b)), new TextEngine.Pos(chapter, Math.max(a, b) + 1));
	}

	/** Turns the page while selecting; the selection stays. */
	public boolean onHighlightNextPage() {
		if (!hasNextPageThisChap()) {
			return false;
		}
		mEngine.curPage++;
		onPageChanged();
		return true;
	}

	public boolean onHighlightPrevPage() {
		if (!hasPrevPageThisChap()) {
			return false;
		}
		mEngine.curPage--;
		onPageChanged();
		return true;
	}

	/** Sets the selection; subclasses show it. */
	public boolean select(TextEngine.Pos start, TextEngine.Pos end) {
		if (start.compareTo(end) >= 0) {
			return false;
		}
		mSelStart = start;
		mSelEnd = end;
		return true;
	}

	public void exitHighlight() {
		mSelStart = null;
		mSelEnd = null;
	}

	// ---- page images ----

	/** The page's background: its colour, or its image when one is set. */
	public Bitmap getBgBitmap() {
		if (mEngine.pageWidth <= 0 || mEngine.pageHeight <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(mEngine.pageWidth, mEngine.pageHeight, Bitmap.Config.ARGB_8888);
		drawBackground(new Canvas(bitmap));
		return bitmap;
	}

	/** The page's text on a transparent bitmap. */
	public Bitmap getFontBitmap() {
		if (!isBookOpened() || mEngine.pageWidth <= 0 || mEngine.pageHeight <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(mEngine.pageWidth, mEngine.pageHeight, Bitmap.Config.ARGB_8888);
		mEngine.paint.setColor(mFontColor);
		mEngine.drawPage(new Canvas(bitmap));
		return bitmap;
	}

	public void drawBackground(Canvas canvas) {
		canvas.drawColor(mBgColor);
		if (mUseBgImg && mBgImgPath != null) {
			Bitmap image = BitmapFactory.decodeFile(mBgImgPath);
			if (image != null) {
				canvas.drawBitmap(image, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			}
		}
	}

	/** Rects of the first and last line of the page, null for an empty page. */
	public RectF[] getPageStartEndLineRect() {
		List<TextEngine.Line> lines = mEngine.curLines();
		if (lines.isEmpty()) {
			return null;
		}
		TextEngine.Line first = lines.get(0);
		TextEngine.Line last = lines.get(lines.size() - 1);
		String text = mEngine.chapterText(mEngine.curChapter);
		return new RectF[] {
				new RectF(first.x, first.top, first.x + mEngine.paint.measureText(text, first.start, first.end), first.bottom),
				new RectF(last.x, last.top, last.x + mEngine.paint.measureText(text, last.start, last.end), last.bottom)};
	}

	// ---- helpers on text and files ----

	/**
	 * Converts between traditional and simplified Chinese: mode 1 turns traditional characters
	 * into simplified ones, any other mode simplified into traditional.
	 */
	public static String convertStrFanJian(String str, int mode) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		try {
			Transliterator t = Transliterator.getInstance(mode == 1 ? "Traditional-Simplified" : "Simplified-Traditional");
			return t.transliterate(str);
		} catch (Throwable e) {
			e.printStackTrace();
			return str;
		}
	}

	/** The text with each Chinese character replaced by its pinyin, lower case and without tones. */
	public static String getPinYinStr(String str) {
		if (str == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				pinyin = null;
			}
			if (pinyin != null && pinyin.length > 0) {
				sb.append(pinyin[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** MD5 of the file's bytes in lower-case hex, null when it can't be read. */
	public static String getFileMD5(String fileName) {
		try (InputStream in = new FileInputStream(fileName)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sets the engine clock from the server's time stamp (seconds, or ms when it is that long).
	 * Returns 0 when taken, -1 when the text is not a time.
	 */
	public static int setMemTime(String timeStamp) {
		try {
			long value = Long.parseLong(timeStamp.trim());
			setClock(value < 100000000000L ? value * 1000L : value);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Sets the engine clock from the phone's time in seconds, when no server time can be had. */
	public static int setPhoneCurtTime(long seconds) {
		if (seconds <= 0) {
			return -1;
		}
		setClock(seconds * 1000L);
		return 0;
	}

	private static synchronized void setClock(long millis) {
		sTimeBase = millis;
		sTimeBaseElapsed = SystemClock.elapsedRealtime();
	}

	/** The engine clock in ms, 0 while it was never set. */
	public static synchronized long getTimeStamp() {
		if (sTimeBase == 0) {
			return 0;
		}
		return sTimeBase + (SystemClock.elapsedRealtime() - sTimeBaseElapsed);
	}

	/** Where the dictionary file for look-ups lies. */
	public static void setDictPath(String path) {
		sDictPath = path;
	}

	/** Folder the chapters and resources of serial EPUBs are kept in. */
	public static void setSerialEpubDataPath(String path) {
		sSerialEpubDataPath = path;
	}

	public static void enablePublishEdition() {
		sPublishEdition = true;
	}

	/**
	 * Version of a serial EPUB's shared resource pack. The pack's format is the store's and the
	 * stand-in engine can't read it, so the version is 0.
	 */
	public static int getSerialEpubPubResVersion(String resPath) {
		return 0;
	}
}
