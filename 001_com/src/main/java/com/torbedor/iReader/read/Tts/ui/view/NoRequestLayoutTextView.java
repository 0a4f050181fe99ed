/*
 * TextView that drops layout requests unless the latest text set through setTextAndTrack differs
 * in length from the one before, so same-length updates redraw without a new measure.
 */
package com.torbedor.iReader.read.Tts.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class NoRequestLayoutTextView extends TextView {
    public boolean lengthChanged;
    public int lastLength;

    public NoRequestLayoutTextView(Context context) {
        super(context);
    }

    public NoRequestLayoutTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoRequestLayoutTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextAndTrack(String text) {
        // False on the first call (lastLength is still 0) and for empty text; e.g. going from 5 to
        // 6 characters allows a layout. The text must not be null, since its length is read.
        lengthChanged = !TextUtils.isEmpty(text) && lastLength > 0 && text.length() != lastLength;
        setText(text);
        lastLength = text.length();
    }

    @Override
    public void requestLayout() {
        if (lengthChanged) {
            super.requestLayout();
        }
    }
}
