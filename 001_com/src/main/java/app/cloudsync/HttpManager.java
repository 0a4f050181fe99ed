package app.cloudsync;

import http.HttpListener;
import net.jalvovia.HttpRequest2;

/**
 * Sends the cloud-sync requests whose answers come back as bytes (event 6), each to the listener
 * set last before it was sent.
 */
public class HttpManager {

    private static HttpListener httpListener;

    public static synchronized void setHttpListener(HttpListener listener) {
        httpListener = listener;
    }

    public static synchronized void get(String url) {
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(httpListener);
        request.getIdentity(url);
    }

    public static synchronized void post(String url, byte[] data) {
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(httpListener);
        request.postBytesIdentity(url, data);
    }
}
