package net.jalvovia;

/**
 * Sent with event 4 each time a chunk of a response body has been read.
 */
public class RecvStatusData {

    public int statusCode;

    /**
     * The body length of this response, -1 when unknown.
     */
    public int totalLength;

    /**
     * Bytes read from this response so far.
     */
    public int bytesReceived;
}
