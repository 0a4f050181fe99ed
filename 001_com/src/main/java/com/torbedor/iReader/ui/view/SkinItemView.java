package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Preview image of a skin in the skin list; the preview fills the item, cropped to its shape.
 */
public class SkinItemView extends ImageView {

    public SkinItemView(Context context) {
        this(context, null);
    }

    public SkinItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SkinItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * Null clears the preview, e.g. while a reused item waits for its image.
     */
    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }
}
