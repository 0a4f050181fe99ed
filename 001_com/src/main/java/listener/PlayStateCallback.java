package listener;

import com.torbedor.iReader.Plug.Tts.TTSStatus;

import ttsstate.TtsStateListener;

/**
 * TTS player state as the player page takes it. TtsManager2 reports through TtsStateListener;
 * this adapter hands each report on to the page's callback of the same meaning.
 */
public abstract class PlayStateCallback implements TtsStateListener {

    public abstract void onSpeakStart();

    public abstract void onReady();

    public abstract void onStateChange(TTSStatus status);

    /**
     * A status code of the page's play button: 0 stop, 1 initialised, 3 play, 4 pause.
     */
    public abstract void onStatusCode(int statusCode);

    public abstract void onVoiceChanged(int position);

    public abstract void onCatalogChanged(int catalogIndex);

    public abstract void onTextChanged(String text);

    @Override
    public void onPluginLoaded(String className) {
        onSpeakStart();
    }

    @Override
    public void onPlayerReady() {
        onReady();
    }

    @Override
    public void onInitStage(int stage) {
        onVoiceChanged(stage);
    }

    @Override
    public void onLoadState(int state) {
        onStatusCode(state);
    }

    @Override
    public void onStatusChanged(TTSStatus status) {
        onStateChange(status);
    }

    @Override
    public void onStopped() {
        onStateChange(TTSStatus.Stop);
    }

    @Override
    public void onModeChanged(int mode) {
        onVoiceChanged(mode);
    }
}
