package app.logger;

/**
 * Event keys and log topics. The topics are not final: DgConfig points them at the test topics.
 */
public class BEventConstants {

    /**
     * Name of the default log channel.
     */
    public static final String DEFAULT = "default";

    /**
     * Key of an exposure event.
     */
    public static final String EVENT_EXPOSE = "expose";

    public static String TOPIC_ACTIVE = "android.ireader.user.static";
    public static String TOPIC_ACTIONLOG = "android.ireader.user.behavior";
    public static String TOPIC_ACTIONLOG_V2 = "android.ireader.user.behaviorv2";
    public static String TOPIC_EXCEPTIONLOG = "android.ireader.exception";
    public static String TOPIC_FEEDLOG = "android.ireader.user.feedback";
    public static String TOPIC_EXCEPTION_HTTP = "android.ireader.networking.exception";
    public static String TOPIC_ACTIONLOG_C = "android.treader.user.behavior";
    public static String TOPIC_EXCEPTION_C = "android.treader.exception";
    public static String TOPIC_USERCLICKLOG = "android.ireader.clicklog";
    public static String TOPIC_LOG_HISTORY = "android.ireader.localtxt.upload";
    public static String TOPIC_REALTIME = "android.ireader.realtime.event";
    public static String TOPIC_CLIENTDATA = "android.ireader.user.clientdata";
    public static String TOPIC_EXPERIENCE = "android.ireader.user.experience";
    public static String TOPIC_FAILED_NET_MEASURE = "android.ireader.failed";
    public static String TOPIC_USERCLICKLOG_V2 = "ireader.user.click";
    public static String TOPIC_CONTENTSHOWN_R = "ireader.user.shown.rt";
    public static String TOPIC_CONTENTSHOWN = "ireader.user.shown";
    public static String TOPIC_ALLAPPS = "ireader.user.allapps";
    public static String TOPIC_APP_INFO_LOG = "nd.app.report";
    public static String TOPIC_APP_LAUNCH_LOG = "nd.app.launch";
    public static String TOPIC_APP_OPENBOOK_LOG = "nd.open.book";

    /**
     * Topic of the client data record.
     */
    public static String TOPIC = TOPIC_CLIENTDATA;
}
