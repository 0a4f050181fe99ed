package message;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 加载我的消息数据（获取各类消息条数）
 */
public class MessageCountLoader implements HttpEventListener {

    /**
     * A second load replaces keys and callback, so a pending first response is reported to the new
     * callback.
     */
    public HttpRequest2 request;
    public MessageCountCallback callback;
    public String keys;

    public void loadMessageCount(String url, String keys, MessageCountCallback callback) {
        this.keys = keys;
        this.callback = callback;
        request = new HttpRequest2();
        request.setEventListener(this);
        request.getForString(URL.appendURLParamNoSign(url));
    }

    @Override
    public void onHttpEvent(HttpRequest httpRequest2, int what, Object object) {
        // Event 0 fails and event 5 passes the body string on. The callback must be non-null.
        switch (what) {
            case 0: {
                callback.onFailure(new Exception("我的信息更新失败"));
                break;
            }
            case 5: {
                handleResponse((String) object);
                break;
            }
            default:
                break;
        }
    }

    private void handleResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            int code = json.getInt("code");
            if (code != 0) {
                // A missing msg throws, and the catch reports that error instead.
                String msg = json.getString("msg");
                callback.onFailure(new JSONCodeException(code, msg));
                return;
            }
            JSONObject body = json.getJSONObject("body");
            // Keys are comma-separated, e.g. "a,b" gives two items in that order. Spaces are kept,
            // and any key missing from body fails the whole load.
            String[] arr = keys.split(",");
            List<MessageCountItem> items = new ArrayList<>();
            for (String key : arr) {
                JSONObject temp = body.getJSONObject(key);
                int count = temp.getInt("num");
                long time = temp.getLong("time");
                items.add(new MessageCountItem(key, count, time));
            }
            callback.onSuccess(items);
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    public interface MessageCountCallback {
        void onSuccess(List<MessageCountItem> items);

        void onFailure(Exception e);
    }

    /**
     * Not static, so each item needs a loader instance to be created.
     */
    public class MessageCountItem {
        public String type;
        public int count;
        public long time;

        public MessageCountItem(String type, int count, long time) {
            this.type = type;
            this.count = count;
            this.time = time;
        }
    }
}
