package timesync;

/**
 * How far the server clock is ahead of the device clock, in milliseconds; kept current from the
 * Date header of the responses the app receives.
 */
public class ServerTime {

    public static volatile long offset;

    /**
     * @param serverTime the server's time in milliseconds, taken when its answer arrived
     */
    public static void update(long serverTime) {
        offset = serverTime - System.currentTimeMillis();
    }
}
