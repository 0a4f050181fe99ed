/*
 * Represents a book on local storage. Its name, path and pinyin are derived from the file name on
 * first request and then cached in fields. Identity rests only on the numeric bookId: equals needs
 * the same exact class and id, and hashCode returns the id.
 */
package app.aldarel;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.tools.FILE;

import java.io.Serializable;

public class LocalBook extends BookEntry implements Serializable {
	public String fileName;
	public String author;
	public int bookId;
	public int bookFlag;
	public int bookFormat;
	public int version;
	public int pageCount;
	public String pinYin; // 书籍拼音
	public String searchPinYin;
	public String bookPath;
	public String bookName;
	public int downloadState = 0;
	public long addTime;
	public int sortIndex;
	public int status;

	@Override
	public String getBookId() {
		return String.valueOf(bookId);
	}

	@Override
	public String getBookName() {
		if (bookName == null || "".equals(bookName)) {
			// A missing or empty name is derived from the file name without its extension and then
			// kept.
			bookName = PATH.getBookNameNoQuotation(FILE.getNameNoPostfix(fileName));
		}
		return bookName;
	}

	@Override
	public String getBookPath() {
		if (bookPath == null || "".equals(bookPath)) {
			// Epub-flagged books live in a per-book directory, and a trailing .epub or .ebk3 is
			// switched to .zyepub. For example, a.epub becomes a.zyepub.
			if (isEpubFormat()) {
				bookPath = PATH.getValviVioBookDir(bookId) + fileName;
				if (bookPath.endsWith(".epub")) {
					bookPath = bookPath.replace(".epub", ".zyepub");
				}
				if (bookPath.endsWith(".ebk3")) {
					bookPath = bookPath.replace(".ebk3", ".zyepub");
				}
			} else {
				bookPath = PATH.getBookDir() + fileName;
			}
		}
		return bookPath;
	}

	@Override
	public String getPinYin ( ) {
		if (pinYin == null || pinYin.equals("")) {
			pinYin = core.getPinYinStr(getBookName());
		}
		return pinYin;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj != null) {
			Class clazz = obj.getClass();
			// Because the class must match exactly, a subclass instance never equals a LocalBook.
			if (LocalBook.class == clazz) {
				final LocalBook other = (LocalBook) obj;
				return (this.bookId == other.bookId);
			}
		}
		return false;
	}

	/*
	 * 获得Book pinyin，缓存用于搜书
	 */
	public String getSearchPinYin ( ) {
		// A failure in the pinyin helper leaves searchPinYin as it was, possibly null.
		try {
			if (searchPinYin == null || searchPinYin.equals("")) {
				searchPinYin = SearchLocalBookUtil.getPinYin(getBookName());
			}
		} catch (Exception e) {
		}
		return searchPinYin;
	}

	/**
	 * Set the searchPinYin
	 *
	 * @param searchPinYin
	 *        Set to searchPinYin.
	 */
	public void setSearchPinYin (String searchPinYin) {
		this.searchPinYin = searchPinYin;
	}

	public boolean isEpubFormat() {
		// Only flag value 1 counts as epub.
		return (bookFlag == 1);
	}

	public void setBookName(String bKname) {
		bookName = bKname;
	}

	public void setBookPath(String bookPath) {
		this.bookPath = bookPath;
	}

	@Override
	public int hashCode() {
		return this.bookId;
	}
}
