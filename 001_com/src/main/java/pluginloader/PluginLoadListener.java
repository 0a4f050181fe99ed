package pluginloader;

/**
 * Outcome of PluginChecker.load: exactly one of onNotInstalled, onNotSupport, onCanceled,
 * onFailed or onPluginReady ends a load; onLoading and onLoaded bracket the class loading.
 */
public interface PluginLoadListener {

    void onNotInstalled();

    void onNotSupport();

    void onFailed();

    void onLoading();

    void onLoaded();

    void onPluginReady(Class<?> clazz);

    void onCanceled();
}
