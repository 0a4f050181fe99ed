/*
 * Loads one book's record and its bookmarks, highlights and idea notes from local storage and
 * turns them into key and mark-time lists for cloud sync. loadFromItem or loadFromDb sets the book
 * fields first. Each load method then reads its store, sorts the rows and puts them into an
 * insertion-ordered map keyed by a unique string. The get methods convert those maps into
 * NoteVersion lists. initEmpty sets the same book fields but leaves all three maps empty.
 */
package app.aldarel;

import app.model.IdeaNote;
import app.model.ScaleNote;

import app.aldarel.VersionListRequest.NoteVersion;
import app.cloudsync.CloudUtils;
import app.reader.ReadCoverHelper;

import app.dallavo.ChapterStore;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 每个book的annotation信息
 *
 */
public class BookAnnotations {
	/**
	 * Set by loadHighLights, which puts each highlight row into exactly one of noteCount,
	 * markPenCount or highLightCount.
	 */
	public int noteCount;
	public int bookMarkCount;
	public int highLightCount;
	public int markPenCount;
	public int bookType;
	public String readPosition;
	public long readTime;
	public String filePath;
	public String bookIdText;
	public String bookName;
	public float readPercent;
	public int bookIdNum;
	public long rowId;
	/**
	 * Rows are sorted before insertion, so iteration follows comparator order. A repeated key
	 * keeps its first position but takes the later value.
	 */
	public LinkedHashMap<String, NoteMark> bookMarkMap;
	public LinkedHashMap<String, NoteMark> highLightMap;
	public LinkedHashMap<String, NoteMark> ideaMap;
	
	/**
	 * Only rowId is set here; the other fields wait for loadFromItem, loadFromDb or initEmpty.
	 */
	public BookAnnotations(long rowId){
		this.rowId=rowId;
	}
	
	private void loadHighLights() {
		highLightMap = new LinkedHashMap<String, NoteMark>();

		// The lookup key combines bookIdNum and rowId, so loadFromItem sets both before calling
		// this.
		List<BookHighLight> books = DBAdapter.getInstance().queryHighLightsList(ReadCoverHelper.resolveId(bookIdNum, rowId));
		int count = (books == null) ? 0 : books.size();

		if (count > 1) {
			Collections.sort(books, CloudUtils.highlightKeyComparator());
		}

		noteCount = 0;
		highLightCount = 0;
		markPenCount = 0;
		for (int i = 0; i < count; i++) {
			BookHighLight entry = books.get(i);
			String unique = entry.unique;

			NoteMark note = new NoteMark();
			note.id = entry.id;
			// The row's style value is what becomes markTime in getHighLights.
			note.date = entry.style;
			note.type = 1;
			highLightMap.put(unique, note);
			// Example: one isNote row, one row with notesType 1 and one with notesType 0 give
			// noteCount 1, markPenCount 1 and highLightCount 1.
			if (entry.isNote()) {
				noteCount++;
			} else {
				if (entry.notesType == 1) {
					markPenCount++;
				} else {
					highLightCount++;
				}
			}
		}
	}

	private void loadBookMarks() {
		bookMarkMap = new LinkedHashMap<String, NoteMark>();

		List<BookMark> marks = DBAdapter.getInstance().queryBookMarksA(bookIdNum);
		int count = (marks == null) ? 0 : marks.size();
		if (count > 1) {
			Collections.sort(marks, CloudUtils.bookMarkKeyComparator());
		}

		bookMarkCount = count;
		for (int i = 0; i < count; i++) {
			BookMark entry = marks.get(i);
			// Keys join bookIdText and the position, so bookIdText must be set before this runs.
			String unique = CloudUtils.joinKey(bookIdText, entry.mPositon);

			NoteMark note = new NoteMark();
			note.id = entry.mID;
			note.date = entry.mDate;
			note.type = 1;
			bookMarkMap.put(unique, note);
		}
	}

	private void loadIdeas() {
		ideaMap = new LinkedHashMap<String, NoteMark>();
		ArrayList<ScaleNote> ideas = ChapterStore.getInstance().queryScaleNotes(bookIdNum);
		int count = (ideas == null) ? 0 : ideas.size();
		if (count > 1) {
			Collections.sort(ideas, CloudUtils.scaleNoteComparator());
		}

		for (int i = 0; i < count; i++) {
			IdeaNote entry = ideas.get(i);
			String unique = entry.unique;
			NoteMark note = new NoteMark();
			note.id = entry.id;
			note.date = entry.style;
			note.type = 3;
			ideaMap.put(unique, note);
		}
	}

	/**
	 * Returns null if the map was never built; an empty map gives an empty list.
	 */
	private ArrayList<NoteVersion> toSyncList(LinkedHashMap<String, NoteMark> noteMap) {
		ArrayList<NoteVersion> syncList = null;
		if (noteMap != null) {
			Iterator<Map.Entry<String, NoteMark>> iter = noteMap.entrySet().iterator();
			syncList = new ArrayList<NoteVersion>();
			while (iter.hasNext()) {
				Map.Entry<String, NoteMark> entry = iter.next();
				NoteVersion version = new NoteVersion();
				version.uniqueCheck = entry.getKey();
				version.markTime = entry.getValue().date;
				syncList.add(version);
			}
		}
		return syncList;
	}

	public ArrayList<NoteVersion> getBookMarks() {
		return toSyncList(bookMarkMap);
	}

	public ArrayList<NoteVersion> getHighLights() {
		return toSyncList(highLightMap);
	}

	public ArrayList<NoteVersion> getIdeas() {
		return toSyncList(ideaMap);
	}

	public boolean loadFromDb() {
		return loadFromItem(null);
	}

	public boolean loadFromItem(BookItem bookItem) {
		if (bookItem == null) {
			// A null item falls back to the database row for rowId; if there is no such row, false
			// is returned and no maps are built.
			bookItem = DBAdapter.getInstance().queryBook(rowId);
		}
		if (bookItem == null) {
			return false;
		}
		// rowId takes the item's own id, so a passed-in item overrides the row given to the
		// constructor.
		rowId = bookItem.mID;
		bookType = bookItem.mType;
		bookIdNum = bookItem.mBookID;
		readPosition = bookItem.mReadPosition;
		readTime = bookItem.mReadTime;
		filePath = bookItem.mFile;
		readPercent = bookItem.mReadPercent;
		bookName = bookItem.mName;
		bookIdText = CloudUtils.getBookKey(bookItem);
		loadBookMarks();
		loadHighLights();
		loadIdeas();
		return true;
	}

	public boolean initEmpty() {
		BookItem bookItem = DBAdapter.getInstance().queryBook(rowId);
		if (bookItem == null) {
			return false;
		}
		rowId = bookItem.mID;
		bookType = bookItem.mType;
		bookIdNum = bookItem.mBookID;
		readPosition = bookItem.mReadPosition;
		readTime = bookItem.mReadTime;
		filePath = bookItem.mFile;
		readPercent = bookItem.mReadPercent;
		bookName = bookItem.mName;
		bookIdText = CloudUtils.getBookKey(bookItem);
		// The counters are not reset here.
		bookMarkMap = new LinkedHashMap<String, NoteMark>();
		highLightMap = new LinkedHashMap<String, NoteMark>();
		ideaMap = new LinkedHashMap<String, NoteMark>();
		return true;
	}
}
