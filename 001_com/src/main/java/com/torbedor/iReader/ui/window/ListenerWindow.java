package com.torbedor.iReader.ui.window;

/**
 * Told by an AbsWindow when it has been opened and when it closes; the window control uses it to
 * keep its stack of windows.
 */
public interface ListenerWindow {

    void onOpen(int id, AbsWindow window);

    void onClose(int id, AbsWindow window);
}
