package com.torbedor.iReader.Plug.Tts;

import java.util.List;

/**
 * The player the TTS plugin provides. The host loads the plugin's class, calls init and then
 * pushes text segments to it.
 */
public interface ITtsPlay {

    void init(ITtsPlayListener listener);

    void setPlayProgressListener(ITtsPlayProgressListener listener);

    void pushContent(List<TTSContent> contents);

    void play();

    void pause();

    void resume();

    void stop();

    /**
     * Drops the queued segments; discardPending also drops the one being prepared.
     */
    void cancel(boolean discardPending);

    void nextSentence();

    void preSentence();

    TTSStatus getStatus();

    /**
     * true for online voices, false for local ones.
     */
    void setTTSMode(boolean online);

    void setSpeed(int speed);

    void setVoice(String voiceId);

    void setVolume(int volume);

    int getSupplier();
}
