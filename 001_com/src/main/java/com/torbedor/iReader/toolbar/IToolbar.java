package com.torbedor.iReader.toolbar;

import android.view.MenuItem;
import android.view.View;

/**
 * Owner of a ZYToolbar: ToolbarHelper calls back here to fill the toolbar and to report menu and
 * navigation clicks.
 */
public interface IToolbar {

    void assembleToolbar();

    boolean onToolMenuItemClick(MenuItem item);

    void onNavigationClick(View v);
}
