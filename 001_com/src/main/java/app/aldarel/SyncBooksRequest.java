/*
 * Builds the upload JSON for syncing books. It holds the user name and type plus a books array.
 * Each entry serialises one book's base info, its new bookmarks, highlights and scale notes, and
 * the ids to delete. Callers fill AldaRelEntry objects, set them with setBooks or addBook, then
 * call getJSONObject, which asks each entry for its own object.
 */
package app.aldarel;

import app.model.JsonSerializable;
import app.model.ScaleNote;

import app.cloudsync.CloudUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 要上传到服务器去同步的Book List Json对象
 *
 */
public class SyncBooksRequest implements JsonSerializable {
	// 书籍列表
	public ArrayList<AldaRelEntry> books;

	/**
	 * One book's payload. Null or empty lists are left out of its JSON, and counts still at -1 are
	 * not sent.
	 */
	public static class AldaRelEntry implements JsonSerializable {
		public BookItem bookItem;   // 本地的一本书籍
		// 新建的bookmark列表
		public ArrayList<BookMark> bookMarks;
		// 需要删除的条目列表
		public ArrayList<String> deletedIds;
		// 本地新建的高亮列表
		public ArrayList<BookHighLight> bookHighLights;
		// 本地批注数量
		public int noteAnnotationNum = -1;
		// 本地划线数量
		public int noteLineNum = -1;
		// 本地马克笔数量
		public int noteMarkpenNum = -1;
		
		public int markNum =-1;
		// 本地新建的批注列表
		public ArrayList<ScaleNote> scaleNotes;

		public AldaRelEntry(BookItem item) {
			bookItem = item;
		}
		
		public void setBookItem(BookItem item){
			bookItem = item;
		}

		/**
		 * Replaces any earlier list with a new one holding only this mark; use setBookMarks to
		 * send several.
		 */
		public void addBookMark(BookMark book) {
			bookMarks = new ArrayList<BookMark>();
			bookMarks.add(book);
		}

		public void setBookMarks(ArrayList<BookMark> books) {
			bookMarks = books;
		}
		public void setDeletedIds(ArrayList<String> books) {
			deletedIds = books;
		}

		/**
		 * As with addBookMark, the list is replaced, not appended to.
		 */
		public void addBookHighLight(BookHighLight book) {
			bookHighLights = new ArrayList<BookHighLight>();
			bookHighLights.add(book);
		}

		public void setBookHighLights(ArrayList<BookHighLight> books) {
			bookHighLights = books;
		}

		/**
		 * As with addBookMark, the list is replaced, not appended to.
		 */
		public void addScaleNote(ScaleNote note) {
			scaleNotes = new ArrayList<ScaleNote>();
			scaleNotes.add(note);
		}

		public void setScaleNotes(ArrayList<ScaleNote> notes) {
			scaleNotes = notes;
		}

		@Override
		public JSONObject getJSONObject() {
			JSONObject json = new JSONObject();
			// If any put throws, the keys added so far are returned.
			try {
				// bookbase
				if (bookItem != null) {
					JSONObject bookObj = new JSONObject();
					bookObj.put("name", bookItem.mName);
					bookObj.put("type", bookItem.mType);
					bookObj.put("readpostion", bookItem.mReadPosition);
					bookObj.put("readpercent", bookItem.mReadPercent);
					bookObj.put("bookid", CloudUtils.getBookKey(bookItem));
					bookObj.put("updatetime", bookItem.mReadTime);
					// The device name is brand and model joined with no separator.
					bookObj.put("deviceName", DeviceInfor.mBrand + DeviceInfor.mModelNumber);
					if (markNum > -1) {
						bookObj.put("marknum", markNum);
					}
					
					int notenum = 0;
					if (noteLineNum > -1) {
						notenum += noteLineNum;
						bookObj.put("noteLineNum", noteLineNum);
					}

					if (noteAnnotationNum > -1) {
						notenum += noteAnnotationNum;
						bookObj.put("noteAnnotationNum", noteAnnotationNum);
					}

					if (noteMarkpenNum > -1) {
						notenum += noteMarkpenNum;
						bookObj.put("noteMarkpenNum", noteMarkpenNum);
					}
					bookObj.put("notenum", notenum);
					// bookbase is absent when no BookItem is set.
					json.put("bookbase", bookObj);
				}

				if (bookMarks != null && bookMarks.size() > 0) {
					JSONArray array = new JSONArray();
					for (int i = 0; i < bookMarks.size(); i++) {
						array.put(i, bookMarks.get(i).getJSONObject());
					}
					json.put("bookmarks", array);
				}
				
				if (bookHighLights != null && bookHighLights.size() > 0) {
					JSONArray array = new JSONArray();
					for (int i = 0; i < bookHighLights.size(); i++) {
						array.put(i, bookHighLights.get(i).getJSONObject());
					}
					json.put("booknotes", array);
				}
				
				if (scaleNotes != null && scaleNotes.size() > 0) {
					JSONArray array = new JSONArray();
					for (int i = 0; i < scaleNotes.size(); i++) {
						array.put(i, scaleNotes.get(i).getJSONObject());
					}
					json.put("bookScaleNotes", array);
				}
				
				if (deletedIds != null && deletedIds.size() > 0) {
					// Ids are sent as a plain string array under delList.
					json.put("delList", new JSONArray(deletedIds));
				}
			} catch (Exception e) {
			}
			return json;
		}
	}

	public void addBook(AldaRelEntry book) {
		// Replaces the whole list with just this book.
		books = new ArrayList<SyncBooksRequest.AldaRelEntry>();
		books.add(book);
	}

	public void setBooks(ArrayList<AldaRelEntry> books) {
		this.books = books;
	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		try {
			// user data
			json.put("usr", Account.getInstance().getUserName());
			json.put("rgt", Account.getInstance().getUserType());
			// A null books list leaves out the books key, while an empty one sends an empty array.
			if (books != null) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < books.size(); i++) {
					array.put(i, books.get(i).getJSONObject());
				}
				json.put("books", array);
			}
		} catch (Exception e) {
		}
		return json;
	}
}
