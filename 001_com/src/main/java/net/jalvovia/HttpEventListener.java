package net.jalvovia;

/**
 * Receives the events of an HttpRequest: 0 error text, 4 RecvStatusData while a body is read,
 * 5 string body, 6 bytes, 7 FileStatusData when a download is done, 8 FileStatusData progress,
 * 9 not modified, 10 response headers.
 */
public interface HttpEventListener {

    void onHttpEvent(HttpRequest request, int event, Object data);
}
