package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Result of a bitmap load. url is the url the result belongs to (null or "" when the request was
 * not made with a url); isImmediate tells the bitmap came from a cache.
 */
public interface ZyImageLoaderListener {

    void onResponse(Bitmap bitmap, String url, boolean isImmediate);

    void onError(Exception e, String url, Drawable errorDrawable);
}
