package monitor;

import android.os.HandlerThread;

/**
 * The thread monitor records are handed to, off the main thread.
 */
public class MonitorQueue extends HandlerThread {

    public MonitorQueue() {
        super("MonitorQueue");
    }
}
