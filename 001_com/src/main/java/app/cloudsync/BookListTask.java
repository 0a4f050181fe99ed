/*
 * Fetches one page of the cloud book list with a GET to token through the worker. It decodes the
 * CodecUtil-encoded JSON reply and hands the parsed LocalBook list to the ListCallback. Event 6
 * routes the body to parseBookList, and event 0 reports an error with an empty message. The page
 * number is passed back unchanged, and onResult receives 0 for both the page count and the total.
 */
package app.cloudsync;

import com.torbedor.iReader.tools.LOG;

import http.HttpListener;
import net.jalvovia.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.aldarel.ListCallback;
import app.aldarel.LocalBook;
import app.util.CodecUtil;

public class BookListTask extends CloudSyncTask {
	public int page;
	public int totalPages;
	public ListCallback listCallback;

	public BookListTask(ListCallback listener, int page, String user,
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
				// Event 0 is reported as an error. Any event other than 0 or 6 is ignored.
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
		try {
			if (data != null && data.length > 0) {
				data = CodecUtil.decode(data);
				String json = new String(data, "UTF-8");
				LOG.I("Cloud2", json);
				JSONObject jb = new JSONObject(json);
				JSONObject content = jb.optJSONObject("body");
				// A missing body leaves content null, so this line throws and control falls
				// through to the error callback.
				JSONArray jArray = content.getJSONArray("bookList");
				int size = jArray == null ? 0 : jArray.length();
				LOG.I("LOG", "size:" + size);
				// rtn stays null when the list is empty, so the callback must accept a null list
				// for an empty page.
				ArrayList<LocalBook> rtn = null;
				if (size > 0) {
					rtn = CloudUtils.parseBookList(jArray);
				}
				if (listCallback != null) {
					listCallback.onResult(page, rtn, 0, 0);
				}
				// Returning here skips the error callback. Null or empty data, or any exception,
				// reaches that callback instead.
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (listCallback != null) {
			listCallback.onError("云端书籍列表获取失败");
		}
	}

	public void setListener(ListCallback listener) {
		this.listCallback = listener;
	}
}
