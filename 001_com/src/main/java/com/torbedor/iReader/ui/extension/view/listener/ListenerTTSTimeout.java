/*
 * Callback receiving the previous and the new TTS timeout value when it changes.
 */
package com.torbedor.iReader.ui.extension.view.listener;

public interface ListenerTTSTimeout {
    void onChangeTTSTimeout(int oldTimeOut, int newTimeOut);
}
