package com.torbedor.iReader.ui.window;

/**
 * Receives the auto-scroll window's changes: its current speed (with the extra value the window
 * sends along, 0 for a direct change), and a request to switch scrolling (true from the window's
 * run-state button).
 */
public interface ListenerAutoScroll {

    void changeScrollStatus(boolean enabled);

    void changeSpeed(int speed, int extra);
}
