package analysis;

/**
 * Limits of the event log cache.
 */
public class AnalysisConstants {

    /**
     * Cache files older than this many days are dropped instead of uploaded.
     */
    public static final int CACHE_EXPIRE_DAYS = 7;

    /**
     * Upper bound of the bytes sent in one upload round.
     */
    public static final long MAX_UPLOAD_SIZE = 200 * 1024L;

    /**
     * Cache files are written through the CacheInputStream mask unless this is set.
     */
    public static final boolean DISABLE_CACHE_CIPHER = false;

    /**
     * Network types (Device.getNetType) on which the cache is uploaded, comma separated; "-1" allows
     * every network.
     */
    public static final String ALLOWED_NET_TYPES = "-1";
}
