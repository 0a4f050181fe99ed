/*
 * Callback pair signalling whether some window is currently shown or none is.
 */
package com.torbedor.iReader.ui.extension.view.listener;

public interface IWindowListener {
    void noWindowShow();

    void hasWindowShow();
}
