/*
 * Callbacks for player start, stop, status, results and position changes, plus integer state
 * constants from zero to three.
 */
package tts2;

import com.torbedor.iReader.Plug.Tts.TTSStatus;

public interface TtsEventListener {
    int STATE_IDLE = 0;
    int STATE_PLAYING = 1;
    int STATE_PAUSED = 2;
    int STATE_ERROR = 3;

    void onStart();
    void onStop();
    void onStatusChanged(TTSStatus status);

    int onResult(String what, String msg, String params);

    void onPositionChanged(String str, String type, boolean isFinish);
}
