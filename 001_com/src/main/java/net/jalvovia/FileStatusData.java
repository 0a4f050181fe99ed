package net.jalvovia;

/**
 * Sent with events 7 (download done) and 8 (progress).
 */
public class FileStatusData {

    public String downloadPath;

    /**
     * The body length of the response, -1 when the server did not send one.
     */
    public int contentLength;

    public int downloadedBytes;

    public String lastModified;
}
