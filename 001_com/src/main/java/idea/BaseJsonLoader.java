package idea;

import android.os.Handler;
import android.os.Looper;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request whose answer is the usual {code, msg, body}: a code other than 0 is a failure with that
 * code; otherwise the body (as text) is read by the subclass's parser and the result goes to the
 * callback (see LoadCallback for threads). Subclasses override one of parseResponse, parse or
 * parseData; each hands on to the next by default.
 */
public class BaseJsonLoader<T> extends HttpRequest2 {

    public static final int ERROR_NET = -1;

    public LoadCallback<T> callback;
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseJsonLoader() {
        setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object obj) {
                BaseJsonLoader.this.onHttpEvent(request, event, obj);
            }
        });
    }

    public void setCallback(LoadCallback<T> callback) {
        this.callback = callback;
    }

    public void fetch(String url) {
        getForString(url);
    }

    public T parseResponse(String body) throws JSONException {
        return parse(body);
    }

    public T parse(String body) throws JSONException {
        return parseData(body);
    }

    public T parseData(String body) throws JSONException {
        throw new JSONException("no parser for " + getClass().getName());
    }

    private void onHttpEvent(HttpRequest request, int event, Object obj) {
        final LoadCallback<T> cb = callback;
        if (cb == null) {
            return;
        }
        cb.onHttpEvent(request, event, obj);
        if (event == 0) {
            postFailure(cb, ERROR_NET, obj == null ? null : obj.toString());
        } else if (event == 5) {
            handleBody(cb, (String) obj);
        }
    }

    private void handleBody(final LoadCallback<T> cb, String text) {
        Response2<T> rsp;
        try {
            JSONObject json = new JSONObject(text);
            int code = json.optInt("code", ERROR_NET);
            String msg = json.optString("msg", "");
            if (code != 0) {
                postFailure(cb, code, msg);
                return;
            }
            Object body = json.opt("body");
            rsp = new Response2<T>(code, msg, parseResponse(body == null ? "{}" : body.toString()));
            rsp = cb.process(rsp);
        } catch (Exception e) {
            postFailure(cb, ERROR_NET, e.getMessage());
            return;
        }
        final Response2<T> result = rsp;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(result);
            }
        });
    }

    private void postFailure(final LoadCallback<T> cb, final int code, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.onFailure(code, msg);
            }
        });
    }
}
