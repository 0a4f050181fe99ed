/*
 * Keeps a download task's extra attributes as strings in a thread-safe map, converts them to and
 * from JSON, and reports install or download events to a server. parseFromJson and fillParams
 * write the same fixed key set, and parseFromJson also copies an optional book id and diff-update
 * pair. The typed getters read those strings back and treat a missing key as empty, zero or false.
 * reportInstallCallback runs on the thread pool, finds the matching download by package name and
 * passes its stored callback address to reportCallback, which posts a signed form with device
 * details.
 */
package download.list;

import android.text.TextUtils;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;

import account.AccountTaskBase;
import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class DownloadExtra {
    /**
     * Backing store for every attribute; the map's contents are what toJsonObject serializes.
     */
    public ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();
    public static final String KEY_IS_INSTALL = "IsInstall";
    public static final String KEY_APK_PACKAGE_NAME = "ApkPackageName";
    public static final String KEY_IS_2_MANAGER = "Is2Manager";
    public static final String KEY_VERSION = "version";
    public static final String KEY_VERSION_CODE = "versioncode";
    public static final String KEY_IREADER = "ireader";
    public static final String KEY_CALLBACK_URL = "callback_url";
    public static final String KEY_APP_ID = "appId";
    /**
     * Holds the same string as KEY_CALLBACK_URL, so both constants read and write one entry.
     */
    public static final String KEY_CALLBACK_URL_ALT = "callback_url";
    public static final String KEY_BOOK_ID = "bookId";

    public DownloadExtra() {
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null key or val makes this throw
     * NullPointerException.
     */
    public void put(String key, String val) {
        params.put(key, val);
    }

    /**
     * The install and manager flags are stored as "1"/"0" and the other boolean as "true"/"false",
     * which is what isInstalled, is2Manager and isIreader compare against. pkgName goes under
     * KEY_APK_PACKAGE_NAME and apkPkgName under KEY_CALLBACK_URL. A null String argument makes put
     * throw NullPointerException.
     */
    public final void fillParams(String apkPkgName, String pkgName, String version, int versionCode, boolean ireader, boolean isInstalled, boolean
            is2Manager) {
        put(KEY_IS_INSTALL, isInstalled ? "1" : "0");
        put(KEY_APK_PACKAGE_NAME, pkgName);
        put(KEY_IS_2_MANAGER, is2Manager ? "1" : "0");
        put(KEY_VERSION, version);
        put(KEY_VERSION_CODE, String.valueOf(versionCode));
        put(KEY_VERSION, version);
        put(KEY_IREADER, String.valueOf(ireader));
        put(KEY_CALLBACK_URL, apkPkgName);
    }

    /**
     * Never returns null: a null object gives an empty instance, and any exception is printed and
     * the partly filled instance is returned. Missing keys take defaults: IsInstall becomes "1",
     * so an absent flag reads as installed; versioncode becomes 0; the boolean flag becomes false.
     * Example: {"versioncode":"12"} is coerced by optInt to 12 and stored as "12".
     */
    public static final DownloadExtra parseFromJson(JSONObject obj) {
        DownloadExtra extra = new DownloadExtra();
        if (obj == null) {
            return extra;
        }
        try {
            String isInstalled = obj.optString(KEY_IS_INSTALL, "1");
            String pkgName = obj.optString(KEY_APK_PACKAGE_NAME, "");
            String is2Manager = obj.optString(KEY_IS_2_MANAGER, "");
            String version = obj.optString(KEY_VERSION);
            int versionCode = obj.optInt(KEY_VERSION_CODE);
            boolean isIreader = obj.optBoolean(KEY_IREADER, false);
            String apkPkgName = obj.optString(KEY_CALLBACK_URL, "");
            // bookId is copied only when it is present and non-empty, so get(KEY_BOOK_ID) gives ""
            // otherwise.
            if (obj.has(KEY_BOOK_ID)) {
                String bookID = obj.optString(KEY_BOOK_ID, "");
                if (!TextUtils.isEmpty(bookID)) {
                    extra.put(KEY_BOOK_ID, bookID);
                }
            }
            // A diff update is recorded only when isDiffUpdate is non-empty, and updateURL is
            // copied with it, as "" when absent. Its presence later selects the diff path when the
            // task completes.
            String isDiffUpdate = obj.optString("isDiffUpdate");
            if (!TextUtils.isEmpty(isDiffUpdate)) {
                extra.put("isDiffUpdate", isDiffUpdate);
                extra.put("updateURL", obj.optString("updateURL"));
            }
            extra.put(KEY_IS_INSTALL, isInstalled);
            extra.put(KEY_APK_PACKAGE_NAME, pkgName);
            extra.put(KEY_IS_2_MANAGER, is2Manager);
            extra.put(KEY_VERSION, version);
            extra.put(KEY_VERSION_CODE, String.valueOf(versionCode));
            extra.put(KEY_VERSION, version);
            extra.put(KEY_IREADER, String.valueOf(isIreader));
            extra.put(KEY_CALLBACK_URL, apkPkgName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extra;
    }

    /**
     * Returns "" rather than null for an empty key or one that isn't stored.
     */
    public String get(String key) {
        if (StringUtil.isEmpty(key)) {
            return "";
        }
        if (params.containsKey(key)) {
            return params.get(key);
        }
        return "";
    }

    public void remove(String key) {
        params.remove(key);
    }

    public String getPackageName() {
        if (params.containsKey(KEY_APK_PACKAGE_NAME)) {
            return params.get(KEY_APK_PACKAGE_NAME);
        }
        return "";
    }

    /**
     * Integer.parseInt throws NumberFormatException when the stored text isn't an int's text.
     * fillParams and parseFromJson always store the result of String.valueOf(int), but put can
     * store anything.
     */
    public int getVersionCode() {
        if (params.containsKey(KEY_VERSION_CODE)) {
            return Integer.parseInt(params.get(KEY_VERSION_CODE));
        }
        return 0;
    }

    public boolean is2Manager() {
        // Only the exact text "1" counts, so "true" or "yes" read as false.
        return params.containsKey(KEY_IS_2_MANAGER) && params.get(KEY_IS_2_MANAGER).equals("1");
    }

    public boolean isInstalled() {
        // Only "1" counts as installed. parseFromJson stores "1" when the key is missing, so such
        // tasks report true here.
        return params.containsKey(KEY_IS_INSTALL) && params.get(KEY_IS_INSTALL).equals("1");
    }

    /**
     * Plugin updates of download type 1 may come over a mobile network (PluginAutoDownloader lets
     * only their diff packages do so).
     */
    public boolean allowMobileDownload() {
        return "1".equals(params.get("downloadtype"));
    }

    public boolean isIreader() {
        // Compared ignoring case, so "TRUE" and "true" both count, while "1" does not.
        return params.containsKey(KEY_IREADER) && params.get(KEY_IREADER).equalsIgnoreCase("true");
    }

    /**
     * Every entry is copied as a string value. An empty map gives {}, and a failure prints the
     * stack trace and returns null.
     */
    public JSONObject toJsonObject() {
        try {
            JSONObject json = new JSONObject();
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns at once for a null or empty name; otherwise the search and any request run later on
     * ThreadPool. It scans the list from getTasks(4) and stops at the first task whose stored
     * package name equals packageName. It deletes that task's file and reports an "install" event
     * only if the task has a callback address. Exceptions inside are swallowed.
     */
    public static final void reportInstallCallback(String packageName) {
        if (StringUtil.isNullOrEmpty(packageName)) {
            return;
        }
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<FileDownload> pluginTaskList = FileDownloadManager.getInstance().getTasks(4);
                    int len = pluginTaskList == null ? 0 : pluginTaskList.size();
                    for (int i = 0; i < len; i++) {
                        FileDownload obj = pluginTaskList.get(i);
                        if (obj.mFileProperty != null && obj.mFileProperty.extra != null) {
                            String pkgName = obj.mFileProperty.extra.getPackageName();
                            if (!StringUtil.isEmpty(pkgName) && pkgName.equals(packageName)) {
                                // The delete comes before the callback check, so the file is
                                // removed even when no address is set.
                                FILE.delete(obj.mFileProperty.progress.filePath);
                                String callBackUrl = obj.mFileProperty.extra.get(DownloadExtra.KEY_CALLBACK_URL);
                                String appId = obj.mFileProperty.extra.get(DownloadExtra.KEY_APP_ID);
                                if (StringUtil.isNullOrEmpty(callBackUrl)) {
                                    return;
                                }
                                reportCallback(callBackUrl, appId, pkgName, "install");
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Posts flag, device identifier, package name and display size as a form to apkUrl after
     * URL.appendURLParam; appId is sent only when non-empty. putSignature is called once every
     * field is in the map, so a field added after that call is not seen by it. The listener
     * ignores every event, so the result and any failure are dropped.
     */
    public static final void reportCallback(String apkUrl, String appId, String pkgName, String flag) {
        if (StringUtil.isNullOrEmpty(apkUrl)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("flag", flag);
        params.put("imei", DeviceInfor.getOriginIMEI());
        params.put("pkgName", pkgName);
        params.put("displayW", String.valueOf(DeviceInfor.DisplayWidth()));
        params.put("displayH", String.valueOf(DeviceInfor.DisplayHeight()));
        if (!TextUtils.isEmpty(appId)) {
            params.put("appId", appId);
        }
        AccountTaskBase.putSignature(params);
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest request, int what, Object arg2) {
            }
        });
        request.postForm(URL.appendURLParam(apkUrl), params);
    }
}
