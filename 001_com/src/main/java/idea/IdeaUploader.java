/*
 * Sends one note to the backup endpoint. The note is wrapped in a SyncBooksRequest entry for the
 * book, serialized to JSON, compressed from its UTF-8 bytes and posted, and the HTTP outcome is
 * reported to the caller's UploadCallback on the main thread.
 */
package idea;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import app.aldarel.SyncBooksRequest;
import app.model.IdeaNote;
import app.model.ScaleNote;
import app.reader.ReadCoverHelper;
import app.reader.util.ApiUrlBuilder;
import app.util.CodecUtil;
import app.util.StringUtil;
import http.HttpListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

public class IdeaUploader {
	public final String TAG = "IdeaUploader";
	public BookItem book;
	/**
	 * Bound to the main looper so callbacks run on the main thread, whatever thread delivers the
	 * HTTP event.
	 */
	public Handler handler;
	
	public interface UploadCallback {
		public void onSuccess();
		public void onFailure();
	}
	
	public IdeaUploader(BookItem book) {
		this.book = book;
		this.handler = new Handler(Looper.getMainLooper());
	}
	
	public void removeRemote(IdeaNote idea, UploadCallback callback) {
		
	}
	
	public void uploadIdea(IdeaNote idea, UploadCallback callback) {
		// Notes of idea type 1, notes without a remark, and books for which isZeroType holds are
		// never sent.
		if ((idea.getIdeaType() == 1) || (TextUtils.isEmpty(idea.remark))) {
			return;
		}
		if (ReadCoverHelper.isZeroType(book.mBookID)) {
			return;
		}
		SyncBooksRequest.AldaRelEntry entry = new SyncBooksRequest.AldaRelEntry(book);
		// Percent notes must be ScaleNote instances and all others BookHighLight, or the cast
		// throws ClassCastException.
		if (idea.isPercent()) {
		    entry.addScaleNote((ScaleNote)idea);
		} else {
		    entry.addBookHighLight((BookHighLight)idea);
		}
		SyncBooksRequest booksRequest = new SyncBooksRequest();
		booksRequest.addBook(entry);
		upload(booksRequest.getJSONObject().toString(), ApiUrlBuilder.buildBackupUrl(), callback);
	}
	
	private void upload(String data, String requestUrl, final UploadCallback callback) {
		// These early returns and the caught exception below end the call without invoking the
		// callback, so a caller waiting on it gets neither outcome.
		if (StringUtil.isEmpty(requestUrl)) {
			return;
		}
		if (StringUtil.isEmpty(data) || (book.mBookID == 0)) {
			return;
		}
		LOG.I(TAG, data);
		try {
			byte[] compressContent = CodecUtil.compress(data.getBytes("UTF-8"));
			HttpRequest2 request = new HttpRequest2();

    		// Events other than 0 and 6 are ignored.
    		request.setEventListener(new HttpListener() {

    			@Override
    			public void onHttpEvent(HttpRequest request2, int event, Object obj) {
    				// event 0 reports a failure, event 6 a success
    				switch (event) {
    					case 0:
    						dispatchFailure(callback);
    	                    break;
    	                case 6:{
    	                	dispatchSuccess(callback);
    	                	break;
    	                }
    				}
    			}
    		});
    		request.postBytesIdentity(requestUrl, compressContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void dispatchFailure(final UploadCallback callback) {
		// A null callback is allowed; nothing is posted.
		if (callback == null) return;
		this.handler.post(new Runnable() {
			public void run() {
				callback.onFailure();
			}
		});
	}
	
	private void dispatchSuccess(final UploadCallback callback) {
		if (callback == null) return;
		this.handler.post(new Runnable() {
			public void run() {
				callback.onSuccess();
			}
		});
	}
}
