/*
 * Chooses the server base URLs and logging topics the app uses, writing them into static fields of
 * URL, BID and BEventConstants. applyConfig is the entry point. It loads the stored URL type,
 * protocol, custom host, channel and flags through loadPrefs, then applies release or test URLs by
 * type. It then copies two flags into WeChatShareHandler and EventTracker and runs
 * loadRemoteConfig, whose JSON response can override the choice. A non-empty customHost replaces
 * the two main base URLs in both modes and in switchHost, and the URL builders read httpProtocol,
 * so loadPrefs must run before them.
 */
package app.reader.util;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Field;

import org.json.JSONObject;

import app.logger.BEventConstants;
import event.EventTracker;
import app.config3.WeChatShareHandler;

/**
 * 配置信息
 */
public class DgConfig {
    /**
     * In applyConfig, TYPE_1 and TYPE_2 both select the test URLs and TYPE_3 selects the release
     * URLs.
     */
    public static class UrlType {
        public static final int TYPE_1 = 0x01;
        public static final int TYPE_2 = 0x02;
        public static final int TYPE_3 = 0x03;
    }

    /**
     * isValidProtocol reads these fields by reflection, so any String constant added here becomes
     * an accepted protocol.
     */
    public static final class ProtocolType {
        public static final String HTTPS = "https";
        public static final String HTTP = "http";
    }

    /**
     * Starts as release; loadPrefs and loadRemoteConfig may change it.
     */
    public static int urlType = UrlType.TYPE_3;

    public static String httpProtocol = ProtocolType.HTTPS;

    /**
     * Name of the preferences file; loadPrefs reads all eight keys below, and
     * saveChannelAndVersion also writes channelKey.
     */
    public static final String prefsName = "com.torbedor.iReader.dg.SP";
    public static final String urlTypeKey = "com.torbedor.iReader.UrlType";
    public static final String configureKey = "com.torbedor.iReader.configure";
    public static final String channelKey = "com.torbedor.iReader.channel";
    public static final String innerVersionKey = "com.torbedor.iReader.innerversion";
    public static final String customHostKey = "com.torbedor.iReader.custom_host";
    public static final String miniprogramReleaseKey = "com.torbedor.iReader.isMiniprogramRelease";
    public static final String beventRealTimeKey = "com.torbedor.iReader.beventRealTime";
    public static final String httpProtocolTypeKey = "com.torbedor.iReader.httpProtocolType";

    public static int configure = 0;
    /**
     * Empty means the built-in hosts are used; otherwise it replaces URL_BASE_PHP and URL_BASE_R.
     */
    public static String customHost = "";
    public static boolean miniprogramRelease = true;
    public static boolean beventRealTime = false;
    public static boolean reserved = false;

    // 各个环境类型对应的URL
    public static SparseArray<String> hostByUrlType = new SparseArray<String>();

    static {
        // Runs at class load, before loadPrefs, so the stored entry uses the HTTPS default; a
        // protocol loaded later does not change it.
        initHostMap();
    }

    /**
     * A missing or empty field leaves the current value alone. The channel is applied and also
     * written with apply, which persists asynchronously; the version is held in memory only.
     */
    public static void saveChannelAndVersion(JSONObject responseJson) {
        String channel = responseJson.optString("channelId", "");
        String versionId = responseJson.optString("versionId", "");

        if (!TextUtils.isEmpty(channel)) {
            Device.channel = channel;

            // save channel
            SharedPreferences sp = IreaderApplication.getInstance()
                    .getSharedPreferences(prefsName, APP.getPreferenceMode());
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(channelKey, channel);
            editor.apply();
        }

        if (!TextUtils.isEmpty(versionId)) {
            Device.APP_UPDATE_VERSION = versionId;
        }
    }

    /**
     * Returns with nothing changed when the fetched text is null or empty.
     */
    public static void loadRemoteConfig() {
        String result = fetchRemoteConfig();

        if (TextUtils.isEmpty(result)) {
            return;
        }
        try {
            JSONObject responseJson = new JSONObject(result);
            saveChannelAndVersion(responseJson);

            String environmentType = responseJson.optString("environment", "");

            // Only "1" or "2" select test URLs, both stored as TYPE_1; any other value, including
            // a missing field, forces release. Example: {"environment":"2"} sets urlType to 1.
            if (!environmentType.equals("1") && !environmentType.equals("2")) {
                urlType = UrlType.TYPE_3;
                useReleaseUrls();
            } else {
                urlType = UrlType.TYPE_1;
                useTestUrls();
            }
        } catch (Exception e) {
            // A malformed response is only logged, and the URLs chosen in applyConfig stay in
            // place.
            LOG.E("DgConfig", e.toString());
        }
    }

