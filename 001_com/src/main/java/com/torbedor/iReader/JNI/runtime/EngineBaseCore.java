package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.JNI.JNIHandler;
import com.torbedor.iReader.JNI.aac;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;

/**
 * An engine without a view, as used for reading aloud: the book, its catalog and chapter
 * navigation, and the DRM token loader. Its messages go to the handler the JNIHandler gives.
 */
public class EngineBaseCore extends core {

	public JNITokenLoader mTokenLoader;
	/** Whether the reader has the book's whole catalog (set from the server's catalog status). */
	public boolean mCatalogComplete;
	public boolean mCatalogUpdated;

	public EngineBaseCore(JNIHandler handler) {
		super(handler);
	}

	public void setTokenLoader(JNITokenLoader loader) {
		mTokenLoader = loader;
	}

	/**
	 * The app's code for an engine error: the messages that start fetching what the book lacks
	 * (90009 a chapter, 90056 a DRM token, 90057 the server time, 90058 a fresh token), 510 at
	 * the book's end, -1 for anything else.
	 */
	public static int mapCodeInJava(int code) {
		switch (code) {
			case ERROR_BOOK_END:
				return 510;
			case aac.PARSER_ERROR_INVALID_TOKEN:
			case aac.PARSER_ERROR_TOKEN_OPEN_FAIL:
				return 90056;
			case aac.PARSER_ERROR_INVALID_SERVER_TIME:
				return 90057;
			case aac.PARSER_ERROR_TOKEN_EXPIRE:
				return 90058;
			default:
				return -1;
		}
	}

	public void setCatalogStatus(boolean complete) {
		mCatalogComplete = complete;
	}

	public void setCatalogUpdated() {
		mCatalogUpdated = true;
	}

	public int getCatalogIndexCur() {
		return getChapterCatalogIndex(getChapIndexCur());
	}

	/** Position at the start (or, with toEnd, the end) of the chapter a catalog entry opens. */
	public String createPositionByCatalog(int catalogIndex, boolean toEnd) {
		int chapter = getCatalogChapterIndex(catalogIndex);
		return chapter < 0 ? null : createPosition(chapter, 0, toEnd);
	}

	public String createPositionByChapter(int chapterIndex, boolean toEnd) {
		return mEngine.validChapter(chapterIndex) ? createPosition(chapterIndex, 0, toEnd) : null;
	}

	/**
	 * Catalog index after (before) the given one, -1 at the end (start). skipMissing passes over
	 * entries whose chapter text is not in the book.
	 */
	public int getNextChapterIndex(int catalogIndex, boolean skipMissing) {
		for (int i = catalogIndex + 1; i < getCatalogCount(); i++) {
			if (!skipMissing || hasCatalogChapter(i)) {
				return i;
			}
		}
		return -1;
	}

	public int getPrevChapterIndex(int catalogIndex, boolean skipMissing) {
		for (int i = Math.min(catalogIndex, getCatalogCount()) - 1; i >= 0; i--) {
			if (!skipMissing || hasCatalogChapter(i)) {
				return i;
			}
		}
		return -1;
	}

	/** Start of the catalog entry after the given one, null at the end. */
	public String getNextChapterPosition(int catalogIndex, boolean skipMissing) {
		int next = getNextChapterIndex(catalogIndex, skipMissing);
		return next < 0 ? null : createPositionByCatalog(next, false);
	}

	/** Edit version of a fed catalog entry; 0 for the book's own chapters. */
	public int getChapterVersionId(int catalogIndex) {
		Object item = getCatalogItemByPositon(catalogIndex);
		return item instanceof SerialEpubChapterItem ? ((SerialEpubChapterItem) item).getEditVersion() : 0;
	}

	public int getContentStrHash(String text) {
		return text == null ? 0 : text.hashCode();
	}

	/** Lays the chapter of a catalog entry out again, e.g. after its file was fetched. */
	public boolean reloadChapterByCatalogIndex(int catalogIndex) {
		int chapter = getCatalogChapterIndex(catalogIndex);
		if (!mEngine.validChapter(chapter)) {
			return false;
		}
		relayoutBook();
		return true;
	}

	/** The stand-in engine shows no fee pages. */
	public boolean isHtmlFeePageCur() {
		return false;
	}
}
