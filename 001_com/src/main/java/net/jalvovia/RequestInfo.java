package net.jalvovia;

import httpcallback.ResponseCallback;

/**
 * Travels with a call as its OkHttp tag, so the client's interceptor and event listener can reach
 * the request's settings and record what happened.
 */
public class RequestInfo {

    public long requestId;

    public Object requestTag;

    /**
     * The cache type a request was made with (0 when it asked for none).
     */
    public int requestType;

    public String requestUrl;

    /**
     * Attempts made before an I/O failure is reported, at least 1.
     */
    public int maxRetry = 1;

    /**
     * 1: sent over WIFI, 2: failed.
     */
    public int errorFlags;

    public int statusCode;

    public long contentLength;

    /**
     * The body of the last error response (status 400 and above), read without consuming it.
     */
    public String errorBody;

    public ResponseCallback callback;

    public NetStats stats = new NetStats();
}
