/*
 * Relative layout that controls background changes on devices where Util.isBrandAndLowerAndroid50
 * matches the named brand. On those devices the requested background is ignored: the XML fallback
 * is used if one is set, and otherwise nothing changes. On all other devices backgrounds are
 * applied normally.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

public class ZyCompatRelativeLayout extends RelativeLayout {

    public Drawable fallbackBackground;

    /**
     * This constructor skips attribute reading, so fallbackBackground stays null.
     */
    public ZyCompatRelativeLayout(Context context) {
        super(context);
    }

    public ZyCompatRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ZyCompatRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.relativeLayoutAttrs, defStyleAttr, 0);
        fallbackBackground = array.getDrawable(R.styleable.relativeLayoutAttrs_rlaFallbackBackground);
        array.recycle();
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // On matching devices with no fallback, the current background is kept as it is.
        if (Util.isBrandAndLowerAndroid50("vivo") && fallbackBackground == null){
            return;
        }

        if (Util.isBrandAndLowerAndroid50("vivo")) {
            if (fallbackBackground != null) {
                super.setBackgroundDrawable(fallbackBackground);
            }
        } else {
            super.setBackgroundDrawable(background);
        }
    }
}
