package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Shows the loaded drawable in an ImageView; an animated GIF plays maxLoopCount times
 * (GifDrawable.LOOP_FOREVER for no end).
 */
public class GlideDrawableImageViewTarget extends DrawableImageViewTarget {

    private final int mMaxLoopCount;

    public GlideDrawableImageViewTarget(ImageView view, int maxLoopCount) {
        super(view);
        mMaxLoopCount = maxLoopCount;
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        if (resource instanceof GifDrawable) {
            ((GifDrawable) resource).setLoopCount(mMaxLoopCount);
        }
        super.onResourceReady(resource, transition);
    }
}
