package com.torbedor.iReader.cache.glide;

/**
 * Result of a load that yields a T (for example the downloaded File), with the url it belongs to.
 */
public interface GlideLoadListener<T> {

    void onResponse(T result, String url, boolean isImmediate);

    void onError(Exception e, String url);
}
