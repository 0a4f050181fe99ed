package com.torbedor.iReader.ui.window;

import android.view.View;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

/**
 * Receives taps on the items of the read menu bar. v is the tapped item's view.
 */
public interface IWindowMenu {

    void onClickItem(MenuItem item, View v);

    void onLongClickItem(MenuItem item, View v);
}
