package com.torbedor.iReader.ui.view.themeDetail;

import android.view.View;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps the gallery's pages to the centre, except at either end: the first and last pages rest
 * against their outer margins and are not pulled to the centre.
 */
public class CustomSnapHelper extends LinearSnapHelper {

    /**
     * Set by the gallery while it rests at its first or last page.
     */
    public boolean atEdge;

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (atEdge) {
            return null;
        }
        return super.findSnapView(layoutManager);
    }
}
