package com.torbedor.iReader.ui.window;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

/**
 * Receives the item picked in a WindowListSite list.
 */
public interface ListenerSite {

    void onSite(MenuItem item);
}
