package com.torbedor.iReader.cache.glide.request.target;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that takes the stages of a Glide load (see BitmapCustomViewTarget790Compat):
 * the placeholder while loading, the bitmap with the url it belongs to, or the error drawable.
 * Subclasses may override the stages, e.g. to check the url still matches.
 */
public class ZyImageTargetView extends ImageView {

    public ZyImageTargetView(Context context) {
        super(context);
    }

    public ZyImageTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZyImageTargetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onStartLoading(Drawable placeholder) {
        if (placeholder != null) {
            setImageDrawable(placeholder);
        }
    }

    public void setImageBitmap(Bitmap bitmap, String url, boolean isFromMemory) {
        setImageBitmap(bitmap);
    }

    public void onLoadError(Exception e, String url, Drawable errorDrawable) {
        if (errorDrawable != null) {
            setImageDrawable(errorDrawable);
        }
    }
}
