/*
 * ZySeekBar whose requestLayout does nothing, so no call to it, from its own updates or from
 * outside, ever starts a re-measure through this view; it keeps its size until a parent lays it
 * out again.
 */
package com.torbedor.iReader.read.Tts.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.torbedor.iReader.ui.view.widget.ZySeekBar;

public class NoRequestLayoutSeekBar extends ZySeekBar {

    public NoRequestLayoutSeekBar(Context context) {
        super(context);
    }

    public NoRequestLayoutSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoRequestLayoutSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestLayout() {
        // Layout requests are ignored.
    }
}
