/*
 * An ImageView that loads its background and image from the thBackground and thImageSrc styled
 * attributes. Under a non-default reader skin it swaps each resource for the drawable returned by
 * APP.mITheme.theme. It falls back to the plain resource when that returns null or the lookup
 * throws. Both overridden setters store the id they receive, so setTheme can apply the latest
 * background and image again after a skin change.
 */
package com.torbedor.iReader.ui.extension.view;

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

    public ImageView_EX_TH(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * When attrs is null or an attribute is absent, that id stays 0 and the matching setter below
     * returns without doing anything.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.f1);
            if(a.hasValue(R.styleable.f1_thBackground))
                backgroundResId = a.getResourceId(R.styleable.f1_thBackground, 0);
            if(a.hasValue(R.styleable.f1_thImageSrc))
                imageResId = a.getResourceId(R.styleable.f1_thImageSrc, 0);
            a.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setImageResource(imageResId);
        setBackgroundResource(backgroundResId);

    }



    @Override
    public void setBackgroundResource(int resid) {
        // An id of 0 is ignored, so this setter cannot clear the background or reset the stored
        // id.
        if(resid == 0)
            return;
        this.backgroundResId = resid;
        try {
            // The skin is read from mReaderSkin on every call, so the same id can resolve to a
            // different drawable after a skin change.
            if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                Drawable d = APP.mITheme.theme(resid);
                if (d != null) {
                    setBackgroundDrawable(d);
                    return;
                }
            }
        } catch (Exception e) {
        }
        super.setBackgroundResource(resid);
    }

    @Override
    public void setImageResource(int resid) {
        if(resid == 0)
            return;
        this.imageResId = resid;
        try {
            if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                Drawable d = APP.mITheme.theme(resid);
                if (d != null) {
                    super.setImageDrawable(d);
                    return;
                }
            }
        } catch (Exception e) {
        }
        super.setImageResource(resid);
    }

    /**
     * Applies the stored ids again under the current skin; ids that are still 0 are skipped.
     */
    public void setTheme(){
        setBackgroundResource(backgroundResId);
        setImageResource(imageResId);
    }

}
