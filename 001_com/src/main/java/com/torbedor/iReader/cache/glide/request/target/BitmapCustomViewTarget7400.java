/*
 * Adapts Glide bitmap load callbacks on a wrapped view into calls on an optional
 * ZyImageLoaderListener. A failure becomes onError with a generic exception, and a ready bitmap
 * becomes onResponse with the cache flag. In both cases the request model is passed on only when
 * it is a String. The listener is set through setImageListener and may be null, in which case
 * results are dropped, while the lifecycle and loading callbacks only defer to the superclass.
 */
package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.transition.Transition;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;

/**
 * @Description : 用于Glide4 适配原有加载功能ListenerImpl，用于图片加载成功，图片加载失败，图片开始加载，图片加载失败等功能
 */
public class BitmapCustomViewTarget7400<T extends View>
        extends ModelCustomViewTarget<T, Bitmap> {

    public ZyImageLoaderListener mImageListener;

    /**
     * Constructor
     *
     * @param view The {@link View} to wrap.
     */
    public BitmapCustomViewTarget7400(@NonNull T view) {
        super(view);
        // allowClearOnDetach is called from the constructor, so an override runs before the
        // subclass's own fields are set; the default false leaves clear-on-detach off.
        if (allowClearOnDetach()) {
            clearOnDetach();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
        // Any model that is not a String, including a null model, is reported to the listener as a
        // null URL.
        String imageForUrl = url instanceof String ? (String) url : null;
        if (mImageListener != null) {
            mImageListener.onError(new Exception("onLoadFailed"), imageForUrl, errorDrawable);
        }
    }

    @Override
    public void onResourceLoading(@Nullable Drawable placeholder) {
        super.onResourceLoading(placeholder);
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, Object url, @Nullable Transition<? super Bitmap> transition, boolean isFromCache) {
        String imageForUrl = url instanceof String ? (String) url : null;
        if (mImageListener != null) {
            mImageListener.onResponse(resource, imageForUrl, isFromCache);
        }
    }

    /**
     * @return {@code True} if {@link Target#onLoadCleared(Drawable)} should be called automatically when the host
     * view is detached.
     */
    public boolean allowClearOnDetach() {
        // Returning true from an override makes the constructor register clearOnDetach for the
        // view.
        return false;
    }

    public void setImageListener(ZyImageLoaderListener listener) {
        mImageListener = listener;
    }
}
