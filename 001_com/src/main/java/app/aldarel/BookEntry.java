/*
 * Base for listed books: subclasses supply id and name, while path and pinyin default to empty and
 * update time to zero.
 */
package app.aldarel;

/**
 * 统一封装bookItem or Epub book
 *
 */
public abstract class BookEntry {
	public boolean selected;
	public boolean hidden;

	public abstract String getBookId();

	public abstract String getBookName();
	public String getBookPath() {
		return "";
	}
	public String getPinYin() {
		return "";
	}
	public long getUpdateTime() {
		return 0;
	}
}
