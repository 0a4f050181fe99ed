/*
 * Fetches the user's list of per-book note summaries from the cloud and hands the books that hold
 * notes to the listener. doSync registers an HTTP callback and then calls HttpManager.get with the
 * token. Message 6 carries the response bytes through deliverResponse into parseResponse. Message
 * 0, and any exception while parsing, end in onFailure, which forwards the code to
 * listener.onProgress.
 */
package app.cloudsync;

import app.aldarel.BookProgress;
import app.util.CodecUtil;
import http.HttpListener;
import net.jalvovia.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookNoteListRequest extends CloudSyncRequest {
    public BookNoteListRequest(String token, String deviceId, String userName) {
        super(token, deviceId, userName);
    }

    public static void deliverResponse(BookNoteListRequest request, byte[] data) {
        request.parseResponse(data);
    }

    private void parseResponse(byte[] data) {
        try {
            data = CodecUtil.decode(data);
            String result = new String(data, "UTF-8");
            JSONObject jsonObj = new JSONObject(result);
            String status = jsonObj.optString("status", "");
            // Only status "0" produces a result; any other status returns without calling the
            // listener at all.
            if (status.equals("0")) {
                JSONArray array = jsonObj.optJSONArray("body");
                final int cnt = array == null ? 0 : array.length();
                ArrayList<BookProgress> mList = new ArrayList<>();
                for (int i = 0; i < cnt; i++) {
                    JSONObject childj = array.getJSONObject(i);
                    BookProgress bookProgress = new BookProgress();
                    bookProgress.parseJSON(childj);
                    // Books without notes are dropped: entries with totalNoteNum 0, 5 and 2 leave
                    // a list of two.
                    if (bookProgress.totalNoteNum != 0)
                        mList.add(bookProgress);
                }
                // Sorting is skipped for zero or one entry, since the order cannot change.
                if (mList.size() > 1)
                    Collections.sort(mList, CloudUtils.timeComparator());
                if (listener != null) {
                    listener.onLoaded(mList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(0);
        }
    }

    @Override
    public void doSync() {
        HttpManager.setHttpListener(new HttpListener() {
            @Override
            public void onHttpEvent(HttpRequest request, int msg, Object obj) {
                // Message codes other than 0 and 6 are ignored.
                switch (msg) {
                    case 0:
                        onFailure(msg);
                        break;
                    case 6:
                        deliverResponse(BookNoteListRequest.this, (byte[]) obj);
                        break;
                }
            }
        });
        HttpManager.get(token);
    }

    @Override
    public void onFailure(int msg) {
        if (listener != null) {
            listener.onProgress(msg);
        }
    }
}
