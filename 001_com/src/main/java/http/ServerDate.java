package http;

/**
 * The difference in milliseconds between the server clock and the device clock, loaded at start
 * from the "ServerDateLen" setting.
 */
public class ServerDate {

    public static long serverDateLen;
}
