package player;

import tts2.TtsEventListener;

/**
 * Holds the reader page's listener to the reading player; the page clears it when it closes.
 */
public class PlayerCallbackHolder {

    private static final PlayerCallbackHolder sInstance = new PlayerCallbackHolder();

    public TtsEventListener callback;

    public static PlayerCallbackHolder getInstance() {
        return sInstance;
    }

    public void setCallback(TtsEventListener callback) {
        this.callback = callback;
    }
}
