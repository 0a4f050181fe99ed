package com.torbedor.iReader.Plug.Tts;

/**
 * Errors the TTS plugin reports through ITtsPlayListener.onError.
 */
public enum ErrorCode {
    INIT_FAILED,
    NETWORK_ERROR,
    SYNTHESIS_FAILED,
    PLAY_FAILED
}
