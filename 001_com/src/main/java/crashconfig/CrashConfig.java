package crashconfig;

import com.torbedor.iReader.app.APP;

/**
 * Crash commands are written only while the crash monitor runs.
 */
public class CrashConfig {

    public static boolean isEnabled() {
        return APP.monitorCrash != null;
    }
}
