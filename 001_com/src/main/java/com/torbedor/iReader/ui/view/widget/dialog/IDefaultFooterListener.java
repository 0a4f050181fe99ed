package com.torbedor.iReader.ui.view.widget.dialog;

/**
 * Receives the button events of a dialog footer. which is the event code (for example 11 for the
 * confirm button) and obj the parameter the dialog was shown with.
 */
public interface IDefaultFooterListener {

    void onEvent(int which, Object obj);
}
