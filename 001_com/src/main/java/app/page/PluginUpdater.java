/*
 * Keeps plugins current by asking a server for download tasks, downloading full or diff plugin
 * zips, and installing a zip once its version proves newer. checkUpdate queries one plugin and
 * requestUpdateList queries every force-update plugin in one request. Both turn replies into tasks
 * with buildTask and pass them to processTask, which registers the task with FileDownloadManager
 * and then either installs a zip already on disk, cancels an outdated task or starts the download.
 * The singleton keeps shared state across these paths: pendingIds for queries in flight,
 * downloadTasks for known tasks and installedVersions for cached versions, which the install
 * receiver also updates. Outcomes go out as action_plugin_install or action_plugin_info broadcasts
 * through ActionManager.
 */
package app.page;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.PatchUtil;

import http.HttpListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import idea.BaseJsonLoader;
import idea.RequestCallback;
import idea.Response2;

import app.plugin.PluginInfo;

import app.download3.PluginAutoDownloader;
import app.plugin.dict.PluginBase;
import app.plugin.dict.PluginInstallManager;
import app.util.StringUtil;

import download.list.DownloadExtra;
import download.list.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUpdater {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object.
     */
    public static volatile PluginUpdater instance = null;
    /**
     * An onFail with this error code is answered with an install broadcast at the caller's version
     * instead of a failure broadcast.
     */
    public static int retryCode = 1;
    /**
     * Set to Integer.MAX_VALUE in the static block. The install receiver stores it as a plugin's
     * version, so afterwards checkUpdate with gather false sees that plugin as above any
     * curVersion.
     */
    public static int maxVersion;
    /**
     * Ids whose task query is in flight, so repeated checkUpdate calls send only one request. Both
     * callbacks remove the id again.
     */
    public HashSet<String> pendingIds = new HashSet();
    /**
     * One task per plugin id, filled from server replies and removed by the install receiver and
     * by cancelPlugin.
     */
    public ConcurrentHashMap<String, DownloadTask> downloadTasks = new ConcurrentHashMap();
    /**
     * Cached installed versions per plugin id, loaded from PluginManager by loadInstalledVersions.
     */
    public ConcurrentHashMap<String, Double> installedVersions = new ConcurrentHashMap();
    public ActionObservable.ActionReceiver installReceiver = new ActionObservable.ActionReceiver() {
        // Ignores intents without extras and every action other than action_plugin_install. For an
        // install it records maxVersion as the plugin's version and drops its task.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                if ("action_plugin_install".equalsIgnoreCase(intent.getAction())) {
                    PluginUpdater.this.installedVersions.put(intent.getExtras().getString("pluginId"), new Double((double) PluginUpdater.maxVersion));
                    PluginUpdater.this.downloadTasks.remove(intent.getExtras().getString("pluginId"));
                }
            }
        }
    };

    /**
     * Registers installReceiver for each instance created; nothing in this class unregisters it.
     */
    public PluginUpdater() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_plugin_install");
        filter.addAction("action_plugin_download");
        ActionManager.registerBroadcastReceiver(this.installReceiver, filter);
    }

    static {
        maxVersion = Integer.MAX_VALUE;
    }

    public static PluginUpdater getInstance() {
        if (instance == null) {
            synchronized (PluginUpdater.class) {
                if (instance == null) {
                    instance = new PluginUpdater();
                }
            }
        }
        return instance;
    }

    /**
     * Starts an update check for one plugin and does nothing for an empty id. With gather false
     * and a cached version above curVersion, it only broadcasts an install. Otherwise a known task
     * is processed at once, and an id that is neither known nor pending triggers a server query.
     * curVersion is unboxed on several paths, so a null value throws.
     */
    public void checkUpdate(final String pluginId, final Double curVersion, boolean gather) {
        if (!StringUtil.isEmpty(pluginId)) {
            // This method loads the cache only while it is empty and never reloads it; later
            // changes reach it through the receiver, cancelPlugin or requestUpdateList.
            if (this.installedVersions.size() == 0) {
                loadInstalledVersions();
            }
            Double installVersion = this.installedVersions.get(pluginId);
            if (!gather) {
                // For example, a cached 3.0 against curVersion 2.0 broadcasts an install at 2.0
                // and skips the query, while equal versions go on to the query.
                if (installVersion != null && installVersion.doubleValue() > curVersion.doubleValue()) {
                    sendInstallBroadcast(pluginId, curVersion.doubleValue());
                    return;
                }
            }
            if (this.downloadTasks.containsKey(pluginId)) {
                processTask(pluginId);
            } else if (!this.pendingIds.contains(pluginId)) {
                this.pendingIds.add(pluginId);
                BaseJsonLoader<DownloadTask> taskLoader = new BaseJsonLoader<DownloadTask>() {
                    @Override
                    public DownloadTask parseData(String content) throws JSONException {
                        return PluginUpdater.this.buildTask(new JSONObject(content));
                    }
                };
                taskLoader.setCallback(new RequestCallback<DownloadTask>() {
                    @Override
                    public void onFail(int errCode, String message) {
                        // Any code other than retryCode becomes a failed action_plugin_info whose
                        // noPlugin is true for every code except 0.
                        if (errCode == PluginUpdater.retryCode) {
                            PluginUpdater.this.sendInstallBroadcast(pluginId, curVersion.doubleValue());
                        } else {
                            Intent intent = new Intent("action_plugin_info");
                            intent.putExtra("actionSuccess", false);
                            intent.putExtra("pluginId", pluginId);
                            intent.putExtra("noPlugin", errCode != 0);
                            ActionManager.sendBroadcast(intent);
                        }
                        // Cleared in both callbacks so that a later checkUpdate can query again.
                        PluginUpdater.this.pendingIds.remove(pluginId);
                    }

                    @Override
                    public void onSuccess(Response2<DownloadTask> resp) {
                        DownloadTask task = resp.data;
                        // Keeps the task only when it is newer than PluginManager's version. A
                        // null task, from an id buildTask rejected, or a non-newer task is
                        // answered with an install broadcast at curVersion.
                        if (task != null && PluginManager.getPluginVersion(task.pluginId) < task.version) {
                            PluginUpdater.this.downloadTasks.put(task.pluginId, task);
                            PluginUpdater.this.processTask(task.pluginId);
                        } else {
                            PluginUpdater.this.sendInstallBroadcast(pluginId, curVersion.doubleValue());
                        }
                        PluginUpdater.this.pendingIds.remove(pluginId);
                    }
                });
                StringBuilder builder = new StringBuilder(URL.URL_CLIENT_PLUGIN);
                builder.append("?plugin_id=").append(pluginId);
                // The local version is truncated to an int for the query, so 2.7 is sent as 2.
                builder.append("&plugin_version=").append((int) PluginManager.getPluginVersion(pluginId));
                builder.append("&refresh=").append("1");
                builder.append("&package=").append(APP.getPackageName());
                taskLoader.fetch(URL.appendURLParam(builder.toString()));
            }
        }
    }

    /**
     * Copies each installed plugin's version from PluginManager into the cache. It overwrites
     * existing entries but never removes ids that are no longer installed, and it skips a null map
     * or null entries.
     */
    private void loadInstalledVersions() {
        ConcurrentHashMap<String, PluginInfo> installedPlugins = PluginManager.getInstalledPlugin();
        if (installedPlugins != null) {
            for (String pluginId : installedPlugins.keySet()) {
                PluginInfo info = installedPlugins.get(pluginId);
                if (info != null) {
                    this.installedVersions.put(pluginId, info.getVersion());
                }
            }
        }
    }

    /**
     * Encodes ids and versions as the form body
     * tasks=28&versions=0&data={"28":[{"id":…,"version":…}]} in UTF-8. Returns null for a null or
     * empty map or when encoding fails, and requestUpdateList then sends nothing.
     */
    private byte[] buildQueryBody(HashMap<String, Double> hashMap) {
        if (hashMap == null || hashMap.size() <= 0) {
            return null;
        }
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        for (String pluginId : hashMap.keySet()) {
            JSONObject json = new JSONObject();
            try {
                json.put("id", pluginId);
                json.put("version", hashMap.get(pluginId));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(json);
        }
        try {
            object.put(String.valueOf(28), array);
            StringBuilder builder = new StringBuilder();
            builder.append("tasks").append("=").append(28);
            builder.append("&");
            builder.append("versions").append("=").append("0");
            builder.append("&");
            builder.append("data").append("=").append(object.toString());
            return builder.toString().getBytes("UTF-8");
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Turns one server JSON entry into a silent DownloadTask for the plugin id given under type.
     * The id becomes part of file paths, so an id that is not a single path component yields null.
     * Without diffUrl, the full zip at downloadUrl is saved to the zip path. A missing or
     * non-numeric version makes Double.valueOf throw.
     */
    private DownloadTask buildTask(JSONObject obj) {
        String pluginId = obj.optString("type");
        if (!isPathComponent(pluginId)) {
            return null;
        }
        String pluginVersion = obj.optString("version");
        String downloadType = obj.optString("downloadType", "1");
        String downloadUrl = obj.optString("downloadUrl", "");
        String diffUrl = obj.optString("diffUrl", "");
        DownloadExtra extra = new DownloadExtra();
        extra.put("downloadtype", downloadType);
        String savePath = PluginUtil.getZipPath(pluginId);
        // With a diff URL the diff package is downloaded; the full URL is kept in the extras
        if (!TextUtils.isEmpty(diffUrl)) {
            savePath = PluginUtil.getDiffZipPath(pluginId);
            extra.put("updateURL", downloadUrl);
            extra.put("isDiffUpdate", "true");
            downloadUrl = diffUrl;
        }
        FILE.createDir(PluginUtil.getPlugDir(pluginId));
        DownloadTask job = new DownloadTask(8, savePath, 0, downloadUrl, "", pluginId, "", "", "", "", Double.valueOf(pluginVersion).doubleValue(), "", true, extra);
        job.silent = true;
        return job;
    }

    /**
     * True when name has no directory part and is not . or ..; for example, "a/b" fails because
     * new File("a/b").getName() is "b".
     */
    private static boolean isPathComponent(String name) {
        return name.equals(new File(name).getName()) && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Does nothing when no task is stored or its progress status is 1. Otherwise it registers the
     * task with FileDownloadManager and checks any file already at the save path, installing it
     * when it proves newer. Finally it cancels the task if it was installed or is not newer than
     * the installed or bundled default version, and starts it otherwise.
     */
    private void processTask(String pluginId) {
        DownloadTask job = (DownloadTask) this.downloadTasks.get(pluginId);
        if (job != null && job.progress.status != 1) {
            FileDownloadManager.getInstance().add(job);
            String zipPath = job.getSavePath();
            // -1 stands for no installed or default version, so any real version compares above
            // it.
            Double localVer = Double.valueOf(-1.0d);
            Double defaultVer = Double.valueOf(-1.0d);
            boolean installed = false;
            if (PluginManager.getInstalledPlugin().containsKey(job.pluginId)) {
                localVer = Double.valueOf(((PluginInfo) PluginManager.getInstalledPlugin().get(job.pluginId)).getVersion());
            }
            if (PluginManager.getDefaultPlugin().containsKey(job.pluginId)) {
                defaultVer = (Double) PluginManager.getDefaultPlugin().get(job.pluginId);
            }
            // Only an existing file is checked here. Without one, control falls through to the
            // version comparison, which usually starts the download.
            if (FILE.isExist(zipPath)) {
                // A diff package is patched onto the installed APK to rebuild the full plugin zip
                if (!TextUtils.isEmpty(job.extra.get("isDiffUpdate"))) {
                    PatchUtil.patch(PluginUtil.getAPKPath(job.pluginId), PluginUtil.getZipPath(job.pluginId), zipPath);
                    // The diff file is deleted whether or not patching produced a zip. A missing
                    // or unparseable result sends the task to PluginAutoDownloader.redownloadDiff
                    // and ends the method there.
                    FILE.deleteFileSafe(new File(job.getSavePath()));
                    if (!FILE.isExist(PluginUtil.getZipPath(job.pluginId))) {
                        PluginAutoDownloader.redownloadDiff(job);
                        return;
                    }
                    // Reads the patched zip as an APK archive; a null result or missing
                    // applicationInfo marks it as unusable.
                    PackageInfo imageInfo = IreaderApplication.getInstance().getPackageManager().getPackageArchiveInfo(PluginUtil.getZipPath(job.pluginId), 128);
                    if (imageInfo == null || imageInfo.applicationInfo == null) {
                        FILE.deleteFileSafe(new File(PluginUtil.getZipPath(job.pluginId)));
                        PluginAutoDownloader.redownloadDiff(job);
                        return;
                    }
                    PluginBase plugin = (PluginBase) PluginFactory.createPlugin(job.pluginId);
                    PluginInfo plgInfo = plugin.getPluginInfo();
                    double newVersion = plgInfo != null ? plgInfo.getVersion() : 0.0d;
                    // Installs only when the built plugin's version is at least the task version
                    // and above both the default and the installed version. For example, with task
                    // 3.0, default 2.0 and installed 2.5, a 3.0 zip installs and a 2.5 zip is
                    // deleted. A missing PluginInfo counts as 0.0, so it never installs for a
                    // positive task version.
                    if (!(newVersion >= job.version) || !(newVersion > defaultVer) || !(newVersion > localVer.doubleValue())) {
                        FILE.deleteFileSafe(new File(PluginUtil.getZipPath(job.pluginId)));
                    } else {
                        PluginInstallManager.getInstance().install(plugin, job);
                        installed = true;
                    }
                } else {
                    PluginBase plugin = (PluginBase) PluginFactory.createPlugin(job.pluginId);
                    PluginInfo plgInfo = plugin.getPluginInfo();
                    double newVersion = plgInfo != null ? plgInfo.getVersion() : 0.0d;
                    if (!(newVersion >= job.version) || !(newVersion > defaultVer) || !(newVersion > localVer.doubleValue())) {
                        FILE.deleteFileSafe(new File(zipPath));
                    } else {
                        PluginInstallManager.getInstance().install(plugin, job);
                        installed = true;
                    }
                }
            }
            // A task not newer than the installed or default version is reported as installed with
            // the local version, even when no file existed. For example, task 2.0 with installed
            // 2.0 reports 2.0, and default 2.0 with nothing installed reports -1.0.
            if (job.version <= localVer.doubleValue() || job.version <= defaultVer) {
                sendInstallBroadcast(pluginId, localVer.doubleValue());
                installed = true;
            }
            // An installed or outdated task is cancelled; any other task has its download started
            // by its progress file path.
            if (installed) {
                FileDownloadManager.getInstance().cancel(job.getSavePath(), true);
            } else {
                FileDownloadManager.getInstance().start(job.progress.filePath);
            }
        }
    }

    /**
     * Reports success for pluginId. Callers pass the caller's, local or cached version here, not
     * the version of a newly installed zip.
     */
    private void sendInstallBroadcast(String pluginId, double curVersion) {
        Intent intent = new Intent("action_plugin_install");
        intent.putExtra("pluginId", pluginId);
        intent.putExtra("pluginVersion", curVersion);
        intent.putExtra("actionSuccess", true);
        ActionManager.sendBroadcast(intent);
    }

    /**
     * Drops any pending query and task for the plugin, records PluginManager's current version in
     * the cache and broadcasts a failed action_plugin_info without noPlugin.
     */
    public void cancelPlugin(String pluginId) {
        this.installedVersions.put(pluginId, PluginManager.getPluginVersion(pluginId));
        this.pendingIds.remove(pluginId);
        this.downloadTasks.remove(pluginId);
        Intent intent = new Intent("action_plugin_info");
        intent.putExtra("actionSuccess", false);
        intent.putExtra("pluginId", pluginId);
        ActionManager.sendBroadcast(intent);
    }

    /**
     * Reports each queried id as failed with noPlugin false. Used when the batch request fails or
     * its reply cannot be parsed.
     */
    private void sendNoPluginBroadcasts(HashMap<String, Double> forceMap) {
        for (String pluginId : forceMap.keySet()) {
            Intent intent = new Intent("action_plugin_info");
            intent.putExtra("actionSuccess", false);
            intent.putExtra("pluginId", pluginId);
            intent.putExtra("noPlugin", false);
            ActionManager.sendBroadcast(intent);
        }
    }

    /**
     * Returns the cached versions of the installed plugins that appear in the config plugin's
     * force-update list. If the config plugin fails to load or the reflective call throws, the
     * list stays null and the map is empty. Only ids already in installedVersions can appear.
     */
    public HashMap<String, Double> collectForceUpdate() {
        ArrayList list = null;
        HashMap<String, Double> forceMap = new HashMap();
        try {
            // The force-update list comes from the config plugin, loaded reflectively
            if (PluginManager.loadDiffPlugin("pluginweb_pub_config")) {
                // Invokes the static getForceUpdatePlugins through the application class loader; a
                // result that is not an ArrayList throws ClassCastException, which is caught
                // below.
                list = (ArrayList) IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.plugin.config.PluginConfig").getDeclaredMethod("getForceUpdatePlugins").invoke(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (String pluginId : this.installedVersions.keySet()) {
            if (list != null && list.contains(pluginId)) {
                forceMap.put(pluginId, this.installedVersions.get(pluginId));
            }
        }
        return forceMap;
    }

    /**
     * Refreshes the cache, then posts one batch query for every force-update plugin. Tasks newer
     * than PluginManager's version are stored and processed. Each queried id still without a task
     * afterwards gets an install broadcast with its cached version. Sends nothing when no plugin
     * needs a forced update.
     */
    public void requestUpdateList() {
        loadInstalledVersions();
        final HashMap<String, Double> forceMap = collectForceUpdate();
        byte[] body = buildQueryBody(forceMap);
        if (body != null) {
            HttpRequest2 httpRequest = new HttpRequest2();
            httpRequest.setEventListener(new HttpListener() {
                @Override
                public void onHttpEvent(HttpRequest req, int state, Object obj) {
                    // state 6 carries the response body, state 0 is a failure
                    if (state == 6) {
                        try {
                            String response = new String((byte[]) obj, "UTF-8");
                            JSONArray jSONArray = new JSONObject(response).optJSONArray("data");
                            int len = jSONArray == null ? 0 : jSONArray.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject jSONObject = jSONArray.getJSONObject(i);
                                // Only entries whose task is 28, matching the query body, are
                                // read; their data field is itself a JSON array stored as a
                                // string.
                                if (jSONObject.optInt("task", -1) == 28) {
                                    JSONArray dataArr = new JSONArray(jSONObject.optString("data"));
                                    for (int j = 0; j < dataArr.length(); j++) {
                                        DownloadTask job = PluginUpdater.this.buildTask(dataArr.optJSONObject(j));
                                        // Ids rejected by isPathComponent give a null job and are
                                        // skipped.
                                        if (job != null) {
                                            if (PluginManager.getPluginVersion(job.pluginId) < job.version) {
                                                PluginUpdater.this.downloadTasks.put(job.pluginId, job);
                                                PluginUpdater.this.processTask(job.pluginId);
                                            }
                                        }
                                    }
                                }
                            }
                            // Ids with a known task, from this reply or an earlier check, get no
                            // broadcast here.
                            for (String pluginId : forceMap.keySet()) {
                                if (!PluginUpdater.this.downloadTasks.containsKey(pluginId)) {
                                    PluginUpdater.this.sendInstallBroadcast(pluginId, ((Double) PluginUpdater.this.installedVersions.get(pluginId)).doubleValue());
                                }
                            }
                        } catch (Exception e) {
                            // Any parse failure, including a null response body, reports every
                            // queried id as failed; tasks stored before the failure are kept.
                            e.printStackTrace();
                            PluginUpdater.this.sendNoPluginBroadcasts(forceMap);
                        }
                    } else if (state == 0) {
                        PluginUpdater.this.sendNoPluginBroadcasts(forceMap);
                    }
                }
            });
            StringBuilder pathBuilder = new StringBuilder(URL.URL_INIT_MSG_TASK);
            String packageName = APP.getAppContext().getPackageName();
            // A null package name still sends an empty package parameter.
            if (packageName != null) {
                pathBuilder.append("?package=" + packageName);
            } else {
                pathBuilder.append("?package=");
            }
            httpRequest.postBytesIdentity(URL.appendURLParam(pathBuilder.toString()), body);
        }
    }

    /**
     * False when the plugin is not cached; for example, a cached 2.0 satisfies v 2.0 but not 2.1.
     */
    public boolean isVersionAtLeast(String pluginId, double v) {
        Double installV = (Double) this.installedVersions.get(pluginId);
        return installV != null && installV.doubleValue() >= v;
    }

    /**
     * Returns 1.0 for every id without consulting the cache or the server.
     */
    public double getLatestVersion(String pluginId) {
        return 1.0d;
    }
}
