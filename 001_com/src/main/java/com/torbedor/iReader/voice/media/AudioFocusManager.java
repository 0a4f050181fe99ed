package com.torbedor.iReader.voice.media;

import android.content.Context;
import android.media.AudioManager;

import com.torbedor.iReader.app.IreaderApplication;

/**
 * Holds the audio focus for a player: a transient loss pauses it and the gain that follows
 * resumes it; a lasting loss pauses it for good.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    private final IFocusPlayer player;
    private final AudioManager audioManager;
    private boolean resumeOnGain;

    public AudioFocusManager(IFocusPlayer player) {
        this.player = player;
        this.audioManager = (AudioManager) IreaderApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean requestFocus() {
        if (audioManager == null) {
            return false;
        }
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player.isPlaying()) {
                    resumeOnGain = true;
                    player.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                resumeOnGain = false;
                if (player.isPlaying()) {
                    player.pause();
                }
                audioManager.abandonAudioFocus(this);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (resumeOnGain) {
                    resumeOnGain = false;
                    player.start();
                }
                break;
            default:
                break;
        }
    }
}
