package monitor;

import com.torbedor.iReader.app.PATH;

import java.util.HashMap;
import java.util.Map;

/**
 * The monitor configuration loaded last (see MonitorConfigParser); MonitorUploader reads it.
 */
public class MonitorConfig {

    /**
     * Folder of the monitor logs to upload.
     */
    public static final String KEY_LOG_DIR = "log_dir";

    public static boolean enabled;
    public static Map<String, String> values = new HashMap<>();

    public void load(String config) {
        MonitorConfigParser parser = new MonitorConfigParser();
        enabled = parser.parse(config);
        values = new HashMap<>(parser.values);
    }

    public static String getLogDir() {
        String dir = values.get(KEY_LOG_DIR);
        return dir == null || dir.length() == 0 ? PATH.getLogDir() : dir;
    }
}
