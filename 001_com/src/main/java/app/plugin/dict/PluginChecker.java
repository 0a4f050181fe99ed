package app.plugin.dict;

import android.os.Handler;

import com.beyongdodo.jni.JNIUtil;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.LOG;

import app.plugin.PluginInfo;
import pluginloader.PluginLoadListener;

/**
 * A plugin whose main class is loaded through its own class loader (the tts plugin): load()
 * checks that it is installed and fits the device, then loads the class named in its manifest.
 */
public class PluginChecker extends PluginBase {

    public PluginChecker(String pluginId) {
        super(pluginId);
    }

    /**
     * The tts plugin carries 64-bit libraries from TTS_FIT_64_VERSION on; older ones can't run in
     * a 64-bit process.
     */
    public boolean isSupported() {
        if (!PluginSupport.isSupported()) {
            return false;
        }
        if (PluginUtil.isTtsPlugin(pluginId) && JNIUtil.isArm64V8a()) {
            return getCurrVersion() >= PluginUtil.TTS_FIT_64_VERSION;
        }
        return true;
    }

    /**
     * Loads the main class on a worker thread; the listener hears the outcome on the main thread.
     */
    public void load(final PluginContext platform, final PluginLoadListener listener) {
        if (!isInstall(NO_CHECK_VERSION, false)) {
            listener.onNotInstalled();
            return;
        }
        if (!isSupported()) {
            listener.onNotSupport();
            return;
        }
        if (PluginInstallManager.getInstance().isInstalling(this)) {
            // A new package is going in; the one installed now is about to be replaced.
            listener.onCanceled();
            return;
        }
        final PluginInfo info = getPluginInfo();
        if (info == null || info.className == null) {
            listener.onFailed();
            return;
        }
        listener.onLoading();
        final Handler handler = IreaderApplication.getInstance().getMainHandler();
        new Thread() {
            @Override
            public void run() {
                Class<?> clazz = null;
                try {
                    clazz = platform.getAPPContext().getClassLoader().loadClass(info.className);
                } catch (Throwable e) {
                    LOG.e(e);
                }
                final Class<?> loaded = clazz;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoaded();
                        if (loaded == null) {
                            listener.onFailed();
                        } else {
                            listener.onPluginReady(loaded);
                        }
                    }
                });
            }
        }.start();
    }
}
