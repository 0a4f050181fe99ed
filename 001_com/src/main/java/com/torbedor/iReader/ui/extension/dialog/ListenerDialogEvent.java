package com.torbedor.iReader.ui.extension.dialog;

/**
 * Older dialog callback: what is the button id, flag whether the confirm button was pressed, arg
 * the parameter the dialog was shown with and index the button type.
 */
public interface ListenerDialogEvent {

    void onEvent(int what, Object flag, Object arg, int index);
}
