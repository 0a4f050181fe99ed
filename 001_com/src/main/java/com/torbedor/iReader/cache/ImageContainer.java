package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

/**
 * One image request and, once it is there, its bitmap. mCacheKey is the key the caller gave the
 * image (its local cache path); mTaskCacheKey adds the decode size, so the same image at another
 * size is another task.
 */
public class ImageContainer {

    public Bitmap mBitmap;
    public final String mRequestUrl;
    public final String mCacheKey;
    public final String mTaskCacheKey;
    private ImageListener mListener;
    private boolean mCanceled;

    public ImageContainer(Bitmap bitmap, String requestUrl, String cacheKey, String taskCacheKey,
                          ImageListener listener) {
        mBitmap = bitmap;
        mRequestUrl = requestUrl;
        mCacheKey = cacheKey;
        mTaskCacheKey = taskCacheKey;
        mListener = listener;
    }

    /**
     * The listener of a canceled request hears nothing more of it.
     */
    public void cancelRequest() {
        mCanceled = true;
        mListener = null;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getRequestUrl() {
        return mRequestUrl;
    }

    @Override
    public String toString() {
        return "ImageContainer{url=" + mRequestUrl + ", cacheKey=" + mCacheKey + ", taskCacheKey="
                + mTaskCacheKey + ", bitmap=" + mBitmap + ", canceled=" + mCanceled + "}";
    }
}
