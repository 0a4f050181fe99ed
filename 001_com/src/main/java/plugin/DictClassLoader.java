package plugin;

import dalvik.system.DexClassLoader;

/**
 * Class loader of one installed plugin package (the tts and dict plugins and others that keep
 * their own classes). Its parent is the app's class loader, so a plugin sees the host's
 * interfaces; its optimized dex goes to the plugin's dex cache directory.
 */
public class DictClassLoader extends DexClassLoader {

    public final String pluginId;

    public DictClassLoader(String pluginId, String apkPath, String optimizedDirectory, String libraryPath, ClassLoader parent) {
        super(apkPath, optimizedDirectory, libraryPath, parent);
        this.pluginId = pluginId;
    }
}
