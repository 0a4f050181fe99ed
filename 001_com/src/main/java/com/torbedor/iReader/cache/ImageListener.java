package com.torbedor.iReader.cache;

import com.torbedor.iReader.cache.base.ErrorVolley;

/**
 * Result of an image request made through VolleyLoader. onResponse may come first with
 * isImmediate true and an empty container (the request has started), then once more with the
 * bitmap; onErrorResponse comes instead of the final response when the image cannot be had.
 */
public interface ImageListener {

    void onErrorResponse(ErrorVolley error);

    void onResponse(ImageContainer response, boolean isImmediate);
}
