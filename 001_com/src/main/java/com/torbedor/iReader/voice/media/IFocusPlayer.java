package com.torbedor.iReader.voice.media;

/**
 * A player whose playback AudioFocusManager pauses, ducks and resumes as the audio focus comes
 * and goes.
 */
public interface IFocusPlayer {

    boolean isPlaying();

    void start();

    void pause();

    void stop();
}
