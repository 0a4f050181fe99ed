/*
 * Keeps the in-memory bookshelf as a process-wide singleton: the full book list, the children of
 * one expanded group, derived search and category result lists, the display mode and a count of
 * selected books. getCurrentList picks which of these lists selection, paging and deletion act on,
 * from the expanded flag and the mode. The full list loads lazily: invalidate or refreshBooks set
 * needsReload, then reloadIfNeeded queries the database, reapplies read-book marks, rebuilds the
 * active filter and re-expands the open group. Selection changes post the selected count to every
 * registered ShelfListener on the current app handler.
 */
package app.bookshelf2;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.reject.VersionCode;

import app.bookshelf.BookShelfItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfManager {

	public interface ShelfListener {
		void onChanged(int count);
	}

	/**
	 * One mode is held at a time; entering edit mode keeps where it came from through searchActive
	 * and filterActive.
	 */
	public static final int MODE_NORMAL = 1;
	public static final int MODE_SEARCH = 2;
	public static final int MODE_EDIT = 3;
	public static final int MODE_FILTER = 4;

	public static class SingletonHolder {
		public static final BookShelfManager INSTANCE = new BookShelfManager();

		public static BookShelfManager get() {
			return INSTANCE;
		}
	}

	/**
	 * Top-level shelf items; group items (isSpecial) carry their books in childBooks. Null until
	 * the first reload.
	 */
	public volatile CopyOnWriteArrayList<BookShelfItem> books;
	/**
	 * Children of the open group, or null when none is open; getCurrentList(true) returns it
	 * directly.
	 */
	public volatile CopyOnWriteArrayList<BookShelfItem> expandedList;
	public volatile CopyOnWriteArrayList<BookShelfItem> searchResults = new CopyOnWriteArrayList<>();
	public volatile CopyOnWriteArrayList<BookShelfItem> categoryResults = new CopyOnWriteArrayList<>();
	public volatile boolean filterActive;
	public volatile boolean searchActive;
	public volatile String keyword;
	public volatile int mode;
	/**
	 * Counts books, not items: a selected group adds its child count, so one group of 3 plus one
	 * single book gives 4.
	 */
	public volatile int selectedCount;
	/**
	 * Largest group id plus one, recomputed on each reload.
	 */
	public volatile int nextIndex;
	public int categoryId;
	public volatile boolean showProgress;
	/**
	 * Starts true so the first reloadIfNeeded loads from the database.
	 */
	public volatile boolean needsReload = true;
	/**
	 * Guards reload only; the synchronized methods lock the manager instance instead.
	 */
	public Object lock = new Object();
	public final LinkedList<ShelfListener> listeners = new LinkedList<>();

	public static BookShelfManager getInstance() {
		return SingletonHolder.get();
	}

	private void applyReadBookIds() {
		for (int i = 0; i < ReadBookIds.readBookIds.size(); i++) {
			markBookId(ReadBookIds.readBookIds.get(i));
		}
	}

	private void reload() {
		synchronized (lock) {
			// Cleared before the query, so an invalidate that arrives during the query still
			// forces another reload next time.
			needsReload = false;
			books = BookShelfFolderHelper.queryShelfBooks();
			if (books == null) {
				books = new CopyOnWriteArrayList<>();
			}

			// Read-book marks are held outside the database rows, so they must be reapplied to
			// every freshly queried list.
			applyReadBookIds();
			// Freshly queried items carry no selection, so the count is reset to match and
			// listeners receive 0.
			selectedCount = 0;
			notifyListeners();

			// Rebuilds whichever derived list getCurrentList would return, using the saved keyword
			// or categoryId; the other list is left as it was.
			if (isSearchShown()) {
				searchResults.clear();
				searchResults.addAll(BookUtils.filterByKeyword(books, keyword));
			} else if (isCategoryShown()) {
				categoryResults.clear();
				categoryResults.addAll(BookUtils.filterByType(books, categoryId));
			}

			// Example: groups with ids 3 and 7 give 8; a shelf with no groups gives 2, because the
			// maximum starts at 1.
			nextIndex = maxChapterIndex() + 1;
			if (expandedList != null && expandedList.size() > 0) {
				// The open group is found again through its first child's groupId and rebuilt from
				// the new objects; expandedList is nulled first so it stays null if that group no
				// longer exists.
				int savedGroupId = expandedList.get(0).groupId;
				expandedList = null;
				expandVolume(savedGroupId);
			}
		}
	}

	@VersionCode(10700)
	private int maxChapterIndex() {
		int maxIndex = 1;
		if (books != null) {
			for (BookShelfItem book : books) {
				if (book.isSpecial()) {
					int groupId = book.groupId;
					if (groupId > maxIndex) {
						maxIndex = groupId;
					}
				}
			}
		}
		return maxIndex;
	}

	@VersionCode(20710)
	public String toJson() {
		// Returns an empty string when the database has no books or the JSON cannot be built.
		String bookShelfJsonStr = "";
		try {
			// Reads a fresh list from the database rather than the cached books, so it does not
			// depend on a prior reload.
			CopyOnWriteArrayList<BookShelfItem> all = BookShelfFolderHelper.queryBookList(false);
			if (all != null && !all.isEmpty()) {
				JSONObject root = new JSONObject();
				JSONArray arr = new JSONArray();
				for (BookShelfItem child : all) {
					// Groups with children are flattened into their child books; a group with a
					// null or empty child list is written as an entry of its own.
					if (child.isSpecial() && child.childBooks != null && !child.childBooks.isEmpty()) {
						for (BookShelfItem grandChild : child.childBooks) {
							putBookJson(arr, grandChild);
						}
					} else {
						putBookJson(arr, child);
					}
				}

				root.put("data", arr);
				bookShelfJsonStr = root.toString();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return bookShelfJsonStr;
	}

	private void putBookJson(JSONArray arr, BookShelfItem info) {
		if (info == null) {
			return;
		}

		// A JSONException here drops only this book; the rest of the array is still built.
		try {
			JSONObject bookItemJsonObject = new JSONObject();
			bookItemJsonObject.put("bookId", info.bookId);
			bookItemJsonObject.put("bookName", info.bookName);
			bookItemJsonObject.put("picUrl", info.nameKey);
			bookItemJsonObject.put("author", info.author);
			// These three keys are written only for non-empty values, so a reader must treat them
			// as optional.
			if (!TextUtils.isEmpty(info.md5)) {
				bookItemJsonObject.put("authors", info.md5);
			}
			if (!TextUtils.isEmpty(info.fileType)) {
				bookItemJsonObject.put("translators", info.fileType);
			}
			if (!TextUtils.isEmpty(info.sourceId)) {
				bookItemJsonObject.put("players", info.sourceId);
			}

			bookItemJsonObject.put("bookType", info.bookType);
			arr.put(bookItemJsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void clearSearchResults() {
		if (books != null) {
			searchResults.clear();
		}
	}

	public boolean isNeedsReload() {
		return needsReload;
	}

	public boolean isFilterActive() {
		return filterActive;
	}

	public boolean isSearchActive() {
		return searchActive;
	}

	public boolean isAllSelected(boolean expanded) {
		CopyOnWriteArrayList<BookShelfItem> items = getCurrentList(expanded);
		if (items != null) {
			for (BookShelfItem book : items) {
				// Any unflagged item makes the answer false; an empty or null list counts as all
				// selected.
				if (!book.isUpdated) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean shouldShowProgress() {
		// The stored setting is overridden to false only on the plain top-level shelf:
		// hideProgress set, no group open and not in filter mode.
		if (BookShelfFolderHelper.hideProgress && expandedList == null && !isFilterMode()) {
			return false;
		}
		return showProgress;
	}

	public boolean isEditMode() {
		return MODE_EDIT == mode;
	}

	public boolean isFilterMode() {
		return MODE_FILTER == mode;
	}

	public boolean isNormalMode() {
		return MODE_NORMAL == mode;
	}

	public boolean isSearchMode() {
		return MODE_SEARCH == mode;
	}

	public boolean isCategoryShown() {
		// && binds before ||, so this is true in filter mode, or in edit mode entered from filter
		// mode.
		return isFilterMode() || isEditMode() && filterActive;
	}

	public boolean isSearchShown() {
		// True in search mode, or in edit mode entered from search mode.
		return isSearchMode() || isEditMode() && searchActive;
	}

	public void reloadIfNeeded() {
		if (needsReload) {
			reload();
		}
	}

	public void loadShowProgressSetting() {
		showProgress = SPHelperTemp.getInstance().getBoolean("KEY_SHELF_SHOW_PROGRESS", true);
	}

	/**
	 * Reads the progress setting again and flags the shelf for reload; the next reloadIfNeeded
	 * queries the database. Unlike invalidate, no upload is scheduled.
	 */
	public void refreshBooks() {
		loadShowProgressSetting();
		needsReload = true;
	}

	public void invalidate() {
		needsReload = true;
		// The list itself is not reloaded until the next reloadIfNeeded.
		BookShelfAutoSync.getInstance().scheduleUpload();
	}

	public synchronized void removeListener(ShelfListener l) {
		listeners.remove(l);
	}

	public synchronized void deselectBook(boolean expanded, BookShelfItem info) {
		CopyOnWriteArrayList<BookShelfItem> items = getCurrentList(expanded);
		if (items == null) {
			return;
		}

		// Matched with equals in the current list only; an item missing from that list leaves the
		// count unchanged.
		int index = items.indexOf(info);
		if (index >= 0) {
			BookShelfItem book = items.get(index);
			// The flag check keeps a repeated call from decrementing twice.
			if (book.isUpdated) {
				book.isUpdated = false;
				if (book.isSpecial() && book.childBooks != null) {
					selectedCount -= book.childBooks.size();
				} else {
					selectedCount--;
				}
				notifyListeners();
			}
		}
	}

	public void clearSelection(boolean expanded) {
		// Scanning stops once the count reaches zero, and the count is forced to zero afterwards
		// whatever the loop found.
		if (getSelectedCount() > 0) {
			CopyOnWriteArrayList<BookShelfItem> items = getCurrentList(expanded);
			if (items != null) {
				int n = items.size();
				for (int i = 0; i < n; i++) {
					if (items.get(i).isUpdated) {
						items.get(i).isUpdated = false;
						selectedCount--;
					}
					if (selectedCount == 0) {
						break;
					}
				}
			}

			selectedCount = 0;
		}
	}

	public synchronized boolean selectAll(boolean expanded) {
		if (!isEditMode()) {
			return false;
		}

		List<BookShelfItem> items = getCurrentList(expanded);
		if (items == null) {
			return false;
		}

		// Counted from scratch, so calling it twice gives the same total.
		selectedCount = 0;
		int count = items.size();
		for (int i = 0; i < count; i++) {
			items.get(i).isUpdated = true;
			if (items.get(i).isSpecial() && items.get(i).childBooks != null) {
				selectedCount += items.get(i).childBooks.size();
			} else {
				selectedCount++;
			}
		}

		notifyListeners();
		return true;
	}

	public boolean search(String text) {
		if (!isSearchMode()) {
			return false;
		}

		// Null becomes empty and whitespace is trimmed, so "  abc " searches "abc"; true is
		// returned only when the trimmed keyword changed and the results were rebuilt.
		String normalized = text == null ? "" : text;
		normalized = normalized.trim();
		if (!normalized.equals(keyword)) {
			keyword = normalized;
			searchResults.clear();
			searchResults.addAll(BookUtils.filterByKeyword(books, keyword));
			return true;
		}

		return false;
	}

	public void enterEditMode(boolean expanded) {
		// Must run before the mode changes, because resetSelection reads the previous mode to set
		// searchActive and filterActive.
		resetSelection(expanded);
		mode = MODE_EDIT;
	}

	public synchronized void addListener(ShelfListener l) {
		listeners.add(l);
	}

	public void enterFilterMode() {
		// Cleared so that, while filtering, isCategoryShown depends only on the mode.
		filterActive = false;
		mode = MODE_FILTER;
	}

	private void resetSelection(boolean expanded) {
		// From search mode searchActive is set and filterActive keeps its old value; otherwise
		// searchActive is cleared and filterActive follows whether filter mode was on.
		searchActive = isSearchMode();
		if (!searchActive) {
			filterActive = isFilterMode();
		}

		// Flags are cleared only when the count says something is selected.
		if (getSelectedCount() > 0) {
			CopyOnWriteArrayList<BookShelfItem> items = getCurrentList(expanded);
			if (items != null) {
				int count = items.size();
				for (int i = 0; i < count; i++) {
					items.get(i).isUpdated = false;
				}
			}

			selectedCount = 0;
		}
	}

	public synchronized void selectBook(boolean expanded, BookShelfItem info) {
		CopyOnWriteArrayList<BookShelfItem> items = getCurrentList(expanded);
		if (items == null) {
			return;
		}

		int index = items.indexOf(info);
		if (index >= 0) {
			BookShelfItem book = items.get(index);
			if (!book.isUpdated) {
				book.isUpdated = true;
				if (book.isSpecial() && book.childBooks != null) {
					selectedCount += book.childBooks.size();
				} else {
					selectedCount++;
				}
				notifyListeners();
			}
		}
	}

	public void enterNormalMode() {
		searchActive = false;
		filterActive = false;
		mode = MODE_NORMAL;
	}

	public void enterSearchMode() {
		searchActive = false;
		mode = MODE_SEARCH;
	}

	public void clearCategoryResults() {
		categoryResults.clear();
	}

	public boolean unselectAll(boolean expanded) {
		if (!isEditMode()) {
			return false;
		}

		List<BookShelfItem> items = getCurrentList(expanded);
		if (items == null) {
			return false;
		}

		int count = items.size();
		for (int i = 0; i < count; i++) {
			items.get(i).isUpdated = false;
		}

		selectedCount = 0;
		notifyListeners();
		return true;
	}

	public void clearSearch() {
		keyword = "";
		searchResults.clear();
	}

	public synchronized void updateBook(BookItem bookItem) {
		if (books == null) {
			return;
		}

		// Stops at the first item whose bookId matches; a group is set online when its matching
		// child is, but is never set offline here.
		for (BookShelfItem book : books) {
			if (book.isSpecial()) {
				if (book.childBooks != null) {
					for (BookShelfItem child : book.childBooks) {
						if (updateBookFromItem(child, bookItem)) {
							if (child.isOnline) {
								book.isOnline = true;
							}

							return;
						}
					}
				}
			} else if (updateBookFromItem(book, bookItem)) {
				return;
			}
		}
	}

	@VersionCode(10700)
	private boolean updateBookFromItem(BookShelfItem info, BookItem bookItem) {
		// Group items are refused, so only single books are matched.
		if (info == null || info.isSpecial() || bookItem == null) {
			return false;
		}

		if (info.bookId == bookItem.mBookID) {
			info.uuid = bookItem.mFile;
			info.nameKey = bookItem.mCoverPath;
			info.version = bookItem.mNewChapCount;
			// Online follows the new chapter count: 3 gives true, 0 gives false.
			info.isOnline = info.version > 0;
			// downStatus is copied only when a weixinSource exists and its value differs.
			if (info.weixinSource != null && info.weixinSource.downStatus != bookItem.mDownStatus) {
				info.weixinSource.downStatus = bookItem.mDownStatus;
			}

			return true;
		}

		return false;
	}

	@VersionCode(10700)
	public void expandVolume(int groupId) {
		// Group ids of 1 or below never expand; if no group matches, expandedList keeps its
		// previous value.
		if (books != null && groupId > 1) {
			for (BookShelfItem book : books) {
				if (book.isSpecial() && book.groupId == groupId) {
					// A fresh list each time, so later changes to expandedList do not alter the
					// group's own childBooks list.
					expandedList = new CopyOnWriteArrayList<>();
					if (book.childBooks != null) {
						expandedList.addAll(book.childBooks);
					}
					break;
				}
			}
		}
	}

	public void notifyChanged() {
		notifyListeners();
	}

	public void markBookId(int bookId) {
		if (books == null) {
			return;
		}

		for (BookShelfItem book : books) {
			// A match inside a group marks both the child and the group; only the first match on
			// the shelf is marked.
			if (book.isSpecial()) {
				if (book.childBooks != null) {
					for (BookShelfItem child : book.childBooks) {
						if (bookId == child.bookId) {
							child.isDeleted = true;
							book.isDeleted = true;
							return;
						}
					}
				}
			} else if (bookId == book.bookId) {
				book.isDeleted = true;
				break;
			}
		}
	}

	@VersionCode(10700)
	public void clearExpanded() {
		expandedList = null;
	}

	public void setCategory(int type) {
		// Saved so reload can rebuild categoryResults for the same type.
		categoryId = type;
		categoryResults.clear();
		categoryResults.addAll(BookUtils.filterByType(books, type));
	}

	public int getItemCount(boolean expanded) {
		CopyOnWriteArrayList<BookShelfItem> items = getCurrentList(expanded);
		return items == null ? 0 : items.size();
	}

	public BookShelfItem getItem(boolean expanded, int position) {
		CopyOnWriteArrayList<BookShelfItem> items = getCurrentList(expanded);
		// Out-of-range positions return null instead of throwing.
		if (items == null || position < 0 || position >= items.size()) {
			return null;
		}

		return items.get(position);
	}

	@VersionCode(10700)
	public CopyOnWriteArrayList<BookShelfItem> getCurrentList(boolean expanded) {
		// The expanded flag overrides every mode; otherwise search results take precedence over
		// category results, and the full list is the fallback.
		if (expanded) {
			return expandedList;
		}

		if (isSearchShown()) {
			return searchResults;
		}

		if (isCategoryShown()) {
			return categoryResults;
		}

		return books;
	}

	@VersionCode(10700)
	public CopyOnWriteArrayList<BookShelfItem> getExpandedCopy() {
		// Returns an empty list, never null, when no group is open.
		CopyOnWriteArrayList<BookShelfItem> copy = new CopyOnWriteArrayList<>();
		if (expandedList != null) {
			copy.addAll(expandedList);
		}

		return copy;
	}

	public CopyOnWriteArrayList<BookShelfItem> copyCurrentList() {
		// Same choice as getCurrentList(false), but as a snapshot, so later changes to the
		// manager's lists don't show up in it.
		CopyOnWriteArrayList<BookShelfItem> copy = new CopyOnWriteArrayList<>();
		if (isSearchShown()) {
			copy.addAll(searchResults);
		} else if (isCategoryShown()) {
			copy.addAll(categoryResults);
		} else {
			copy.addAll(books);
		}

		return copy;
	}

	public CopyOnWriteArrayList<BookShelfItem> getVisibleBooks() {
		return buildVisibleBooks(false);
	}

	@VersionCode(11500)
	public CopyOnWriteArrayList<BookShelfItem> buildVisibleBooks(boolean expanded) {
		// While the cache is missing or stale, the database is queried directly.
		if (books == null || isNeedsReload()) {
			return BookShelfFolderHelper.queryBookList(expanded);
		}

		CopyOnWriteArrayList<BookShelfItem> visible = new CopyOnWriteArrayList<>();
		if (books != null) {
			for (BookShelfItem original : books) {
				if (original == null) {
					continue;
				}

				// With expanded set, every non-null top-level item is returned without filtering.
				if (expanded) {
					visible.add(original);
				} else if (original.isSpecial()) {
					ArrayList<BookShelfItem> childBooks = new ArrayList<>();
					// The trimmed child list is set on the copy, leaving the cached group's
					// childBooks as it is; local children are dropped, and a group left with none
					// is omitted.
					BookShelfItem copy = new BookShelfItem();
					copy.copyFrom(original);
					if (copy.childBooks == null) {
						continue;
					}
					for (BookShelfItem child : copy.childBooks) {
						if (!child.isLocal()) {
							childBooks.add(child);
						}

					}

					if (!childBooks.isEmpty()) {
						copy.childBooks = childBooks;
						visible.add(copy);
					}
				} else if (!original.isLocal()) {
					visible.add(original);
				}
			}
		}

		return visible;
	}

	@VersionCode(10700)
	public CopyOnWriteArrayList<BookShelfItem> getVolumes() {
		// Group items only, in shelf order.
		CopyOnWriteArrayList<BookShelfItem> volumes = new CopyOnWriteArrayList<>();
		if (books != null) {
			for (BookShelfItem book : books) {
				if (book.isSpecial()) {
					volumes.add(book);
				}
			}
		}
		return volumes;
	}

	public ConcurrentHashMap<Long, BookShelfItem> getSelectedMap() {
		ConcurrentHashMap<Long, BookShelfItem> map = new ConcurrentHashMap<>();
		// Keys are cacheId, so two selected items with the same cacheId leave only the later one.
		// Holding the DBAdapter monitor makes this wait while BookDeleteTask runs a batch.
		CopyOnWriteArrayList<BookShelfItem> items = BookShelfManager.getInstance().getCurrentList(false);
		if (items != null && items.size() > 0) {
			synchronized (DBAdapter.getInstance()) {
				int size = items.size();
				for (int i = 0; i < size; i++) {
					BookShelfItem book = items.get(i);
					if (book.isUpdated) {
						map.put(book.cacheId, book);
					}
				}
			}
		}

		return map;
	}

	public int getSize(boolean expanded) {
		return getItemCount(expanded);
	}

	public String getSearchKeyword() {
		return keyword;
	}

	@VersionCode(10700)
	public int getNextIndex() {
		return nextIndex;
	}

	/**
	 * Answers only when exactly one book is counted as selected; a selected group yields its sole
	 * child, or null if it does not hold exactly one.
	 */
	public BookShelfItem getSingleSelected(boolean expanded) {
		int total = getSelectedCount();
		if (total == 1) {
			CopyOnWriteArrayList<BookShelfItem> items = getCurrentList(expanded);
			if (items == null) {
				return null;
			}

			int count = items.size();
			for (int i = 0; i < count; i++) {
				if (items.get(i).isUpdated) {
					BookShelfItem selected = items.get(i);
					if (selected.isSpecial()) {
						return selected.childBooks != null && selected.childBooks.size() == 1 ? selected.childBooks.get(0) : null;
					} else {
						return selected;
					}
				}
			}
		}

		return null;
	}

	public int getSearchCount() {
		return searchResults == null ? 0 : searchResults.size();
	}

	public int getSelectedCount() {
		return selectedCount;
	}

	private synchronized void notifyListeners() {
		// With no current handler nothing is posted, and the change is not delivered later.
		if (APP.getCurrHandler() == null) {
			return;
		}

		for (final ShelfListener l : listeners) {
			APP.getCurrHandler().post(new Runnable() {
				@Override
				public void run() {
					// The count is read when the Runnable runs on the handler, not when it was
					// posted.
					l.onChanged(getSelectedCount());
				}
			});
		}
	}
}
