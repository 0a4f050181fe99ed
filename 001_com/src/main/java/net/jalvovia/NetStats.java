package net.jalvovia;

/**
 * The trace of the last call of a request, filled in while it runs. Latencies are in
 * milliseconds, 0 when the phase did not happen (for example no TLS, or a reused connection).
 */
public class NetStats {

    public String protocol;

    public String ip;

    public long connectLatency;

    public long tlsLatency;

    public long requestLatency;

    public long responseLatency;

    public long totalLatency;

    public boolean socketReused;

    public String errName;

    public String errDetail;

    /**
     * Clears the values of an earlier call before a new one starts.
     */
    public void reset() {
        protocol = null;
        ip = null;
        connectLatency = 0;
        tlsLatency = 0;
        requestLatency = 0;
        responseLatency = 0;
        totalLatency = 0;
        socketReused = false;
        errName = null;
        errDetail = null;
    }
}
