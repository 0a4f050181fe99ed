package log;

import android.util.Log;

/**
 * Debug log of the device monitors.
 */
public class Logger {

    public static final String TAG = "DeviceMonitor";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
