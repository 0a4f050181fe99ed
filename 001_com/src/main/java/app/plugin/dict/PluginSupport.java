/*
 * Reports plugin support unconditionally: isSupported always returns true.
 */
package app.plugin.dict;

public class PluginSupport {

    public static boolean isSupported() {
        return true;
    }

}
