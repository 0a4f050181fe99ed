/*
 * An ImageView that resolves one stored resource id, mBackGroundId, through the current reader
 * skin. It uses the drawable from APP.mITheme.theme when one is returned, and the plain resource
 * otherwise. setBackgroundResource and setImageResource both overwrite that same id, so the latest
 * call decides what setTheme later applies as the image. Lookup errors are caught and logged with
 * the id.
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
import com.torbedor.iReader.tools.LOG;

public class ImageView_TH extends ImageView {

    public int mBackGroundId;

    /**
     * This constructor reads no attributes, keeps the default scale type and applies no theme.
     */
    public ImageView_TH(Context context) {
        super(context);
    }

    public ImageView_TH(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageView_TH(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // setTheme applies the thBackground id as the image, not the background, and FIT_XY
        // stretches that image to the view's size.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.f1, 0, 0);
        mBackGroundId = a.getResourceId(R.styleable.f1_thBackground, 0);
        setScaleType(ScaleType.FIT_XY);

        setTheme();
        a.recycle();

    }

    /**
     * Same skin lookup as setTheme, but the result becomes the background.
     */
    private void setThemeBG() {
        try {
            if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                Drawable d = APP.mITheme.theme(mBackGroundId);
                if (d == null) {
                    super.setBackgroundResource(mBackGroundId);
                } else {
                    setBackgroundDrawable(d);
                }
            } else {
                super.setBackgroundResource(mBackGroundId);
            }
        } catch (Exception e) {
            LOG.E("LOG", "theme compoundButton theme error:" + mBackGroundId);
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        mBackGroundId = resid;
        setThemeBG();
    }

    @Override
    public void setImageResource(int resid) {
        mBackGroundId = resid;
        setTheme();
    }

    public void setTheme() {
        try {
            if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                Drawable d = APP.mITheme.theme(mBackGroundId);
                if (d == null) {
                    super.setImageResource(mBackGroundId);
                } else {
                    setImageDrawable(d);
                }
            } else {
                super.setImageResource(mBackGroundId);
            }
        } catch (Exception e) {
            LOG.E("LOG", "theme compoundButton theme error:" + mBackGroundId);
        }
    }
}
