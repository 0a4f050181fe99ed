package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Bar laid over the message centre's tab strip while the lists are edited. The message centre
 * keeps a reference to it; the bar itself is built from its layout.
 */
public class MessageTopEditLayout extends RelativeLayout {

    public MessageTopEditLayout(Context context) {
        super(context);
    }

    public MessageTopEditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
