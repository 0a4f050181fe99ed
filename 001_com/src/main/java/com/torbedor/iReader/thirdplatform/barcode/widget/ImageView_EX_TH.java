/*
 * An ImageView that remembers its background and image resource ids. When the reader's configured
 * skin is not the theme's default, it first tries a themed drawable for each id, then falls back
 * to the platform setters. The constructors read both ids from styled attributes and apply them.
 * reloadResources applies the stored ids again, so the skin check runs against the current
 * configuration.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

public class ImageView_EX_TH extends ImageView {
    public int backgroundResId;
    public int imageResId;

    public ImageView_EX_TH(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public ImageView_EX_TH(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ImageView_EX_TH(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Index 3 supplies the background id and index 2 the image id. With null attributes
        // neither value is present, so both ids stay 0 and both setters return without doing
        // anything.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.f1);
        if (a.hasValue(3)) {
            backgroundResId = a.getResourceId(3, 0);
        }

        if (a.hasValue(2)) {
            imageResId = a.getResourceId(2, 0);
        }

        a.recycle();

        setBackgroundResource(backgroundResId);
        setImageResource(imageResId);
    }

    public void reloadResources() {
        setBackgroundResource(backgroundResId);
        setImageResource(imageResId);
    }

    @Override
    public void setBackgroundResource(int resId) {
        // Zero means no resource, and returning early also leaves the stored id unchanged.
        if (resId == 0) {
            return;
        }
        backgroundResId = resId;
        // Any exception from the skin check or the theme lookup is swallowed and falls through to
        // the platform setter below. The same happens with the default skin or a null themed
        // drawable.
        try {
            if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                Drawable drawable = APP.mITheme.theme(resId);
                if (drawable != null) {
                    super.setImageDrawable(drawable);
                    return;
                }
            }
        } catch (Exception e) {
        }

        super.setBackgroundResource(resId);
    }

    @Override
    public void setImageResource(int resId) {
        if (resId == 0) {
            return;
        }
        this.imageResId = resId;
        try {
            if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                Drawable drawable = APP.mITheme.theme(resId);
                if (drawable != null) {
                    super.setImageDrawable(drawable);
                    return;
                }
            }
        } catch (Exception e) {
        }

        super.setImageResource(resId);
    }
}
