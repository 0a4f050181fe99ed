package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A horizontal tab row with a switching line under the selected tab. ListenerSwitchTab is told
 * which tab was switched to.
 */
public class LineSwitchHLinearLayout extends LinearLayout {

    public interface ListenerSwitchTab {
        void onSwitchTab(int index);
    }

    public LineSwitchHLinearLayout(Context context) {
        super(context);
    }

    public LineSwitchHLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
