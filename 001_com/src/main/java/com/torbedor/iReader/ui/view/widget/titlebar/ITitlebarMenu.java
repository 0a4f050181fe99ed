package com.torbedor.iReader.ui.view.widget.titlebar;

/**
 * A custom title bar menu view that tints itself when the bar's icon colour changes.
 */
public interface ITitlebarMenu {

    void setColorFilter(int color);
}
