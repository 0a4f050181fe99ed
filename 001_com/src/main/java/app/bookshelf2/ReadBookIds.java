/*
 * Keeps a static list of book ids fetched from the server and mirrors changes onto
 * BookShelfManager through markBookId. fetchBookIds clears the list, flags the shelf for reload if
 * ids were present, and requests the ids for the current user; the response replaces the list
 * through parseBookIds.
 */
package app.bookshelf2;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;

import app.reader.ReadCoverHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadBookIds {

	public static List<Integer> readBookIds = new ArrayList<Integer>();

	public static void loadBookIds(String json) {
		parseBookIds(json);
	}

	public static void parseBookIds(String json) {
		try {
			// Cleared before parsing, so a malformed response leaves the list empty; optInt turns
			// a non-numeric entry into 0.
			if (readBookIds.size() > 0){
				readBookIds.clear();
			}
			JSONObject o = new JSONObject(json);
			JSONObject oBody = o.optJSONObject("body");
			if (oBody != null) {
				JSONArray arrBookId = oBody.optJSONArray("bookIdList");
				if (arrBookId != null && arrBookId.length() > 0) {
					for (int i = 0; i < arrBookId.length(); i++) {
						readBookIds.add(arrBookId.optInt(i));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void addReadBook(int bookId) {
		// Ids of 0 or below are ignored, and an id already listed is not added twice.
		if (bookId <= 0)
			return;
		if (readBookIds.contains(bookId)) {
			// do nothing
		} else {
			readBookIds.add(bookId);
			BookShelfManager.getInstance().markBookId(bookId);
		}
	}

	public static void removeReadBook(int bookId) {
		if (bookId <= 0)
			return;
		if (readBookIds.contains(bookId)) {
			readBookIds.remove(Integer.valueOf(bookId));
		    BookShelfManager.getInstance().markBookId(bookId);
		}
	}

	public static boolean isReadBook(int bookId) {
		if (readBookIds.size() == 0){
			return false;
		}

		// Ids for which isZeroType holds report false even when listed.
		if (ReadCoverHelper.isZeroType(bookId)){
			return false;
		}

		return readBookIds.contains(bookId);
	}

	public static void clearReadBooks() {
		if (readBookIds != null) {
			readBookIds.clear();
		}
	}

	public static void fetchBookIds() {
		if (readBookIds.size() > 0) {
			// The shelf is flagged for reload before clearing, so the next reload reapplies marks
			// from the new list only.
			BookShelfManager.getInstance().invalidate();
		}

		readBookIds.clear();

		String strUrl = URL.URL_LOAD_COMMON_READ_BOOKID + PluginRely.getUserName();
		strUrl = PluginRely.appendURLParamWithSign(strUrl, "usr");

		// The response arrives later; until then the list is empty and isReadBook returns false.
		PluginRely.getUrlString(false, strUrl, new PluginRely.IPluginHttpListener() {

			@Override
			public <T> void onHttpEvent(int event_type, Object msg, Object... t) {
				// Event types -1, 0 and 5 parse a non-null message; any other type is ignored.
				switch (event_type) {
				case -1:
				case 0:
					if (msg != null) {
						String jsonData = msg.toString();
						loadBookIds(jsonData);
					}
					break;
				case 5:
					if (msg != null) {
						String jsonData = msg.toString();
						loadBookIds(jsonData);
					}
					break;
				}
			}
		}, null);
	}
}
