package ttsstate;

import com.torbedor.iReader.Plug.Tts.TTSStatus;

/**
 * State of the TTS player as TtsManager2 reports it to the screen that shows it.
 */
public interface TtsStateListener {

    /**
     * The plugin's player class was loaded and is being initialised.
     */
    void onPluginLoaded(String className);

    /**
     * The player finished init and starts playing.
     */
    void onPlayerReady();

    /**
     * Init fell back to a stage other than the configured one; 0 is the local mode.
     */
    void onInitStage(int stage);

    /**
     * Text loading: 1 while loading, 3 once loaded content plays, 0 when the book is finished.
     */
    void onLoadState(int state);

    void onStatusChanged(TTSStatus status);

    /**
     * The player was stopped and released.
     */
    void onStopped();

    /**
     * The play mode changed: 0 local voices, 1 online voices.
     */
    void onModeChanged(int mode);
}
