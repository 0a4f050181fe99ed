/*
 * An ImageView subclass that routes setImageBitmap into setBitmap with animation off; setBitmap
 * and the other cover methods have empty bodies, so here they change nothing.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

public class CoverView extends ImageView {
    public CoverView(Context context) {
        super(context);
    }

    public CoverView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBitmap(Bitmap bitmap, boolean animate) {
    }

    public void setDefaultBitmap(Bitmap bitmap) {
    }

    public void setDefaultDrawable(BitmapDrawable drawable) {
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // animate is false for bitmaps that arrive through the standard setter.
        setBitmap(bm, false);
    }

    public void showPlaceholder() {
    }

    public void clearCover() {
    }
}
