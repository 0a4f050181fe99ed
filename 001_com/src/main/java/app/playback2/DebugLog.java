package app.playback2;

import com.torbedor.iReader.tools.LOG;

/**
 * Debug trace of the audio player's steps.
 */
public class DebugLog {

    private static final String TAG = "VoicePlayer";

    public static void log(String msg) {
        LOG.D(TAG, msg);
    }
}
