/*
 * Text view whose text color can be pinned to an XML-supplied override on devices where
 * Util.isBrandAndLowerAndroid50 matches the named brand. On those devices both setTextColor
 * overloads substitute the override, while setTextColorForce always applies the color it is given.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

public class ZyCompatTextView extends AppCompatTextView {

    /**
     * 0 is the default read from XML and means no override, so a fully transparent color cannot
     * serve as the override.
     */
    public int vivoTextColor = 0;
    public float paddingSize = 0f;

    /**
     * This constructor skips attribute reading and leaves vivoTextColor at 0, so no override
     * applies.
     */
    public ZyCompatTextView(Context context) {
        super(context);
    }

    public ZyCompatTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ZyCompatTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.textViewAttrs, defStyleAttr, 0);
        vivoTextColor = attributes.getColor(R.styleable.textViewAttrs_tvaTextColor, 0);
        paddingSize = attributes.getDimensionPixelSize(R.styleable.textViewAttrs_tvaPaddingSize, 0);
        attributes.recycle();
    }

    @Override
    public void setTextColor(@ColorInt int color) {
        if (Util.isBrandAndLowerAndroid50("vivo") && vivoTextColor != 0) {
            color = vivoTextColor;
        }
        super.setTextColor(color);
    }

    public void setTextColorForce(@ColorInt int color) {
        super.setTextColor(color);
    }

    /**
     * The override is a single color, so on matching devices any state-dependent colors in the
     * list are dropped.
     */
    @Override
    public void setTextColor(ColorStateList colors) {
        if (Util.isBrandAndLowerAndroid50("vivo") && vivoTextColor != 0) {
            super.setTextColor(vivoTextColor);
        } else
            super.setTextColor(colors);
    }
}
