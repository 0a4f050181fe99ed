/*
 * Uploads local bookmarks, highlights and idea notes for a set of bookshelf entries, sending only
 * what the server lacks or holds at an older time. requestSync loads each book's annotations,
 * records them in two maps and asks the version URL what the server has. The decoded reply reaches
 * parseSyncJson, which diffs every returned book with parseBookDiff and turns the results into
 * AldaRelEntry records. Those records are posted to token through the worker. Pending lists in
 * CloudManager are trimmed along the way, and when setBook supplied a book, a code-ok reply
 * deletes that book's local read data.
 */
package app.cloudsync;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.netHelper.NetData;

import http.HttpListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import app.reader.util.ApiUrlBuilder;
import app.aldarel.BookAnnotations;
import app.aldarel.NoteMark;
import app.aldarel.SyncBooksRequest;
import app.util.CodecUtil;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteSyncTask extends CloudSyncTask {

	/**
	 * Values filled in by requestSync: version is bookIdNum as text, and lastModified holds the
	 * annotations' rowId rather than a time. parseBookDiff uses that rowId to reload the book.
	 */
	public class BookVersion {
		public String version;
		public long lastModified;
	}

	/**
	 * Maps rowId to bookIdText. buildIdList reads it to clear pending entries.
	 */
	public LinkedHashMap<Long, String> bookIdsByBookshelfId;

	/**
	 * Keyed by bookIdText. A server entry whose bookid is missing from this map is skipped.
	 */
	public LinkedHashMap<String, BookVersion> bookVersions;

	public String userKey;

	/**
	 * Snapshot made by setBook. It is passed to every loadFromItem call and attached to each
	 * outgoing entry, and it stays null unless setBook gets a non-null item.
	 */
	public BookItem book;

	public NoteSyncTask(ArrayList<Long> booksInfo, String url,
	                    String userName, String deviceId, String key) {
		super(booksInfo, userName, deviceId, url);
		this.userKey = key;
		book = null;
	}

	@Override
	public void doSync() {
		requestSync();
	}

	private void requestSync() {
		int count = bookIds == null ? 0 : bookIds.size();
		if (count == 0) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		// Both maps are rebuilt here before the request. The reply handlers read them later, so
		// they must be filled before the query goes out.
		bookVersions = new LinkedHashMap<String, BookVersion>();
		bookIdsByBookshelfId = new LinkedHashMap<Long, String>();
		for (int i = 0; i < count; i++) {
			long bookId = bookIds.get(i);
			BookAnnotations annotations = new BookAnnotations(bookId);
			// Books whose annotations fail to load are left out of the query and the maps. A
			// comma is written only between books that loaded.
			if (annotations.loadFromItem(book)) {
				if (builder.length() > 0)
					builder.append(",");
				// Example: books that load with bookIdText "a" and "b" give the query value "a,b".
				builder.append(annotations.bookIdText);
				BookVersion v = new BookVersion();
				v.version = String.valueOf(annotations.bookIdNum);
				v.lastModified = annotations.rowId;
				bookVersions.put(annotations.bookIdText, v);
				bookIdsByBookshelfId.put(v.lastModified, annotations.bookIdText);
			}
		}
		String booksValue = builder.toString();
		// When no book loads, no request is made at all.
		if (StringUtil.isEmpty(booksValue)) {
			return;
		}
		// The version query uses its own HttpRequest2, so the worker's listener is left untouched
		// until postSyncData runs.
		HttpRequest2 request = new HttpRequest2();
		request.setEventListener(new HttpListener() {

			@Override
			public void onHttpEvent(HttpRequest httpRequest, int event,
			                         Object data) {
				if (event == 6) {
					decodeFetch((byte[]) data);
				}
			}
		});
		String url = ApiUrlBuilder.buildVersionUrl(booksValue);
		// Only event 6 is handled, so a failed query ends the sync without any callback.
		request.getIdentity(url);
	}

	private void ignore(String json) {

	}

	private void decodeFetch(byte[] data) {
		// A reply that arrives after the task has stopped being active is dropped.
		if (!isActive())
			return;
		try {

			data = CodecUtil.decode(data);
			String json = new String(data, "UTF-8");
			parseSyncJson(json);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void parseSyncJson(String json) {
		try {
			JSONObject jb = new JSONObject(json);
			// A missing code reads as -1, so only an explicit 0 lets the sync continue.
			int rtnCode = jb.optInt("code", -1);
			JSONArray list = jb.optJSONArray("body");
			int size = 0;
			size = list == null ? 0 : list.length();
			boolean success = (rtnCode == 0);
			if (success) {
				ArrayList<SyncBooksRequest.AldaRelEntry> updateList = null;
				// An empty body means nothing needs uploading. Pending entries are cleared, and
				// the post still goes out with a null book list.
				if (size <= 0) {
					buildIdList();
				} else {
					ArrayList<BookAnnotations> addList = new ArrayList<BookAnnotations>();
					for (int i = 0; i < size; i++) {
						JSONObject item = list.optJSONObject(i);
						BookAnnotations book = parseBookDiff(item);
						// A book unknown to bookVersions comes back null and is left out.
						if (book != null) {
							addList.add(book);
						}
						updateList = toSyncItems(addList);
					}
				}

				SyncBooksRequest request = new SyncBooksRequest();
				request.setBooks(updateList);
				String data = request.getJSONObject().toString();
				postSyncData(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BookAnnotations parseBookDiff(JSONObject json) {
		String bookId = json.optString("bookid", "");
		JSONArray notesArr = json.optJSONArray("booknotesVerList");
		JSONArray marksArr = json.optJSONArray("bookmarksVerList");
		JSONArray scalsArr = json.optJSONArray("bookScaleNotesVerList");
		int mcount = marksArr == null ? 0 : marksArr.length();
		int ncount = notesArr == null ? 0 : notesArr.length();
		int scount = scalsArr == null ? 0 : scalsArr.length();
		BookVersion book = bookVersions.get(bookId);
		if (book == null)
			return null;

		LinkedHashMap<String, Long> markChecks = new LinkedHashMap<String, Long>();
		LinkedHashMap<String, Long> noteChecks = new LinkedHashMap<String, Long>();
		LinkedHashMap<String, Long> scalChecks = new LinkedHashMap<String, Long>();
		for (int i = 0; i < mcount; i++) {
			JSONObject item = marksArr.optJSONObject(i);
			// A duplicate uniquecheck keeps the last marktime. A missing key becomes "" and a
			// missing time becomes 0, so a local entry with a positive date always wins against a
			// missing time.
			markChecks.put(item.optString("uniquecheck", ""),
					item.optLong("marktime", 0));
		}
		for (int i = 0; i < ncount; i++) {
			JSONObject item = notesArr.optJSONObject(i);
			noteChecks.put(item.optString("uniquecheck", ""),
					item.optLong("marktime", 0));
		}
		for (int i = 0; i < scount; i++) {
			JSONObject item = scalsArr.optJSONObject(i);
			scalChecks.put(item.optString("uniquecheck", ""),
					item.optLong("marktime", 0));
		}

		// The annotations are loaded again here, so the diff uses local data as it stands when the
		// reply arrives.
		BookAnnotations rtn = new BookAnnotations(book.lastModified);
		rtn.loadFromItem(this.book);
		ArrayList<String> markToDel = new ArrayList<String>();
		ArrayList<String> noteToDel = new ArrayList<String>();
		ArrayList<String> scalToDel = new ArrayList<String>();

		// Each local key is removed from the list that getPending returns. The size read below is
		// not used afterwards.
		ArrayList<String> pending = CloudManager.getInstance().getPending(rtn.bookIdText);
		int size = 0;
		if (pending != null) {
			size = pending.size();
		}

		// Local entries the server already holds at the same or a newer time are not uploaded again
		LinkedHashMap<String, NoteMark> marks = rtn.bookMarkMap;

		if (marks != null) {
			Iterator<Map.Entry<String, NoteMark>> iter = marks.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, NoteMark> entry = iter.next();
				String check = entry.getKey();
				if (pending != null) {
					pending.remove(check);
				}
				Long serverDate = markChecks.get(check);
				if (serverDate != null) {
					NoteMark mark = entry.getValue();
					long localDate = mark.date;
					// Example: a server marktime of 1000 against a local date of 900 or 1000 drops
					// the bookmark, while a local date of 1100 keeps it. A key the server does not
					// hold is always kept.
					if (serverDate >= localDate) {
						markToDel.add(check);
					}
				}
			}
		}
		LinkedHashMap<String, NoteMark> notes = rtn.highLightMap;
		if (notes != null) {
			Iterator<Map.Entry<String, NoteMark>> iter = notes.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, NoteMark> entry = iter.next();
				String check = entry.getKey();
				if (pending != null) {
					pending.remove(check);
				}
				Long serverDate = noteChecks.get(check);
				if (serverDate != null) {
					NoteMark mark = entry.getValue();
					long localDate = mark.date;
					if (serverDate >= localDate) {
						noteToDel.add(check);
					}
				}
			}
		}
		LinkedHashMap<String, NoteMark> scals = rtn.ideaMap;
		if (scals != null) {
			Iterator<Map.Entry<String, NoteMark>> iter = scals.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, NoteMark> entry = iter.next();
				String check = entry.getKey();
				if (pending != null) {
					pending.remove(check);
				}
				Long serverDate = scalChecks.get(check);
				if (serverDate != null) {
					NoteMark mark = entry.getValue();
					long localDate = mark.date;
					if (serverDate >= localDate) {
						scalToDel.add(check);
					}
				}
			}
		}

		// Keys are removed only after the loops, because removing from a LinkedHashMap during
		// entrySet iteration, other than through the iterator, throws
		// ConcurrentModificationException.
		int markDel = markToDel.size();
		int noteDel = noteToDel.size();
		int scalDel = scalToDel.size();
		for (int i = 0; i < markDel; i++) {
			String key = markToDel.get(i);
			rtn.bookMarkMap.remove(key);
		}
		for (int i = 0; i < noteDel; i++) {
			String key = noteToDel.get(i);
			rtn.highLightMap.remove(key);
		}
		for (int i = 0; i < scalDel; i++) {
			String key = scalToDel.get(i);
			rtn.ideaMap.remove(key);
		}

		return rtn;

	}

	private void postSyncData(String json) {
		LOG.E("Cloud2", "tryBackUpServer mURL:" + token);
		LOG.E("Cloud2", "tryBackUpServer result:" + json);
		// Nothing is posted without a token or a body.
		if (StringUtil.isEmpty(token) || StringUtil.isEmpty(json))
			return;
		try {
			byte[] data = json.getBytes("UTF-8");
			data = CodecUtil.encode(data);
			worker.setEventListener(new HttpListener() {

				@Override
				public void onHttpEvent(HttpRequest httpRequest, int event,
				                         Object data) {
					LOG.E("Cloud2", "tryBackUpServer data:" + data);
					if (event == 6) {
						// This call handles the reply to the sync post.
						onDeleteResponse(data);
					}
				}
			});
			worker.postBytes(token, data);
		} catch (Exception e) {
		}

	}

	private void onDeleteResponse(Object data) {
		if (!isActive())
			return;
		byte[] data2 = (byte[]) data;
		if (data2 != null && data2.length > 0) {
			try {
				String json = new String(data2, "UTF-8");
				// On a code-ok reply, with a book set, the book's local read data is deleted. Any
				// other reply or a parse error leaves that data in place.
				NetData nd = NetData.parse(json);
				boolean success = nd.isCodeOk();
				if (success && book != null) {
					DBAdapter.getInstance().deleteBookReadData(book.mBookID);
				}
			} catch (Exception e) {

			}
		}
	}

	public void setBook(BookItem book) {
		if (book == null)
			return;
		// Copies eight fields into a fresh BookItem. A null argument leaves any earlier snapshot
		// in place.
		this.book = new BookItem();
		this.book.mID = book.mID;
		this.book.mType = book.mType;
		this.book.mBookID = book.mBookID;
		this.book.mReadPosition = book.mReadPosition;
		this.book.mReadTime = book.mReadTime;
		this.book.mFile = book.mFile;
		this.book.mReadPercent = book.mReadPercent;
		this.book.mName = book.mName;
	}

	private String buildIdList() {
		int size = bookIds == null ? 0 : bookIds.size();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			long id = bookIds.get(i);
			BookCloudData serverData = new BookCloudData(userKey);
			String bookId = bookIdsByBookshelfId.get(id);
			if (i < size - 1)
				sb.append(",");
			// An id with no entry in bookIdsByBookshelfId passes null to removePending. The
			// returned string holds only commas, and parseSyncJson ignores it.
			CloudManager.getInstance().removePending(bookId);
		}
		return sb.toString();
	}

	private ArrayList<SyncBooksRequest.AldaRelEntry> toSyncItems(ArrayList<BookAnnotations> data) {
		int size = data == null ? 0 : data.size();
		ArrayList<SyncBooksRequest.AldaRelEntry> books = new ArrayList<SyncBooksRequest.AldaRelEntry>();
		for (int i = 0; i < size; i++) {
			BookAnnotations book = data.get(i);
			// Each list is filled from one map in map order: highLightMap into hl, bookMarkMap
			// into bookmarks, and ideaMap into idea.
			ArrayList<Long> idea = new ArrayList<Long>();
			ArrayList<Long> hl = new ArrayList<Long>();
			ArrayList<Long> bookmarks = new ArrayList<Long>();
			BookCloudData serverData = new BookCloudData(userKey);
			LinkedHashMap<String, NoteMark> marks = book.bookMarkMap;
			LinkedHashMap<String, NoteMark> notes = book.highLightMap;
			LinkedHashMap<String, NoteMark> scals = book.ideaMap;
			if (marks != null) {
				Iterator<Map.Entry<String, NoteMark>> iter = marks.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, NoteMark> entry = iter.next();
					NoteMark mark = entry.getValue();
					bookmarks.add(mark.id);
				}
			}
			if (notes != null) {
				Iterator<Map.Entry<String, NoteMark>> iter = notes.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, NoteMark> entry = iter.next();
					NoteMark mark = entry.getValue();
					hl.add(mark.id);
				}
			}
			if (scals != null) {
				Iterator<Map.Entry<String, NoteMark>> iter = scals.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, NoteMark> entry = iter.next();
					NoteMark mark = entry.getValue();
					idea.add(mark.id);
				}
			}
			// The argument order is highlights, bookmarks and ideas, followed by rowId and
			// bookIdText.
			SyncBooksRequest.AldaRelEntry shelfData = serverData.createFullBookData(
					hl, bookmarks, idea, book.rowId, book.bookIdText);
			if (this.book != null) {
				shelfData.setBookItem(this.book);
			}
			// These counts are plain fields, so the map removals in parseBookDiff do not change
			// them.
			shelfData.noteAnnotationNum = book.noteCount;
			shelfData.noteLineNum = book.highLightCount;
			shelfData.noteMarkpenNum = book.markPenCount;
			shelfData.markNum = book.bookMarkCount;
			books.add(shelfData);
			// Each book that is turned into an entry is dropped from CloudManager's pending set.
			CloudManager.getInstance().removePending(book.bookIdText);
		}

		return books;
	}
}
