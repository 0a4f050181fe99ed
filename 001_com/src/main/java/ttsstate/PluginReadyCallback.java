package ttsstate;

/**
 * Asked for by TtsManager2 when the TTS plugin cannot be loaded as it is (missing, not supported,
 * failed or to be updated): the caller gets the plugin ready itself instead of the default
 * download page.
 */
public interface PluginReadyCallback {

    void onReady();
}
