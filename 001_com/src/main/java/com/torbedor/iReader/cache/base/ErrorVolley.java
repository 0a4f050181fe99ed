package com.torbedor.iReader.cache.base;

/**
 * Failure of an image request. mCacheKey is the cache key of the request that failed, so a
 * listener shared by several requests can tell whose failure it is.
 */
public class ErrorVolley extends Exception {

    public String mCacheKey;

    public ErrorVolley(Throwable cause) {
        super(cause);
    }
}
