package com.torbedor.iReader.ui.view.networkDiagnose;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scrolling page of the network diagnosis; it pauses the radar while the radar is scrolled out
 * of sight.
 */
public class DiagnoseScrollView extends ScrollView {

    private final Rect visibleRect = new Rect();

    private ShaderRotateView radarView;

    public DiagnoseScrollView(Context context) {
        super(context);
    }

    public DiagnoseScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiagnoseScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRadarView(ShaderRotateView radarView) {
        this.radarView = radarView;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (radarView != null) {
            radarView.setPaused(!radarView.getLocalVisibleRect(visibleRect));
        }
    }
}
