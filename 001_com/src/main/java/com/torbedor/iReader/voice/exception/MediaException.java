package com.torbedor.iReader.voice.exception;

import com.torbedor.aac.player.AacError;

/**
 * A playback failure whose message is shown to the user. error is the player's error, or null.
 */
public class MediaException extends Exception {

    public AacError error;

    public MediaException(String message) {
        super(message);
    }

    public MediaException(String message, AacError error) {
        super(message);
        this.error = error;
    }

    public AacError getError() {
        return error;
    }
}
