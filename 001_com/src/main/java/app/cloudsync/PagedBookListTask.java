/*
 * Fetches one page of cloud books with a GET to token through the worker and decodes the
 * CodecUtil-encoded JSON reply. It hands the ListCallback a BookInfo list sorted by
 * CloudUtils.bookTimeComparator, along with the page, the page count and the total. Event 6 routes
 * the body to parseBookList, and event 0 reports an error with an empty message. The page count is
 * also kept in totalPages.
 */
package app.cloudsync;

import com.torbedor.iReader.tools.LOG;

import http.HttpListener;
import net.jalvovia.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import aldarel.BookInfo;
import app.aldarel.ListCallback;
import app.util.CodecUtil;

public class PagedBookListTask extends CloudSyncTask {
	public int page;
	public int totalPages;
	public ListCallback listCallback;

	public PagedBookListTask(ListCallback listener, int page, String user,
	                         String deviceId, String url) {
		super(null, user, deviceId, url);
		this.page = page;
		this.listCallback = listener;
	}

	@Override
	public void doSync() {
		worker.setEventListener(new HttpListener() {

			@Override
			public void onHttpEvent(HttpRequest httpRequest, int event,
			                         Object data) {
				// Any event other than 0 or 6 is ignored.
				if (event != 0) {
					if (event == 6)
						parseBookList((byte[]) data);
				} else if (listCallback != null) {
					listCallback.onError("");
				}
			}
		});
		worker.getIdentity(token);
	}

	private void parseBookList(byte[] data) {
		if (!isActive())
			return;
		// rtn is created up front, so an empty page arrives as an empty list rather than null.
		ArrayList<BookInfo> rtn = new ArrayList<BookInfo>();
		try {
			if (data != null && data.length > 0) {
				data = CodecUtil.decode(data);
				String json = new String(data, "UTF-8");
				LOG.I("Cloud2", json);
				JSONObject jb = new JSONObject(json);
				JSONObject content = jb.optJSONObject("body");
				// totalPages and total are both required. A missing field, like a missing body,
				// throws and ends in the error callback.
				this.totalPages = content.getInt("totalPages");
				int total = content.getInt("total");
				JSONArray jArray = content.getJSONArray("bookList");
				int size = jArray == null ? 0 : jArray.length();
				LOG.I("LOG", "size:" + size);
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						JSONObject bJson = jArray.getJSONObject(i);
						BookInfo book = CloudUtils.parseBookInfo(bJson);
						// Entries for which parseBookInfo returns null are skipped, so the list
						// can be shorter than the array.
						if (book != null)
							rtn.add(book);
					}
					if (rtn.size() > 1) {
						Collections.sort(rtn, CloudUtils.bookTimeComparator());
					}
				}
				if (listCallback != null) {
					listCallback.onResult(page, rtn, totalPages, total);
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on null or empty data, or on any exception while parsing.
		if (listCallback != null) {
			listCallback.onError("云端书籍列表获取失败");
		}
	}

	public void setListener(ListCallback listener) {
		this.listCallback = listener;
	}

}
