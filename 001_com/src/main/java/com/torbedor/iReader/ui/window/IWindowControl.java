package com.torbedor.iReader.ui.window;

import android.view.KeyEvent;

/**
 * Opens and closes the reader's overlay windows, each keyed by its view id. Id 900000000 is the
 * read menu bar.
 */
public interface IWindowControl {

    void show(int id, AbsWindow window);

    void showWithoutAnimation(int id, AbsWindow window);

    AbsWindow getWindow(int id);

    void dissmiss(int id);

    void dismissWithoutAnimation(int id);

    /** True when a window consumed the key event. */
    boolean dispathKey(KeyEvent event);

    boolean isShowing(int id);

    boolean hasShowWindow();

    boolean hasShowMenu();

    boolean canOpenMenu();

    boolean canCloseMenu();

    boolean canShowMenu();

    AbsWindow getMenuWindows();
}
