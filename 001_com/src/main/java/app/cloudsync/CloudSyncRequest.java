/*
 * Sends one book's local annotation versions to the cloud and applies the restore data that comes
 * back. doSync loads the book's highlights, ideas and bookmarks from the database, takes an MD5 of
 * each list and passes the request to sendJson. sendJson encodes the JSON, registers an HTTP
 * callback and posts it; messages 5 and 6 route the reply to onResponse. The books map is rebuilt
 * on each doSync, and onResponse hands that same map to RestoreParser, so the restore works
 * against whatever doSync loaded.
 */
package app.cloudsync;

import app.aldarel.BookAnnotations;
import app.aldarel.VersionListRequest;
import app.util.CodecUtil;
import app.util.StringUtil;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import http.HttpListener;
import net.jalvovia.HttpRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class CloudSyncRequest extends CloudSyncTask {
    /**
     * Local annotations keyed by bookIdText, filled in doSync and read by RestoreParser in
     * onResponse.
     */
    public LinkedHashMap<String, BookAnnotations> books;
    public LayoutCore layout;
    public long bookId;

    public CloudSyncRequest(String token, String deviceId, String userName) {
        super(null, deviceId, userName, token);
    }

    public CloudSyncRequest(LayoutCore layout, long bookId, String token, String deviceId, String userName) {
        super(null, deviceId, userName, token);
        this.bookId = bookId;
        this.layout = layout;
    }

    @Override
    public void doSync() {
        books = new LinkedHashMap<>();
        try {
            VersionListRequest request = new VersionListRequest();
            request.userName = deviceId;
            request.rights = userName;

            BookAnnotations book = new BookAnnotations(bookId);
            // If the book cannot be loaded from the database, the request is sent without a
            // version list and books stays empty.
            if (book.loadFromDb()) {
                VersionListRequest.VersionList bookver = new VersionListRequest.VersionList();
                bookver.bookId = String.valueOf(book.bookIdText);
                bookver.notesVerList = book.getHighLights();
                bookver.scaleNotesVerList = book.getIdeas();
                bookver.bookmarksVerList = book.getBookMarks();
                // Each MD5 is computed over the JSON-array text of its own list, giving one digest
                // per list kind.
                bookver.notesMd5 = MD5.getMD5(bookver.toJsonArray(bookver.notesVerList).toString());
                bookver.scaleNotesMd5 = MD5.getMD5(bookver.toJsonArray(bookver.scaleNotesVerList).toString());
                bookver.bookmarksMd5 = MD5.getMD5(bookver.toJsonArray(bookver.bookmarksVerList).toString());
                request.versionList = bookver;
                books.put(book.bookIdText, book);
            }
            LOG.I("Cloud2", "Restore:" + request.getJSONObject().toString());
            sendJson(request.getJSONObject().toString());
        } catch (Exception e) {
            onFailure(0);
        }
    }

    public void onFailure(int msg) {
        if (listener != null) {
            listener.onProgress(msg);
        }
    }

    public void onResponse(Object obj) {
        // Responses that arrive after the task is no longer active are dropped with no callback.
        if (!isActive()) {
            return;
        }
        byte[] data = (byte[]) obj;
        data = CodecUtil.decode(data);
        try {
            String result = new String(data, "UTF-8");
            JSONObject jsonObj = new JSONObject(result);
            int rCode = jsonObj.optInt("code", -1);
            if (rCode == 0) {
                ArrayList mList = new ArrayList();
                JSONObject body = jsonObj.optJSONObject("body");
                boolean isEbk = "ebk".equals(jsonObj.optString("fromType"));
                // A successful reply needs both code 0 and a body containing a bookbase object;
                // anything else reports failure code 0.
                if (body != null && body.optJSONObject("bookbase") != null) {
                    RestoreParser p = new RestoreParser();
                    p.restoreFromCloud(books, body, isEbk, layout);
                    // The listener receives a one-element list holding the RestoreParser's result.
                    mList.add(p.restoreResult);
                    if (listener != null) {
                        listener.onLoaded(mList);
                    }
                } else
                    onFailure(0);
            } else
                onFailure(0);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(0);
        }
    }

    public void sendJson(String jsonString) {
        // An empty payload returns without sending anything or notifying the listener.
        if (StringUtil.isEmpty(jsonString)) {
            return;
        }

        try {
            byte[] data = CodecUtil.encode(jsonString.getBytes("UTF-8"));
            HttpManager.setHttpListener(new HttpListener() {
                @Override
                public void onHttpEvent(HttpRequest request, int msg, Object obj) {
                    switch (msg) {
                        // Message 0 is forwarded to onProgress directly; messages 5 and 6 both
                        // count as a response.
                        case 0:
                            if (listener != null) {
                                listener.onProgress(msg);
                            }
                            break;
                        case 5:
                        case 6:
                            CloudSyncRequest.this.onResponse(obj);
                            break;
                    }
                }
            });
            HttpManager.post(token, data);
        } catch (Exception e) {
            onFailure(0);
        }
    }
}
