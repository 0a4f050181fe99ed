package com.torbedor.iReader.View.box.listener;

import android.view.View;

/**
 * Follows a seek bar. adjust is called on every change of the value, onSeek once the value has
 * settled; v is the seek bar view, value its current value and max its maximum.
 */
public interface ListenerSeek {

    void adjust(View v, int value, int max, boolean fromUser);

    void onSeek(View v, int value, int max, boolean fromUser);
}
