package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * LinearLayout whose background resource is taken from the current skin when the skin has one.
 */
public class ThemeLinearLayout extends LinearLayout {
    public int themeResId;

    public ThemeLinearLayout(Context context) {
        this(context, null);
    }

    public ThemeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ThemeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.f1, defStyle, 0);
        // thBackground is the background; a missing one gives 0 and keeps the layout's own.
        this.themeResId = a.getResourceId(R.styleable.f1_thBackground, 0);
        a.recycle();
        setTheme();
    }

    public void setBackgroundID(int resId) {
        this.themeResId = resId;
        setTheme();
    }

    /**
     * On the default skin the plain resource is used; otherwise the skin's drawable, falling back
     * to the resource when the skin has none. Id 0 leaves the background as it is.
     */
    public void setTheme() {
        if (themeResId == 0) {
            return;
        }
        if (APP.mITheme == null || APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
            setBackgroundResource(themeResId);
        } else {
            Drawable drawable = APP.mITheme.theme(themeResId);
            if (drawable == null) {
                setBackgroundResource(themeResId);
            } else {
                setBackgroundDrawable(drawable);
            }
        }
    }
}
