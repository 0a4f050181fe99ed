package com.torbedor.iReader.voice.media;

/**
 * State codes of the voice player, as VoicePlayer2 reports them.
 */
public class PlayerState {

    public static final int STATE_IDLE = 0;
    public static final int STATE_BUFFERING = 1;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
}
