package plugin;

/**
 * Which plugin the reader currently works with; "" when none.
 */
public class PluginStateManager {

    private static final PluginStateManager INSTANCE = new PluginStateManager();

    private volatile String currentPlugin = "";

    public static PluginStateManager getInstance() {
        return INSTANCE;
    }

    public void setCurrentPlugin(String pluginId) {
        currentPlugin = pluginId == null ? "" : pluginId;
    }
}
