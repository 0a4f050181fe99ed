/*
 * Holds the JSON key names used in cloud book, bookmark and note payloads, plus helpers that turn
 * server JSON into book records. Other helpers order lists of books, progress records, notes,
 * highlights and bookmarks, and derive a key for a local book. The parsers read required fields
 * with strict getters and optional fields with defaults. A failure turns into null or a skipped
 * entry instead of an exception. Times arrive as "yyyy-MM-dd HH:mm:ss" text and are stored as
 * epoch milliseconds in the device's default time zone.
 */
package app.cloudsync;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.FILE;

import aldarel.BookInfo;
import app.aldarel.BookProgress;
import app.aldarel.LocalBook;
import app.model.IdeaNote;
import app.model.ScaleNote;
import app.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudUtils {
	public static final String USR = "usr";
	public static final String SID = "sid";
	public static final int DEFAULT_LIMIT = 20;

	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;

	public static final String HASH_SHA1 = "SHA1";
	public static final String HASH_MD5 = "MD5";

	public static final String CLOUD_TAG = "Cloud2";

	public static final String BOOK_BASE = "bookbase";
	public static final String TOTAL = "total";
	public static final String BOOK_ID = "bookid";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String DOWNLOAD_URL = "downloadUrl";
	public static final String UPDATE_TIME = "updatetime";
	public static final String SUFFIX = "suffix";
	public static final String VERSION = "Version";
	public static final String GET_DRM_AUTH = "getDrmAuth";
	public static final String NOTE_COUNT = "noteCount";
	public static final String AUTHOR = "author";
	public static final String CHAPTER_ID = "chapterId";
	public static final String BOOK_CATALOG = "bookCatalog";

	public static final String CTIME = "ctime";

	public static final String READ_PERCENT = "readpercent";
	public static final String READ_POSITION = "readpostion";
	public static final String STATUS = "status";
	public static final String OPEN_INFO = "openInfo";
	public static final String UNIQUE_CHECK = "uniquecheck";
	public static final String MARK_PERCENT = "markpercent";
	public static final String MARK_POSITION = "markpostion";
	public static final String MARK_TIME = "marktime";
	public static final String MARK_SUMMARY = "marksummary";
	public static final String MARK_STYLE = "markstyle";
	public static final String CHAPTER_NAME = "chaptername";

	public static final String BOOKMARKS = "bookmarks";
	public static final String BOOKMARKS_MD5 = "bookmarksmd5";
	public static final String MARK_NUM = "marknum";

	public static final String BOOK_NOTES = "booknotes";
	public static final String NOTE_NUM = "notenum";
	public static final String NOTE_MARKPEN_NUM = "noteMarkpenNum";
	public static final String NOTE_LINE_NUM = "noteLineNum";
	public static final String NOTE_ANNOTATION_NUM = "noteAnnotationNum";
	public static final String NOTE_SCALE_NUM = "noteScaleNum";

	public static final String UNIQUE_CHECKS = "uniquecheks";
	public static final String BOOK_NOTES_MD5 = "booknotesmd5";

	public final static String BOOK_SCALE_NOTES = "bookScaleNotes";
	public final static String UGC_TOP_ID = "ugcTopId";
	public final static String OPEN_LABEL = "openLabel";
	public final static String REMARK = "remark";
	public final static String POSITION_START = "positionstart";
	public final static String POSITION_END = "positionend";
	public final static String COLOR = "color";
	public final static String RGT = "rgt";
	public final static String STYLE = "style";
	public final static String IS_WAVE_LINE = "isWaveLine";
	public final static String POSITION_START_L = "positionstartl";
	public final static String POSITION_END_L = "positionendl";
	public final static String BOOK_SCALE_NOTES_MD5 = "bookScaleNotesMd5";

	/**
	 * Several constants repeat the same key string: TYPE, TYPE_2, TYPE_3 and TYPE_4 are all
	 * "type", so each of them reads the same JSON field.
	 */
	public static final String TYPE_2 = "type";
	public static final String FROM_TYPE = "fromType";

	public static final String BODY = "body";
	public static final String CODE = "code";
	public static final String MSG = "msg";
	public static final String DATA = "data";

	public static final String BOOKS = "books";
	public static final String TOTAL_PAGES = "totalPages";
	public static final String CHAPTER_NAME_2 = "chaptername";
	public static final String SUMMARY = "summary";
	public static final String BODY_2 = "body";

	public static final String CLOUD_DISK_TYPE = "cloudDiskType";
	public static final String VERSION_LIST = "versionlist";
	public static final String VERSION_ID = "versionId";
	public static final String CLOUD_TYPE = "cloudType";
	public static final String TOTAL_2 = "total";
	public static final String IS_ASSET = "isAsset";
	public static final String REL_EBK_ID = "relEbkId";
	public static final String BOOK_TYPE = "bookType";
	public static final String DEVICE_NAME = "deviceName";
	public static final String ORDER_ID = "orderId";
	public static final String LCID = "lcid";

	public static final String UNIQUE_CHECKS_2 = "uniquecheks";
	public static final String SIGN_KEY = "1234@5678&0000";

	public static final String BOOK_SCALE_NOTES_VER_LIST = "bookScaleNotesVerList";
	public static final String BOOK_LIST = "bookList";
	public static final String DEL_LIST = "delList";
	public static final String DEL_ITEMS = "delItems";
	public static final String DEL_LIST_2 = "delList";

	public static final String BOOKMARKS_VER_LIST = "bookmarksVerList";
	public static final String BOOKMARKS_2 = "bookmarks";
	public static final String CHAPTER_ID_2 = "chapterId";
	public static final String DEL_ITEMS_2 = "delItems";
	public static final String BOOK_NOTES_VER_LIST = "booknotesVerList";
	public static final String IS_WAVE_LINE_2 = "isWaveLine";
	public static final String UGC_TOP_ID_2 = "ugcTopId";
	public static final String OPEN_LABEL_2 = "openLabel";
	public static final String START_CHAPTER_INDEX = "startChapterIndex";
	public static final String END_CHAPTER_INDEX = "endChapterIndex";
	public static final String START_PERCENT_IN_CHAPTER = "startPercentInChapter";
	public static final String END_PERCENT_IN_CHAPTER = "endPercentInChapter";
	public static final String PARAGRAPH_ID = "paragraphId";
	public static final String PARAGRAPH_OFFSET = "paragraphOffset";
	public static final String CHAPTER_ID_3 = "chapterId";
	public static final String GENRE_ID = "genreId";
	public static final String GENRE_NAME = "genreName";
	public static final String TYPE_3 = "type";
	public static final String SIGN_SECRET = "YOUR_SIGN_SECRET";
	public static final String TYPE_4 = "type";
	public static final String NOTES_TYPE = "notesType";

	/**
	 * Required keys (bookid, name, type, downloadUrl, updatetime, suffix) use get methods that
	 * throw when the key is absent. The throw is caught and the whole result becomes null.
	 * Optional keys fall back to defaults: version 0, getDrmAuth true, chapterId 1 and sid 1.
	 */
	public static BookInfo parseBookInfo(JSONObject obj) {
		try {
			BookInfo db = new BookInfo();
			db.bookId = obj.getString(BOOK_ID);
			db.name = obj.getString(NAME);
			db.type = obj.getInt(TYPE);
			db.downloadUrl = obj.getString(DOWNLOAD_URL);
			String updateTime = obj.getString(UPDATE_TIME);
			db.suffix = obj.getString(SUFFIX);

			db.version = obj.optInt(VERSION, 0);
			db.getDrmAuth = obj.optBoolean(GET_DRM_AUTH, true);
			db.noteCount = obj.optInt(NOTE_COUNT, 0);
			db.author = obj.optString(AUTHOR, "");
			db.chapterId = obj.optInt(CHAPTER_ID, 1);
			db.sid = obj.optInt(SID, 1);
			db.flag = false;
			db.flag = true;
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// A value that does not match the pattern throws ParseException, which is caught
			// below, so this book also comes back as null.
			db.updateTime = sd.parse(updateTime).getTime();
			return db;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Orders newest first: with updateTime 200 and 100, compare returns -1, so the 200 book sorts
	 * ahead.
	 */
	public static Comparator<BookInfo> bookTimeComparator() {
		Comparator<BookInfo> c = new Comparator<BookInfo>() {
			@Override
			public int compare(BookInfo o1, BookInfo o2) {
				if (o1.updateTime == o2.updateTime)
					return 0;
				return o1.updateTime - o2.updateTime > 0L ? -1 : 1;
			}

		};
		return c;
	}

	/**
	 * Uses the same newest-first rule for progress records, by updateTime.
	 */
	public static Comparator<BookProgress> timeComparator() {
		Comparator<BookProgress> c = new Comparator<BookProgress>() {
			@Override
			public int compare(BookProgress o1, BookProgress o2) {
				if (o1.updateTime == o2.updateTime)
					return 0;
				return o1.updateTime - o2.updateTime > 0L ? -1 : 1;
			}

		};
		return c;
	}

	/**
	 * Orders notes by style, highest first: style 3 sorts before style 1.
	 */
	public static Comparator<IdeaNote> styleComparator() {
		Comparator<IdeaNote> c = new Comparator<IdeaNote>() {
			@Override
			public int compare(IdeaNote o1, IdeaNote o2) {
				if (o1.style == o2.style)
					return 0;
				return o1.style - o2.style > 0L ? -1 : 1;
			}
		};
		return c;
	}

	/**
	 * Compares the concatenated text of the book id and both positions, so the order is by
	 * characters, not by number. For example, positions "10" and "20" give "…1020", which sorts
	 * before "…930" from "9" and "30" because '1' comes before '9'.
	 */
	public static Comparator<BookHighLight> highlightKeyComparator() {
		Comparator<BookHighLight> c = new Comparator<BookHighLight>() {
			@Override
			public int compare(BookHighLight o1, BookHighLight o2) {
				return (o1.bookId + o1.positionS + o1.positionE)
						.compareTo(o2.bookId + o2.positionS + o2.positionE);
			}
		};
		return c;
	}

	/**
	 * Uses the same text-concatenation ordering, built from the bookmark's book id and position.
	 */
	public static Comparator<BookMark> bookMarkKeyComparator() {
		Comparator<BookMark> c = new Comparator<BookMark>() {
			@Override
			public int compare(BookMark o1, BookMark o2) {
				return (o1.mBookID + o1.mPositon)
						.compareTo(o2.mBookID + o2.mPositon);
			}

		};
		return c;
	}

	/**
	 * Unlike styleComparator, this one orders by style lowest first: style 1 sorts before style 3.
	 */
	public static Comparator<BookHighLight> highlightStyleComparator() {
		Comparator<BookHighLight> c = new Comparator<BookHighLight>() {
			@Override
			public int compare(BookHighLight o1, BookHighLight o2) {
				if (o1.style == o2.style)
					return 0;
				return o1.style - o2.style > 0L ? 1 : -1;
			}
		};
		return c;
	}

	/**
	 * Orders by the text of the book id joined to the note's unique value.
	 */
	public static Comparator<ScaleNote> scaleNoteComparator() {
		Comparator<ScaleNote> c = new Comparator<ScaleNote>() {
			@Override
			public int compare(ScaleNote o1, ScaleNote o2) {
				return (o1.bookId + o1.unique).compareTo(o2.bookId + o2.unique);
			}

		};
		return c;
	}

	/**
	 * Returns null, not an empty list, for a null or empty array. Each element is parsed in its
	 * own try, so a malformed entry is logged and skipped while the rest are kept; an array of
	 * three with one bad entry gives two books.
	 */
	public static ArrayList<LocalBook> parseBookList(JSONArray bookList) {
		if ((bookList != null) && (bookList.length() > 0)) {
			String updateTime = null;
			ArrayList<LocalBook> localBooks = new ArrayList<LocalBook>();
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			int count = bookList.length();
			for (int i = 0; i < count; i++) {
				try {
					JSONObject bd = bookList.getJSONObject(i);
					LocalBook db = new LocalBook();
					// Server keys are stored in fields with different names: type goes to
					// pageCount, lcid to bookFlag, status to sortIndex, relEbkId to status, and
					// isAsset becomes version 1 or 0.
					db.bookId = bd.getInt(BOOK_ID);
					db.fileName = bd.getString(NAME);
					db.author = bd.optString(AUTHOR, "");
					updateTime = bd.getString(CTIME);
					db.bookFlag = bd.optInt(LCID);
					db.pageCount = bd.getInt(TYPE);
					db.sortIndex = bd.optInt(STATUS);
					// Must come after the pageCount assignment, because the file check takes that
					// value as the book's type.
					db.bookFormat = bookFileStatus(db.fileName, db.pageCount);
					db.status = bd.optInt(REL_EBK_ID);
					db.version = (bd.optBoolean(IS_ASSET) ? 1 : 0);
					// ctime is required; a missing or unparseable value drops only this entry.
					db.addTime = sd.parse(updateTime).getTime();
					localBooks.add(db);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			return localBooks;
		}
		return null;
	}

	/** Returns 1 when a type 1 book has no file in the book directory, else 0. */
	public static int bookFileStatus(String bookName, int type) {
		if (type == 1) {
			// The path is the book directory string followed directly by the name, with no
			// separator added here.
			if (FILE.isExist(PATH.getBookDir() + bookName)) {
				return 0;
			} else {
				return 1;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Picks an identity for a book. If the file exists locally, the two listed types use the book
	 * id when it is nonzero, and every other type uses what core.getFileMD5 returns for the file.
	 * If there is no local file, the book id is used when it is positive. Any other case,
	 * including a null book or a failed native call, leaves the key empty.
	 */
	public static String getBookKey(BookItem book) {
		String key = "";
		if (book == null)
			return key;
		boolean hasLocalFile = (!StringUtil.isEmpty(book.mFile))
				&& (FILE.isExist(book.mFile));

		if (hasLocalFile) {
			// types 5 and 24 use their book id when they have one, others the file's MD5
			if ((book.mType == CONSTANT.BOOKTYPE_OEB || book.mType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB) && book.mBookID != 0) {
				key = String.valueOf(book.mBookID);
			} else {
				try {
					key = core.getFileMD5(book.mFile);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} else {
			// Here a zero or negative id gives an empty key, while the local-file branch above
			// accepts any nonzero id.
			if (book.mBookID > 0)
				key = String.valueOf(book.mBookID);
		}
		return key;
	}

	/**
	 * Joins with an underscore: ("12", "abc") gives "12_abc", and a null side is written as the
	 * text "null".
	 */
	public static String joinKey(String left, String right) {
		return new StringBuilder().append(left).append("_").append(right)
				.toString();
	}
}
