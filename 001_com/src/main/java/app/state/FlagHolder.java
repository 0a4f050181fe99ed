/*
 * Holds one process-wide boolean flag, off by default, through static accessors.
 */
package app.state;

public class FlagHolder {

    public static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        FlagHolder.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

}
