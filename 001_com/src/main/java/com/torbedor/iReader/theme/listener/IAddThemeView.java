package com.torbedor.iReader.theme.listener;

import android.view.View;

/**
 * A host whose layout factory re-themes views and listeners on a theme change.
 */
public interface IAddThemeView {

    /**
     * Re-applies the resource id to the given attribute of the view (for example "background")
     * on every theme change.
     */
    void addThemeView(View view, String attr, int id);

    void addThemeView(OnThemeChangedListener listener);
}
