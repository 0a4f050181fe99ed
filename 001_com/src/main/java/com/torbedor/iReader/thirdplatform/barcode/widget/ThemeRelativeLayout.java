/*
 * A RelativeLayout whose background comes from one stored resource id, read at construction or set
 * later through setThemeResId. setTheme uses the plain resource when the skin is the default or
 * the id is 0. Otherwise it uses the themed drawable, falling back to the resource if the theme
 * returns null.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

public class ThemeRelativeLayout extends RelativeLayout {
    public int themeResId;

    public ThemeRelativeLayout(Context context) {
        this(context, null);
    }

    public ThemeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ThemeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.f1, defStyle, 0);
        // A missing attribute gives 0, which setTheme turns into no background.
        this.themeResId = a.getResourceId(3, 0);
        setTheme();
        a.recycle();
    }

    public void setThemeResId(int resId) {
        this.themeResId = resId;
        setTheme();
    }

    public void setTheme() {
        try {
            if (APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) || themeResId == 0) {
                // Clearing first makes the next call load the resource even when the id matches
                // the one already applied, a repeat that View would otherwise skip.
                setBackgroundDrawable(null);
                setBackgroundResource(themeResId);
            } else {
                Drawable drawable = APP.mITheme.theme(themeResId);
                if (drawable == null) {
                    setBackgroundResource(themeResId);
                } else {
                    setBackgroundDrawable(drawable);
                }
            }
        } catch (Exception e) {
            LOG.E("LOG", "theme RelativeLayout error:" + themeResId);
        }
    }
}
