package voicecontrol;

import app.playback2.AudioPlayEntryUtils;
import app.voice3.VoicePlayer;
import voice.VoiceCallback;

/**
 * Ties the audio book player to the app's life: creates it at start on the main thread, tells
 * its listener when the app goes to the background and comes back, and stops it at exit.
 */
public class VoiceController {

    private static VoiceController sInstance;

    private VoiceCallback listener;

    public static synchronized VoiceController getInstance() {
        if (sInstance == null) {
            sInstance = new VoiceController();
        }
        return sInstance;
    }

    public static boolean hasInstance() {
        return sInstance != null;
    }

    /**
     * The player must come into being on the main thread; APP calls this from there at start.
     */
    public void init() {
        VoicePlayer.getInstance();
    }

    public void setListener(VoiceCallback listener) {
        release();
        this.listener = listener;
        if (listener != null) {
            VoicePlayer.getInstance().addListener(listener);
        }
    }

    public void onAppForeground() {
        if (listener != null) {
            listener.setBackground(false);
        }
        AudioPlayEntryUtils.refreshEntry();
    }

    public void onAppBackground() {
        if (listener != null) {
            listener.setBackground(true);
        }
    }

    public void release() {
        if (listener != null) {
            listener.release();
            VoicePlayer.getInstance().removePlayerListener(listener);
            listener = null;
        }
    }

    public void stop() {
        VoicePlayer.getInstance().stop();
    }
}
