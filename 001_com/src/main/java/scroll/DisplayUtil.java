package scroll;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Device performance class and the list scroll behaviour chosen from it.
 */
public class DisplayUtil {
    public static final int LEVEL_LOW = 0;
    public static final int LEVEL_MIDDLE = 1;
    public static final int LEVEL_HIGH = 2;

    public static final long GB = 1024L * 1024L * 1024L;

    /**
     * LEVEL_LOW for a low-RAM device, under 2 GB of memory or at most 2 cores; LEVEL_MIDDLE under
     * 4 GB; LEVEL_HIGH otherwise.
     */
    public static int getDeviceLevel(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return LEVEL_MIDDLE;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        int cores = Runtime.getRuntime().availableProcessors();
        if (am.isLowRamDevice() || info.totalMem < 2 * GB || cores <= 2) {
            return LEVEL_LOW;
        } else if (info.totalMem < 4 * GB) {
            return LEVEL_MIDDLE;
        }
        return LEVEL_HIGH;
    }

    /**
     * How image loading pauses while a list scrolls: 1 pauses while dragging and flinging (low
     * devices), 2 only while flinging (middle), 3 never (high).
     */
    public static int getScrollMode(Context context) {
        return getDeviceLevel(context) + 1;
    }
}
