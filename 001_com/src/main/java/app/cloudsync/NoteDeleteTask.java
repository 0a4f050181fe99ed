/*
 * Asks the server to delete annotations, either for one book with a list of uniquecheck keys or
 * for a batch of books. doSync picks the form from bookId and batchBookIds and builds the JSON by
 * string concatenation. It then encodes the body with CodecUtil and posts it to token through the
 * worker. The reply is read as JSON, where a status of "0" means success. Results go to the
 * inherited listener: onLoaded(null) on success, and onProgress(0) on failure or on event 0.
 */
package app.cloudsync;

import com.torbedor.iReader.tools.LOG;

import http.HttpListener;
import net.jalvovia.HttpRequest;

import java.util.ArrayList;

import org.json.JSONObject;

import app.util.CodecUtil;
import app.util.StringUtil;

public class NoteDeleteTask extends CloudSyncTask {
	public int type;
	public String bookId;
	public ArrayList<String> uniqueChecks;
	public ArrayList<String> batchBookIds;

	/**
	 * Single-book form: batchBookIds stays null, so doSync takes the single branch as long as
	 * bookId is non-empty.
	 */
	public NoteDeleteTask(int type, String bookId,
	                      ArrayList<String> uniquechecks, String userName,
	                      String deviceId, String url) {
		super(null, userName, deviceId, url);
		this.uniqueChecks = uniquechecks;
		this.type = type;
		this.bookId = bookId;
		this.batchBookIds = null;
	}

	/**
	 * Batch form: bookId is empty and uniqueChecks is null, so each book entry carries an empty
	 * uniquecheks array.
	 */
	public NoteDeleteTask(int type, ArrayList<String> books, String userName,
	                      String deviceId, String url) {
		super(null, userName, deviceId, url);
		this.type = type;
		this.batchBookIds = books;
		this.bookId = "";
		this.uniqueChecks = null;
	}

	@Override
	public void doSync() {
		String json = "";
		int size = batchBookIds == null ? 0 : batchBookIds.size();
		// Exactly one form must be set. With both or neither set, json stays empty and nothing is
		// sent.
		if (!StringUtil.isEmpty(bookId) && size == 0) {
			json = buildSingleDeleteJson(bookId);
		} else if (StringUtil.isEmpty(bookId) && size != 0)
			json = buildBatchDeleteJson();
		LOG.I("Cloud2", "Delete:" + json);
		if (StringUtil.isEmpty(json))
			return;
		try {
			byte[] data = json.getBytes("UTF-8");
			data = CodecUtil.encode(data);
			worker.setEventListener(new HttpListener() {

				@Override
				public void onHttpEvent(HttpRequest httpRequest, int event,
				                         Object data) {
					// Event 0 reaches onProgress with the value 0, which is the same call used for
					// a failed delete.
					if (event != 0) {
						if (event == 6)
							parseDeleteResponse((byte[]) data);
					} else if (listener != null) {
						listener.onProgress(event);
					}
				}
			});
			worker.postBytes(token, data);
		} catch (Exception e) {

		}
	}

	private void parseDeleteResponse(byte[] data) {
		try {
			// The reply is read as plain UTF-8 JSON, with no CodecUtil.decode step.
			String json = new String(data, "UTF-8");
			JSONObject jb = new JSONObject(json);
			String status = jb.optString("status", "");
			String msg = jb.optString("msg", "");
			// A missing status defaults to "" and counts as a failure.
			boolean success = status.equals("0");
			if (success) {
				if (listener != null)
					listener.onLoaded(null);
			} else {
				if (listener != null)
					listener.onProgress(0);
			}
		} catch (Exception e) {
			// A parse error, including a null data array, reports the same failure as a non-zero
			// status.
			if (listener != null)
				listener.onProgress(0);
		}

	}

	private String buildSingleDeleteJson(String id) {
		return wrapDeleteBody(buildBookJson(id));
	}

	private String wrapDeleteBody(String books) {

		// The usr field carries deviceId and the rgt field carries userName. Example: deviceId
		// "d1", userName "u1" and one book "b1" of type 2 with check "x" give
		// {"usr":"d1","rgt":"u1","delItems":[{"type":2,"bookid":"b1","uniquecheks":["x"]}]}.
		return "{\"usr\":\"" + deviceId + "\"," + "\"rgt\":\"" + userName
				+ "\"," + "\"delItems\":[" + books + "]}";
	}

	private String buildBatchDeleteJson() {

		StringBuilder sb = new StringBuilder();
		int size = batchBookIds == null ? 0 : batchBookIds.size();
		for (int i = 0; i < size; i++) {
			// Every batch entry shares the same type and the same uniqueChecks array.
			sb.append(buildBookJson(batchBookIds.get(i)));
			if (i < size - 1)
				sb.append(',');
		}
		return wrapDeleteBody(sb.toString());
	}

	private String buildBookJson(String id) {
		// Values are inserted without escaping, so the id and the checks must not contain quotes.
		return "{\"type\":" + type + "," + "\"bookid\":\"" + id + "\","
				+ "\"uniquecheks\":" + buildUniqueChecksJson() + "}";
	}

	private String buildUniqueChecksJson() {
		StringBuilder jsonString = new StringBuilder();
		int size = uniqueChecks == null ? 0 : uniqueChecks.size();
		jsonString.append("[");
		for (int i = 0; i < size; i++) {
			// 添加双引号
			jsonString.append("\"");
			jsonString.append(uniqueChecks.get(i));
			// 添加双引号
			jsonString.append("\"");
			if (i < size - 1)
				jsonString.append(',');
		}
		jsonString.append("]");
		return jsonString.toString();
	}

}
