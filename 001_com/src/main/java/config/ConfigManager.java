package config;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.sync.SyncState;
import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

/**
 * The URL side of the remote config table: host replacements, hosts to reach over https, backup
 * CDN domains per file type, named urls and urls whose user parameter must follow the account.
 *
 * The table is the "domain" entry of the start config (URL_START_CONFIG), for example
 * {"https":{"enable":true,"hosts":["a.example"]},"hosts":{"old.example":"new.example"},
 * "backup":{"book":["cdn2.example"]},"urls":{"key":"https://..."},"special":["https://..."]}.
 * init() applies the copy saved by the last fetch(); until then every url passes unchanged.
 */
public class ConfigManager {

    public static final String TAG = "ConfigManager";

    public static final String CONFIG_NAME = "domain";

    public static final String SP_KEY_CONFIG = "url_config";

    private static volatile ConfigManager instance;

    /**
     * settings.enabled switches the https upgrade, settings.items lists the hosts it applies to.
     * A TLS handshake failure turns it off for the rest of the session (see NetworkTools).
     */
    private final SyncState syncState;

    private volatile Map<String, String> hostMap = Collections.emptyMap();

    private volatile Map<String, List<String>> backupDomains = Collections.emptyMap();

    private volatile Map<String, String> urlMap = Collections.emptyMap();

    private volatile List<String> specialUrls = Collections.emptyList();

    private HttpRequest2 request;

    private ConfigManager() {
        syncState = new SyncState();
        syncState.settings = new SyncState.Settings2();
        syncState.settings.items = new ArrayList<String>();
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Applies the table saved by the last successful fetch.
     */
    public void init() {
        String saved = SPHelper.getInstance().getString(SP_KEY_CONFIG, "");
        if (TextUtils.isEmpty(saved)) {
            return;
        }
        try {
            apply(new JSONObject(saved));
        } catch (Exception e) {
            LOG.E(TAG, "saved config error:" + e.getMessage());
        }
    }

    /**
     * Loads the table from the server; a valid answer is applied and saved for the next init().
     */
    public synchronized void fetch() {
        if (request != null) {
            request.cancel();
        }
        request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object data) {
                if (event == 0) {
                    LOG.E(TAG, "fetch error:" + data);
                } else if (event == 5) {
                    try {
                        JSONObject json = new JSONObject((String) data);
                        JSONObject body = json.optInt("code", -1) == 0 ? json.optJSONObject("body") : null;
                        JSONObject config = body == null ? null : body.optJSONObject(CONFIG_NAME);
                        if (config != null) {
                            apply(config);
                            SPHelper.getInstance().setString(SP_KEY_CONFIG, config.toString());
                        }
                    } catch (Exception e) {
                        LOG.E(TAG, "fetch parse error:" + e.getMessage());
                    }
                }
            }
        });
        request.getForString(URL.appendURLParam(URL.URL_START_CONFIG + CONFIG_NAME));
    }

    private void apply(JSONObject config) {
        JSONObject https = config.optJSONObject("https");
        ArrayList<String> httpsHosts = new ArrayList<String>();
        if (https != null) {
            addStrings(https.optJSONArray("hosts"), httpsHosts);
        }
        syncState.settings.items = httpsHosts;
        syncState.settings.enabled = https != null && https.optBoolean("enable", false);

        Map<String, String> hosts = new HashMap<String, String>();
        putStrings(config.optJSONObject("hosts"), hosts);
        hostMap = hosts;

        Map<String, List<String>> backups = new HashMap<String, List<String>>();
        JSONObject backup = config.optJSONObject("backup");
        if (backup != null) {
            Iterator<String> types = backup.keys();
            while (types.hasNext()) {
                String type = types.next();
                List<String> domains = new ArrayList<String>();
                addStrings(backup.optJSONArray(type), domains);
                backups.put(type, domains);
            }
        }
        backupDomains = backups;

        Map<String, String> urls = new HashMap<String, String>();
        putStrings(config.optJSONObject("urls"), urls);
        urlMap = urls;

        List<String> special = new ArrayList<String>();
        addStrings(config.optJSONArray("special"), special);
        specialUrls = special;
    }

    private static void addStrings(JSONArray array, List<String> out) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i);
            if (!TextUtils.isEmpty(value)) {
                out.add(value);
            }
        }
    }

    private static void putStrings(JSONObject object, Map<String, String> out) {
        if (object == null) {
            return;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = object.optString(key);
            if (!TextUtils.isEmpty(value)) {
                out.put(key, value);
            }
        }
    }

    public SyncState getSyncState() {
        return syncState;
    }

    /**
     * The replacement of host, or host itself when it has none.
     */
    public String mapHost(String host) {
        if (host == null) {
            return null;
        }
        String mapped = hostMap.get(host);
        return TextUtils.isEmpty(mapped) ? host : mapped;
    }

    /**
     * url with its host replaced by mapHost.
     */
    public String mapUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String host = Uri.parse(url).getHost();
        String mapped = mapHost(host);
        if (host == null || mapped.equals(host)) {
            return url;
        }
        return replaceHost(url, host, mapped);
    }

    /**
     * mapUrl, then http becomes https for the listed hosts while the upgrade is on.
     */
    public String processUrl(String url) {
        url = mapUrl(url);
        if (TextUtils.isEmpty(url) || !syncState.settings.enabled || !url.startsWith("http://")) {
            return url;
        }
        String host = Uri.parse(url).getHost();
        if (host != null && syncState.settings.items.contains(host)) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }

    /**
     * The url configured under key, or key itself taken as a url; processed either way.
     */
    public String buildUrl(String key) {
        String url = key == null ? null : urlMap.get(key);
        return processUrl(url != null ? url : key);
    }

    public String getDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    /**
     * url on the index-th backup domain of its file type, or null when there is none left.
     */
    public String getBackupUrl(String url, String fileType, int index) {
        List<String> domains = backupDomains.get(fileType == null ? "" : fileType);
        String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
        if (domains == null || host == null || index < 0 || index >= domains.size()) {
            return null;
        }
        return replaceHost(url, host, domains.get(index));
    }

    public boolean isSpecialUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        for (String prefix : specialUrls) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static String replaceHost(String url, String host, String newHost) {
        int index = url.indexOf("//" + host);
        if (index < 0) {
            return url;
        }
        index += 2;
        return url.substring(0, index) + newHost + url.substring(index + host.length());
    }
}
