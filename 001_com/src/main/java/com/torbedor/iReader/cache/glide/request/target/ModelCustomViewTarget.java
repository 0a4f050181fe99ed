package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

/**
 * A CustomViewTarget whose results also carry the request's model (the url) and whether they came
 * from the memory cache. Glide tells those only to request listeners, so a request into this
 * target adds it as a listener too (see GlideImageLoader); it notes them there and hands them on
 * with its own callbacks.
 */
public abstract class ModelCustomViewTarget<T extends View, Z> extends CustomViewTarget<T, Z>
        implements RequestListener<Z> {

    private Object mModel;
    private boolean mFromMemory;

    public ModelCustomViewTarget(@NonNull T view) {
        super(view);
    }

    public abstract void onLoadFailed(@Nullable Drawable errorDrawable, Object model);

    public abstract void onResourceReady(@NonNull Z resource, Object model,
                                         @Nullable Transition<? super Z> transition, boolean isFromMemory);

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        onLoadFailed(errorDrawable, mModel);
    }

    @Override
    public void onResourceReady(@NonNull Z resource, @Nullable Transition<? super Z> transition) {
        onResourceReady(resource, mModel, transition, mFromMemory);
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Z> target,
                                boolean isFirstResource) {
        mModel = model;
        mFromMemory = false;
        // false: the target callbacks above still run.
        return false;
    }

    @Override
    public boolean onResourceReady(Z resource, Object model, Target<Z> target, DataSource dataSource,
                                   boolean isFirstResource) {
        mModel = model;
        mFromMemory = dataSource == DataSource.MEMORY_CACHE;
        return false;
    }
}
