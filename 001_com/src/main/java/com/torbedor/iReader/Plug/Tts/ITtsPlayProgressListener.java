package com.torbedor.iReader.Plug.Tts;

/**
 * Progress of the segment being spoken, progress going from 0 to 1.
 */
public interface ITtsPlayProgressListener {

    void onSpeakProgress(TTSContent content, float progress);
}
