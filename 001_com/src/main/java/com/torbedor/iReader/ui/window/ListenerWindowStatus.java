package com.torbedor.iReader.ui.window;

/**
 * Told when the window with the given id has opened or closed.
 */
public interface ListenerWindowStatus {

    void onOpened(int id);

    void onClosed(int id);
}
