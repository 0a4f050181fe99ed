/*
 * Fetches restore data for one book from the cloud. doSync builds a version-list JSON request,
 * sendRequest encodes it with CodecUtil and posts it through the inherited worker, and onResponse
 * decodes the reply, parses it and reports to the callback. The callback is held softly, so each
 * report first checks it still exists. Failures report -2 for a reply without book data, the
 * server's own code, or 0 for exceptions and network errors.
 */
package app.linkage;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.cloud3.vo.CRestoreRsp;
import com.torbedor.iReader.ui.window.IRequestCallback;

import app.aldarel.VersionListRequest;
import app.cloudsync.CloudSyncTask;
import app.cloudsync.RestoreParser;
import app.util.CodecUtil;
import app.util.StringUtil;
import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CloudRestoreTask extends CloudSyncTask {
	public long bookId;
	/**
	 * A soft reference, so the callback can be collected before the reply arrives, in which case
	 * results are dropped.
	 */
	public SoftReference<IRequestCallback<CRestoreRsp>> callbackRef;
	
	public CloudRestoreTask(LayoutCore layoutCore,long bookId, String userName, String deviceId,
                            String pwd) {
		super(null, deviceId, pwd, userName);
		this.bookId = bookId;
	}
 
	@Override
	public void doSync() {
		try {
			VersionListRequest request = new VersionListRequest();
			// The request's userName carries deviceId and rights carries userName.
			request.userName = deviceId;
			request.rights = userName;
			VersionListRequest.VersionList versionList = new VersionListRequest.VersionList();
			versionList.bookId = String.valueOf(bookId);
			// The same fixed digest is sent for notes, scale notes and bookmarks.
			versionList.notesMd5 = "670b14728ad9902aecba32e22fa4f6bd";
			versionList.scaleNotesMd5 = "670b14728ad9902aecba32e22fa4f6bd";
			versionList.bookmarksMd5 = "670b14728ad9902aecba32e22fa4f6bd";
			request.versionList = versionList;
			String js = request.getJSONObject().toString();
			sendRequest(js);
		} catch (Exception e) {
		}
	}
 
	public void onResponse(Object obj) {
		// Replies that arrive after the task stops being active are ignored.
		if (!isActive()) {
			return;
		}
		byte[] response = (byte[]) obj;
		byte[] decodeBytes = CodecUtil.decode(response);
		String bodyJSO;
		try {
			bodyJSO = new String(decodeBytes, "UTF-8");
			JSONObject js = new JSONObject(bodyJSO);
			// A reply without a code reads as -1 and is reported as that failure code.
			int code = js.optInt("code",-1);
			if (code == 0) {
				List<Runnable> runnable = new ArrayList<Runnable>();
				JSONObject body = js.optJSONObject("body");
				// Only a fromType of exactly "ebk" sets the flag passed to the parser.
				boolean fromEBK = "ebk".equals(js.optString("fromType"));
				// Success needs a body holding a bookbase object; an empty or missing body reports
				// -2.
				if (body != null && body.optJSONObject("bookbase") != null) {//返回的书本数据不为空 
					RestoreParser parser = new RestoreParser();
					parser.restoreFromLocal(body,fromEBK);
					if (callbackRef != null && callbackRef.get()!=null) {
						callbackRef.get().onSuccess(parser.restoreResult);
					}
				}else {
					if (callbackRef!=null && callbackRef.get()!=null) {
						callbackRef.get().onFailed(-2, "");
					}
				}
			}else if (callbackRef!=null && callbackRef.get()!=null) {
				callbackRef.get().onFailed(code, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (callbackRef!=null && callbackRef.get()!=null) {
				callbackRef.get().onFailed(0, "");
			}
		}
	}

	/**
	 * Passing null clears any earlier callback.
	 */
	public void setCallback(IRequestCallback<CRestoreRsp> callback) {
		callbackRef = null;
		if (callback != null) {
		 	callbackRef = new SoftReference<IRequestCallback<CRestoreRsp>>(callback);
		}
	}

	public void sendRequest(String jsonStr) {
		if (StringUtil.isBlank(jsonStr)) {
			return;
		}
		try {
			byte[] SrcBytes = jsonStr.getBytes("UTF-8");
			byte[] body = CodecUtil.encode(SrcBytes);
			worker.setEventListener(new HttpEventListener() {
 
				@Override
				public void onHttpEvent(HttpRequest sender, int Event, Object Arg) {
					// Event 0 reports failure code 0, events 5 and 6 hand Arg as the byte[] reply
					// to onResponse, and all others are ignored.
					switch (Event) {
					case 0:
						if (callbackRef != null && callbackRef.get() !=null) {
							callbackRef.get().onFailed(0, "");
						}
						break;
					default:
						// nothing;
						break;
					case 5:
					case 6:
						onResponse(Arg);
						break;
					}
				}
			});
			worker.postBytesIdentity(token, body);
		} catch (Exception e) {
			if (callbackRef != null && callbackRef.get() !=null) {
				callbackRef.get().onFailed(0, "");
			}
		}
	}

}
