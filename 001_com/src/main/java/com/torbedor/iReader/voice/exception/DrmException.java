package com.torbedor.iReader.voice.exception;

import com.torbedor.aac.player.AacError;

/**
 * A playback failure caused by the audio's DRM: no purchase, a bad token or damaged data. The
 * player's error carries the decoder's ZLError, which VoiceManager uses to fetch a new token.
 */
public class DrmException extends MediaException {

    public DrmException(String message, AacError error) {
        super(message, error);
    }
}
