package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.torbedor.iReader.app.CONSTANT;

/**
 * Turns the headset and media keys into the app's media button broadcasts, which the reading
 * player (TtsManager2) listens to: play/pause, next and previous. Unplugging the headset is sent
 * on as the unplugged broadcast.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            context.sendBroadcast(new Intent(CONSTANT.MEDIA_BUTTON_ACTION_UNPLUGED));
            return;
        }
        if (!Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A key press comes as a down and an up event; only the up event acts.
        if (event == null || event.getAction() != KeyEvent.ACTION_UP) {
            return;
        }
        String command = null;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = CONSTANT.MEDIA_BUTTON_ACTION_PLAY_MEDIA;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = CONSTANT.MEDIA_BUTTON_ACTION_NEXT_MEDIA;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = CONSTANT.MEDIA_BUTTON_ACTION_PREV_MEDIA;
                break;
            default:
                break;
        }
        if (command != null) {
            context.sendBroadcast(new Intent(command));
        }
    }
}
