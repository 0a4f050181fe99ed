package com.torbedor.iReader.Plug.Tts;

/**
 * States of the TTS plugin player, reported through ITtsPlayListener.onStatusChange.
 */
public enum TTSStatus {
    Inited,
    Play,
    Pause,
    Stop
}
