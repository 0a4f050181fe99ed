package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

/**
 * A SimpleTarget whose results also carry the request's model (the url) and whether they came
 * from the memory cache; like ModelCustomViewTarget, a request into it adds it as a listener too.
 */
public abstract class ModelSimpleTarget<Z> extends SimpleTarget<Z> implements RequestListener<Z> {

    private Object mModel;
    private boolean mFromMemory;

    public void onLoadFailed(@Nullable Drawable errorDrawable, Object model) {
    }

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