    public static final void emptyHook() {

    }

    @VersionCode(20000)
    public static String fetchRemoteConfig() {
        return null;
    }

    public static void applyConfig() {
        // isValidUrlType(3) is always true, so urlType is reset to TYPE_3 before loadPrefs, and a
        // stored valid type then overrides it.
        if (isValidUrlType(UrlType.TYPE_3)) {
            urlType = UrlType.TYPE_3;
        }

        loadPrefs();

        // loadPrefs accepts only 1 to 3, so urlType always matches one of these cases here.
        switch (urlType) {
            case DgConfig.UrlType.TYPE_1:
                useTestUrls();
                break;
            case DgConfig.UrlType.TYPE_2:
                useTestUrls();
                break;
            case DgConfig.UrlType.TYPE_3:
                useReleaseUrls();
                break;
        }

        WeChatShareHandler.miniProgramRelease = miniprogramRelease;

        EventTracker.realTime = beventRealTime;

        // Runs last so a remote response can override the environment chosen locally.
        loadRemoteConfig();

    }

    /**
     * Only URL_BASE_PHP follows httpProtocol; the other bases use fixed schemes. The block at the
     * end sets the two main bases again, using customHost when it is set.
     */
    public static void useReleaseUrls() {

        URL.URL_BASE_PHP = DgConfig.httpProtocol + "://main.service.example";
        URL.URL_BASE_R = "https://main.service.example";
        URL.URL_UC_BASE = "https://main.service.example";
        URL.URL_UC_HTTPS_BASE = "https://main.service.example";
        URL.URL_BASE_PUSH = "http://push.service.example";
        URL.URL_SYS_BASE = "http://sys.service.example";
        URL.URL_BASE_CPS = "http://ah2.service.example";
        URL.URL_LOG_BASE = "http://log.service.example";

        if (TextUtils.isEmpty(customHost)) {
            URL.URL_BASE_PHP = DgConfig.httpProtocol + "://main.service.example";
            URL.URL_BASE_R = "https://main.service.example";
        } else {
            URL.URL_BASE_PHP = customHost;
            URL.URL_BASE_R = customHost;
        }

    }

    /**
     * Falls back to the in-memory Device.channel when no channel is stored.
     */
    public static String getSavedChannel() {
        SharedPreferences prefs = IreaderApplication.getInstance().getSharedPreferences(prefsName, APP.getPreferenceMode());
        return prefs.getString(channelKey, Device.channel);
    }

    /**
     * Accepts 1 to 3 inclusive; for example 0 or 4 returns false.
     */
    public static boolean isValidUrlType(int type) {
        if (type >= UrlType.TYPE_1 && type <= UrlType.TYPE_3) {
            return true;
        }
        return false;
    }

