/*
 * Callback contract reporting a touch move's direction flag and vertical coordinate.
 */
package com.torbedor.iReader.ui.extension.view.listener;

public interface ITouchMoveListener {
    void onTouchMoveListener(boolean moveUpOrDown, int intY);
}
