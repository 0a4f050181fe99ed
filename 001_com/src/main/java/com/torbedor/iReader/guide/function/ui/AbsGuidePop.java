/*
 * Base popup for guide overlays. Each constructor hands the view to PopupWindow and then runs
 * init, which sets that view as content again. init then forces a full-screen, non-focusable
 * window that ignores outside touches and has a fully transparent background. Because init runs
 * after the super constructor, any width, height or focusable argument is replaced by MATCH_PARENT
 * and false.
 */
package com.torbedor.iReader.guide.function.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public abstract class AbsGuidePop extends PopupWindow {

    public AbsGuidePop(View v) {
        super(v);
        init(v);
    }

    public AbsGuidePop(View v, int width, int height) {
        super(v, width, height);
        init(v);
    }

    public AbsGuidePop(View v, int width, int height, boolean focusable) {
        super(v, width, height, focusable);
        init(v);
    }

    public static View getLayout(Context context, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, null);
    }

    /**
     * Runs from every constructor before subclass fields are assigned, so an override here would
     * see them unset. Calling it again later re-applies the full-screen size and the transparent
     * background.
     */
    public void init(View view) {
        setContentView(view);
        setFocusable(false);
        setOutsideTouchable(false);
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
    }

    @Override
    public void setTouchInterceptor(View.OnTouchListener l) {
        super.setTouchInterceptor(l);

    }
}