    /**
     * Matches against every declared field of ProtocolType, case-sensitively, so "http" and
     * "https" pass and "HTTPS" fails. A field that cannot be read is printed and skipped.
     */
    public static boolean isValidProtocol(String procotol) {

        if (TextUtils.isEmpty(procotol)) {
            return false;
        }

        Field[] fields = ProtocolType.class.getDeclaredFields();

        if (fields != null && fields.length > 0) {
            for (Field field : fields) {
                field.setAccessible(true);
                try {
                    if (procotol.equals(field.get(null))) {
                        return true;
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Most values fall back to their current in-memory value. urlType and httpProtocol are taken
     * only when valid, so a bad stored value leaves the current one.
     */
    public static void loadPrefs() {

        SharedPreferences prefs = IreaderApplication.getInstance()
                .getSharedPreferences(prefsName, APP.getPreferenceMode());

        int type = prefs.getInt(urlTypeKey, urlType);
        if (isValidUrlType(type)) {
            urlType = type;
        }

        String protocol = prefs.getString(httpProtocolTypeKey, ProtocolType.HTTPS);
        if (isValidProtocol(protocol)) {
            httpProtocol = protocol;
        }

        // Unlike the other keys, the two booleans fall back to fixed defaults of true and false,
        // not to their current field values.
        miniprogramRelease = prefs.getBoolean(miniprogramReleaseKey, true);

        beventRealTime = prefs.getBoolean(beventRealTimeKey, false);

        configure = prefs.getInt(configureKey, configure);

        customHost = prefs.getString(customHostKey, customHost);

        Device.channel = prefs.getString(channelKey, Device.channel);

        Device.APP_UPDATE_VERSION = prefs.getString(innerVersionKey, Device.APP_UPDATE_VERSION);


    }

    /**
     * Besides the base URLs, this switches the BID topic and, through initBehaviorTopics, the
     * BEventConstants topics to test names; useReleaseUrls does not touch any of these topic
     * fields.
     */
    public static void useTestUrls() {
        URL.URL_BASE_PHP = DgConfig.httpProtocol + "://test.service.example";
        URL.URL_BASE_R = "https://test.service.example";
        URL.URL_SYS_BASE = "https://test.service.example";
        URL.URL_BASE_PUSH = "https://test.service.example";
        URL.URL_UC_BASE = "https://test.service.example";
        URL.URL_UC_HTTPS_BASE = "https://test.service.example";
        URL.URL_BASE_CPS = "https://test.service.example";
        URL.URL_LOG_BASE = "https://test.service.example";
        BID.TOPIC_REALTIME = "test.android.ireader.user.readtime";
        URL.URL_UC_REPORT = "https://test.service.example";

        if (TextUtils.isEmpty(customHost)) {
            URL.URL_BASE_PHP = DgConfig.httpProtocol + "://test.service.example";
            URL.URL_BASE_R = "https://test.service.example";
        } else {
            URL.URL_BASE_PHP = customHost;
            URL.URL_BASE_R = customHost;
        }

        initBehaviorTopics();

    }

    /**
     * Registers only key 0, so switchHost uses this entry for every other key.
     */
    public static void initHostMap() {
        hostByUrlType.put(0, DgConfig.httpProtocol + "://test.service.example");
    }

    /**
     * Overwrites each behaviour-event topic in BEventConstants; useTestUrls calls it.
     */
    public static void initBehaviorTopics() {

        BEventConstants.TOPIC_ACTIVE = "test.android.ireader.user.static";
        BEventConstants.TOPIC_ACTIONLOG = "test.android.ireader.user.behavior";
        BEventConstants.TOPIC_ACTIONLOG_V2 = "test.android.ireader.user.behaviorv2";
        BEventConstants.TOPIC_EXCEPTIONLOG = "test.android.ireader.exception";
        BEventConstants.TOPIC_FEEDLOG = "test.android.ireader.user.feedback";
        BEventConstants.TOPIC_EXCEPTION_HTTP = "test.android.ireader.networking.exception";
        BEventConstants.TOPIC_ACTIONLOG_C = "test.android.treader.user.behavior";
        BEventConstants.TOPIC_EXCEPTION_C = "test.android.treader.exception";
        BEventConstants.TOPIC_USERCLICKLOG = "test.android.ireader.clicklog ";
        BEventConstants.TOPIC_LOG_HISTORY = "test.android.ireader.localtxt.upload";
        BEventConstants.TOPIC_REALTIME = "test.android.ireader.realtime.event";
        BEventConstants.TOPIC_CLIENTDATA = "test.android.ireader.user.clientdata";
        BEventConstants.TOPIC_EXPERIENCE = "test.android.ireader.user.experience";
        BEventConstants.TOPIC_FAILED_NET_MEASURE = "test.android.ireader.failed";
        BEventConstants.TOPIC_USERCLICKLOG_V2 = "test.ireader.user.click";
        BEventConstants.TOPIC_CONTENTSHOWN_R = "test.ireader.user.shown.rt";
        BEventConstants.TOPIC_CONTENTSHOWN = "test.ireader.user.shown";
        BEventConstants.TOPIC_ALLAPPS = "test.ireader.user.allapps";
        BEventConstants.TOPIC_APP_INFO_LOG = "test.nd.app.report";
        BEventConstants.TOPIC_APP_LAUNCH_LOG = "test.nd.app.launch";
        BEventConstants.TOPIC_APP_OPENBOOK_LOG = "test.nd.open.book";

    }

    /**
     * 切换服务器地址
     *
     * @param key 对应{@link DgConfig }URL地址key
     */
    public static void switchHost(int key) {
        // customHost takes priority; otherwise the key is looked up. Example: switchHost(3) with
        // no custom host finds no key 3 and uses the key-0 test host.
        if (TextUtils.isEmpty(customHost)) {
            if (hostByUrlType.indexOfKey(key) >= 0) {
                URL.URL_BASE_PHP = hostByUrlType.get(key);
            } else {
                URL.URL_BASE_PHP = hostByUrlType.get(0);
            }
        } else {
            URL.URL_BASE_PHP = customHost;
        }
    }
}
