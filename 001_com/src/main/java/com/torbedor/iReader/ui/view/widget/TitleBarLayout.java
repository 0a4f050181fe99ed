/*
 * Inflates a vertical bar with a toolbar and a shade view below it. It looks both up by id on each
 * call, and toggles the shade through setShadeVisible.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.toolbar.ZYToolbar;

public class TitleBarLayout extends LinearLayout {
    /**
     * Cached flag, false by default; it is only updated by setShadeVisible and does not reflect
     * the shade view's inflated visibility.
     */
    public boolean shadeVisible;

    public TitleBarLayout(Context context) {
        super(context);
        initView();
    }

    public TitleBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.title_bar_parent, this);
        setOrientation(VERTICAL);
    }

    public View getShadeView() {
        return this.findViewById(R.id.title_shader);
    }

    public ZYToolbar getTitleBar() {
        return this.findViewById(R.id.toolbar_layout_id);
    }

    public boolean isShadeVisible() {
        return shadeVisible;
    }

    public void setShadeVisible(boolean shadeVisible) {
        this.shadeVisible = shadeVisible;
        // INVISIBLE, not GONE, so the hidden shade keeps its space and the layout below does not
        // shift.
        this.findViewById(R.id.title_shader).setVisibility(shadeVisible ? VISIBLE : INVISIBLE);
    }
}
