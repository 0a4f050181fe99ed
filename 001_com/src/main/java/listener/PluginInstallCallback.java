package listener;

import ttsstate.PluginReadyCallback;

/**
 * The player page's answer when the TTS plugin is not ready: it installs (downloads) the plugin
 * itself. TtsManager2 asks for that through PluginReadyCallback.onReady.
 */
public abstract class PluginInstallCallback implements PluginReadyCallback {

    public abstract void onInstall();

    @Override
    public void onReady() {
        onInstall();
    }
}
