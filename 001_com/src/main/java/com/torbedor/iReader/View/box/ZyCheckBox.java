/*
 * Replaces the check box's button drawable on particular devices. When
 * Util.isBrandAndLowerAndroid50 matches the named brand, or the board name matches the listed
 * model, any drawable passed in, null included, is swapped for a fixed resource with bounds set to
 * its minimum size. On other devices the drawable passes through unchanged.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

public class ZyCheckBox extends AppCompatCheckBox {

    public ZyCheckBox(Context context) {
        super(context);
    }

    public ZyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZyCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setButtonDrawable(@Nullable Drawable d) {
        if (Util.isBrandAndLowerAndroid50("sony") || Build.BOARD.equalsIgnoreCase("Lenovo A3860")) {
            d = getResources().getDrawable(R.drawable.button_check_sony);
            d.setBounds(0,0,d.getMinimumWidth(), d.getMinimumHeight());
        }
        super.setButtonDrawable(d);
    }
}
