package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.cache.glide.request.target.BitmapCustomViewTarget7400;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;

/**
 * The app's single entry to Glide image loading; the work is done by GlideImageLoader. Where a
 * placeholder is given it is the resource id that follows the url (defaultId), shown while
 * loading, and errorDrawable replaces it on failure.
 */
public class ZyImageLoader {

    private static volatile ZyImageLoader sInstance;

    private final GlideImageLoader mLoader = new GlideImageLoader();

    public static ZyImageLoader getInstance() {
        if (sInstance == null) {
            synchronized (ZyImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new ZyImageLoader();
                }
            }
        }
        return sInstance;
    }

    public void get(String url, ZyImageLoaderListener listener, int maxWidth, int maxHeight, Bitmap.Config config) {
        mLoader.get(url, listener, maxWidth, maxHeight, config);
    }

    public void get(Uri uri, ZyImageLoaderListener listener, int maxWidth, int maxHeight) {
        mLoader.get(uri, listener, maxWidth, maxHeight, Bitmap.Config.RGB_565);
    }

    public void get(ImageView view, String url, int maxWidth, int maxHeight, Bitmap.Config config) {
        mLoader.get(view, url, maxWidth, maxHeight, config);
    }

    public void get(ImageView view, String url, int defaultId, int maxWidth, int maxHeight,
                    Drawable errorDrawable, Bitmap.Config config) {
        mLoader.get(view, url, maxWidth, maxHeight, defaultId, errorDrawable, config);
    }

    public void get(ZyImageTargetView view, String url, int maxWidth, int maxHeight, Bitmap.Config config) {
        mLoader.get(view, url, maxWidth, maxHeight, config);
    }

    public void get(ZyImageTargetView view, String url, int defaultId, int maxWidth, int maxHeight,
                    Drawable errorDrawable, Bitmap.Config config) {
        mLoader.get(view, url, maxWidth, maxHeight, defaultId, errorDrawable, config);
    }

    public <T extends View> void get(BitmapCustomViewTarget7400<T> target, String url, int maxWidth,
                                     int maxHeight, Bitmap.Config config) {
        mLoader.get(target, url, maxWidth, maxHeight, config);
    }

    public <T extends View> void get(BitmapCustomViewTarget7400<T> target, String url, int defaultId,
                                     int maxWidth, int maxHeight, Drawable errorDrawable,
                                     Bitmap.Config config) {
        mLoader.get(target, url, maxWidth, maxHeight, defaultId, errorDrawable, config);
    }

    /**
     * Saves the image at url to localPath; nothing reports the outcome.
     */
    public void downloadImage(String url, String localPath, int maxWidth, int maxHeight, Bitmap.Config config) {
        mLoader.downloadImage(url, localPath, maxWidth, maxHeight, config);
    }

    /**
     * Gives the copy at localPath when it exists, else downloads url and saves it there.
     */
    public void downloadImage(String url, String localPath, ZyImageLoaderListener listener, int maxWidth,
                              int maxHeight, Bitmap.Config config) {
        mLoader.downloadImage(url, localPath, listener, maxWidth, maxHeight, config);
    }

    public void downloadImage(Uri uri, String localPath, ZyImageLoaderListener listener, int maxWidth,
                              int maxHeight, Bitmap.Config config) {
        mLoader.downloadImage(uri, localPath, listener, maxWidth, maxHeight, config);
    }
}
