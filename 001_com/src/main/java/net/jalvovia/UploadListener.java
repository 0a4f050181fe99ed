package net.jalvovia;

/**
 * Receives the events of an UploadTask's request, with the same codes as HttpEventListener.
 */
public interface UploadListener {

    void onUploadEvent(int event, Object data);
}
