/*
 * Deletes one cloud notepad by posting the form body notepadId=<id> to the notebook delete URL,
 * and reports the outcome through DeleteCallback. delete stores the callback and answers 0 at once
 * when the id is empty. Otherwise it keeps the HttpRequest2 in request so that release can cancel
 * it. The callback receives 0 for event 0 and 5 for event 5, each time with the id and name.
 */
package app.cloudsync;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import http.HttpListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

public class NotepadDeleter {
	public String notepadId;
	public String notepadName;

	public HttpRequest2 request;

	public DeleteCallback listener;

	public interface DeleteCallback {
		public void onResult(int result, String url, String name);
	}

	public NotepadDeleter(String id, String name) {
		this.notepadId = id;
		this.notepadName = name;
	}

	/**
	 * Cancels any request that is still running and clears the field. With no request, it only
	 * clears the field.
	 */
	public void release() {
		if (request != null)
			request.cancel();
		request = null;
	}

	public void delete(DeleteCallback callback) {
		this.listener = callback;
		// An empty id reports 0 immediately and sends no request.
		if (TextUtils.isEmpty(notepadId)) {
			if (listener != null)
				listener.onResult(0, notepadId, notepadName);
			return;
		}
		request = new HttpRequest2();
		request.setEventListener(new HttpListener() {

			@Override
			public void onHttpEvent(HttpRequest httpRequest, int event,
			                         Object data) {
				if (event != 0) {
					// Only events 0 and 5 reach the callback. All other events are ignored.
					if (event == 5 && listener != null)
						listener.onResult(5, notepadId, notepadName);
				} else if (listener != null) {
					listener.onResult(0, notepadId, notepadName);
				}
			}
		});
		StringBuilder sb = new StringBuilder();
		// Example: the id "42" gives the body notepadId=42.
		sb.append("notepadId=" + notepadId);
		String param = sb.toString();
		try {
			byte[] data = param.getBytes("UTF-8");
			String url = URL.appendURLParam(URL.URL_CLOUD_NOTEBOOK_DEL);
			// An exception here is only logged, so no callback follows it.
			request.postBytesForString(url, data);
		} catch (Exception e) {
			LOG.e(e);
		}
	}
}
