package netmonitor;

import app.util.NetworkTools;

/**
 * Pings a host with the system ping command and returns what it printed.
 */
public class PingTool {

    public final int count;

    public PingTool(int count) {
        this.count = count;
    }

    /**
     * Blocks for up to five seconds, so it must not run on the main thread.
     */
    public String ping(String host) {
        StringBuffer output = new StringBuffer();
        NetworkTools.ping(host, count, output);
        return output.toString();
    }
}
