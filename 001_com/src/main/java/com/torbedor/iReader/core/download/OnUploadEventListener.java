package com.torbedor.iReader.core.download;

/**
 * Receives the HTTP events of an Upload: the event code of the request (5 when the server
 * answered) and the data that came with it.
 */
public interface OnUploadEventListener {
    void onUploadEvent(int event, Object data);
}
