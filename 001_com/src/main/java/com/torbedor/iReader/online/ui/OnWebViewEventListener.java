package com.torbedor.iReader.online.ui;

/**
 * Receives the events of a CustomWebView: the event code (page started, finished, title,
 * error, progress...) and the value that goes with it (url, title, percent).
 */
public interface OnWebViewEventListener {
    void onWebViewEvent(CustomWebView view, int what, Object obj);
}
