package com.torbedor.iReader.theme.listener;

/**
 * Told when the skin or the night mode changes.
 */
public interface OnThemeChangedListener {

    void onThemeChanged(boolean isFullTheme);
}
