/*
 * Wraps one annotation entry in a one-item list, serialises it to JSON, encodes the UTF-8 bytes
 * with CodecUtil and posts them to token through the inherited worker. doSync is the only entry
 * point. The worker's event listener is replaced on every post, and a reply is looked at only
 * while isActive still holds.
 */
package app.cloudsync;

import com.torbedor.iReader.tools.LOG;

import http.HttpListener;
import net.jalvovia.HttpRequest;

import java.util.ArrayList;

import app.aldarel.SyncBooksRequest;
import app.util.CodecUtil;
import app.util.StringUtil;

/**
 * Uploads one AldaRelEntry as a one-item SyncBooksRequest through the inherited worker. It passes
 * no book-id list to the superclass.
 */
public class BackupNoteTask extends CloudSyncTask {
	public SyncBooksRequest.AldaRelEntry note;
	public String tag;

	public BackupNoteTask(SyncBooksRequest.AldaRelEntry note, String url,
						  String userName, String deviceId, String tag) {
		// The superclass takes the url last, while this constructor takes it second.
		super(null, userName, deviceId, url);
		this.note = note;
		this.tag = tag;
	}

	@Override
	public void doSync() {
		sendNote();
	}

	private void sendNote() {
		try {
			// A null entry ends the task at once and sends no request.
			if (note == null)
				return;
			ArrayList<SyncBooksRequest.AldaRelEntry> notes = new ArrayList<SyncBooksRequest.AldaRelEntry>();
			notes.add(note);
			SyncBooksRequest request = new SyncBooksRequest();
			request.setBooks(notes);
			// Any exception from building or serialising the request is printed and swallowed, so
			// the caller gets no failure signal.
			postBackup(request.getJSONObject().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onResponse(Object o) {
		// A reply that arrives after the task has stopped being active is dropped.
		if (!isActive())
			return;
		byte[] data = (byte[]) o;
		if (data != null && data.length > 0) {
			try {
				new String(data, "UTF-8");
			} catch (Exception e) {

			}
		}
	}

	private void postBackup(String json) {
		// Nothing is posted when there is no token or no JSON body.
		if (StringUtil.isEmpty(token) || StringUtil.isEmpty(json))
			return;
		try {
			byte[] data = json.getBytes("UTF-8");
			data = CodecUtil.encode(data);
			// The listener is installed before postBytes, so the worker already has it when the
			// reply event comes in.
			worker.setEventListener(new HttpListener() {

				@Override
				public void onHttpEvent(HttpRequest httpRequest, int event,
										Object data) {
					LOG.E("Cloud2", "tryBackUpServer data:" + data);
					// event 6 delivers the response body
					if (event == 6) {
						onResponse(data);
					}
				}
			});
			worker.postBytes(token, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
