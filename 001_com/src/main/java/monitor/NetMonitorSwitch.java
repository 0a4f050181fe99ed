package monitor;

import com.torbedor.iReader.DB.SPHelperTemp;

/**
 * Whether network requests are monitored, as the push configuration says; kept across starts.
 */
public class NetMonitorSwitch {

    public static final String KEY_NET_MONITOR = "net_monitor_enabled";

    public static void setMonitorEnabled(boolean enabled) {
        SPHelperTemp.getInstance().setBoolean(KEY_NET_MONITOR, enabled);
    }
}
