/*
 * Forwards Glide bitmap load events straight to a ZyImageTargetView rather than to a listener.
 * When loading starts, the placeholder goes to onStartLoading; a failure becomes onLoadError with
 * a generic exception; a ready bitmap goes to setImageBitmap with its memory flag. The model is
 * forwarded only when it is a String, otherwise as null.
 */
package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.transition.Transition;

public class BitmapCustomViewTarget790Compat
        extends ModelCustomViewTarget<ZyImageTargetView, Bitmap> {

    /**
     * Constructor
     *
     * @param view The {@link ZyImageTargetView} to wrap.
     */
    public BitmapCustomViewTarget790Compat(@NonNull ZyImageTargetView view) {
        super(view);
    }

    // onResourceCleared是给子类实现的函数，支持做资源级别的清理任务。默认不实现
    @Override
    public void onResourceCleared(@Nullable Drawable placeholder) {
    }

    /**
     * @Description : 图片加载失败，会调用该方法
     */
    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable, Object url) {
        String imageForUrl = url instanceof String ? (String) url : null;
        view.onLoadError(new Exception("onLoadFailed"), imageForUrl, errorDrawable);
    }

    @Override
    public void onResourceLoading(@Nullable Drawable placeholder) {
        // Superclass handling runs first, and only then is the view told that loading has started.
        super.onResourceLoading(placeholder);
        view.onStartLoading(placeholder);
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, Object url, @Nullable Transition<? super Bitmap> transition, boolean isFromMemory) {
        String imageForUrl = url instanceof String ? (String) url : null;
        // The isFromMemory flag from the caller is handed to the view unchanged.
        view.setImageBitmap(resource, imageForUrl, isFromMemory);
    }

}
