package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Bottom bar of the message centre while the lists are edited. The message centre keeps a
 * reference to it; the bar itself is built from its layout.
 */
public class MessageBottomNavigationLayout extends LinearLayout {

    public MessageBottomNavigationLayout(Context context) {
        super(context);
    }

    public MessageBottomNavigationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
