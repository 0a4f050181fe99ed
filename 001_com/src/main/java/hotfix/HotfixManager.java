package hotfix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.service.InstallHotfixService;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import app.launch.OnlineNavigator;
import app.promo.SoftUpdateDialogHelper;
import app.util.CrashCleaner;
import download.list.DownloadExtra;
import download.list.DownloadTask;
import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

/**
 * Updates of the app itself.
 * <p>
 * Hotfix patch: the hotfix config (message task 29: {"version", "downloadUrl", "diffUrl"}) names
 * a patch newer than the one installed. It is downloaded whole to getCurrentPath(), or as a diff
 * to its paired path when a patch is already installed; a finished download is rebuilt from the
 * diff if need be, checked (an APK of this app with the app's certificate) and handed to
 * InstallHotfixService, which installs it (app.util.CrashCleaner) and reports back to
 * HotfixInstallReceiver: applyPatch on success, rollbackPatch on failure. PluginManager.init loads
 * the installed patch at the next start.
 * <p>
 * Soft update: checkUpdate asks the version-update service ({"versionCode", "downloadUrl",
 * "force", "updateMsg": [lines]}); a newer version shows the update dialog, whose button opens
 * the download page.
 */
public class HotfixManager {

    public static final String PATCH_FILE_NAME = "hotfix_patch.apk";
    public static final String DIFF_SUFFIX = ".diff";

    /** Version of the patch being downloaded or installed. */
    public static final String KEY_PENDING_VERSION = "hotfix_pending_version";
    /** Version of the installed patch. */
    public static final String KEY_APPLIED_VERSION = "hotfix_applied_version";

    /** Last answer of the version-update service. */
    public static JSONObject sUpdateInfo;

    public static String getCurrentPath() {
        return FileDownloadConfig.getDownloadFullPath(PATCH_FILE_NAME);
    }

    /**
     * The whole patch file for its diff, and the diff for the whole file.
     */
    public static String getPairedPath(String filePath) {
        if (filePath == null) {
            return null;
        }
        return filePath.endsWith(DIFF_SUFFIX)
                ? filePath.substring(0, filePath.length() - DIFF_SUFFIX.length())
                : filePath + DIFF_SUFFIX;
    }

    /**
     * A hotfix config; a patch newer than the installed and the pending one is downloaded.
     *
     * @param fromServer false for a config read back from storage: nothing new is downloaded then
     */
    public static void handleConfig(String json, boolean fromServer) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject config = new JSONObject(json);
            int version = config.optInt("version", 0);
            String downloadUrl = config.optString("downloadUrl", "");
            String diffUrl = config.optString("diffUrl", "");
            SPHelperTemp sp = SPHelperTemp.getInstance();
            if (!fromServer || version <= sp.getInt(KEY_APPLIED_VERSION, 0)
                    || version <= sp.getInt(KEY_PENDING_VERSION, 0) || TextUtils.isEmpty(downloadUrl)) {
                return;
            }
            DownloadExtra extra = new DownloadExtra();
            extra.fillParams("", APP.getPackageName(), String.valueOf(version), version, true, false, false);
            String savePath = getCurrentPath();
            String url = downloadUrl;
            boolean patchInstalled = CrashCleaner.getPatchFile(APP.getAppContext()).exists();
            if (!TextUtils.isEmpty(diffUrl) && patchInstalled) {
                savePath = getPairedPath(savePath);
                url = diffUrl;
                extra.put("updateURL", downloadUrl);
                extra.put("isDiffUpdate", "true");
            }
            FileDownloadManager manager = FileDownloadManager.getInstance();
            manager.cancel(getCurrentPath(), true);
            manager.cancel(getPairedPath(getCurrentPath()), true);
            DownloadTask task = new DownloadTask(DownloadTask.TYPE_PLUGIN_CANCEL, savePath, 0, url, "", PATCH_FILE_NAME,
                    "", "", "", "", version, "", true, extra);
            task.silent = true;
            sp.setInt(KEY_PENDING_VERSION, version);
            manager.add(task);
            manager.start(task.getSavePath());
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * A downloaded diff: rebuilds the whole patch from the installed one, then installs it. A
     * diff that does not apply is dropped and the whole patch is downloaded instead.
     */
    public static void applyDiffUpdate(Context context) {
        String diffPath = getPairedPath(getCurrentPath());
        File installed = CrashCleaner.getPatchFile(context);
        boolean rebuilt = FILE.isExist(diffPath) && installed.exists()
                && PatchUtil.patch(installed.getAbsolutePath(), getCurrentPath(), diffPath);
        DownloadTask diffTask = FileDownloadManager.getInstance().getProperty(diffPath);
        FileDownloadManager.getInstance().cancel(diffPath, true);
        FILE.deleteFileSafe(new File(diffPath));
        if (rebuilt) {
            applyUpdate(context);
        } else if (diffTask != null && diffTask.extra != null && !TextUtils.isEmpty(diffTask.extra.get("updateURL"))) {
            diffTask.extra.remove("isDiffUpdate");
            DownloadTask task = new DownloadTask(DownloadTask.TYPE_PLUGIN_CANCEL, getCurrentPath(), 0,
                    diffTask.extra.get("updateURL"), "", PATCH_FILE_NAME, "", "", "", "", diffTask.version, "", true, diffTask.extra);
            task.silent = true;
            FileDownloadManager.getInstance().add(task);
            FileDownloadManager.getInstance().start(task.getSavePath());
        }
    }

    /**
     * A downloaded whole patch: installed in the hotfix service.
     */
    public static void applyUpdate(Context context) {
        String path = getCurrentPath();
        if (!FILE.isExist(path)) {
            return;
        }
        if (!verifyPatch(context, path)) {
            rollbackPatch();
            return;
        }
        DownloadTask task = FileDownloadManager.getInstance().getProperty(path);
        if (task != null && task.progress != null) {
            // Installing, until HotfixInstallReceiver hears the result.
            task.progress.status = 5;
        }
        Intent intent = new Intent(context, InstallHotfixService.class);
        intent.putExtra(InstallHotfixService.FILE_PATH_KEY, path);
        context.startService(intent);
    }

    /**
     * A patch must be an APK of this app, signed with the app's own certificate.
     */
    public static boolean verifyPatch(Context context, String path) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo patch = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            PackageInfo app = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return patch != null && context.getPackageName().equals(patch.packageName)
                    && patch.signatures != null && patch.signatures.length > 0
                    && Arrays.equals(patch.signatures, app.signatures);
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * A downloaded patch that is newer than the installed one and not being installed.
     */
    public static void applyPendingHotfix() {
        SPHelperTemp sp = SPHelperTemp.getInstance();
        int pending = sp.getInt(KEY_PENDING_VERSION, 0);
        if (pending <= sp.getInt(KEY_APPLIED_VERSION, 0) || !FILE.isExist(getCurrentPath())) {
            return;
        }
        DownloadTask task = FileDownloadManager.getInstance().getProperty(getCurrentPath());
        if (task == null || task.progress == null || task.progress.status != 4) {
            return;
        }
        applyUpdate(APP.getAppContext());
    }

    /**
     * The patch at getCurrentPath() is installed.
     */
    public static void applyPatch() {
        SPHelperTemp sp = SPHelperTemp.getInstance();
        sp.setInt(KEY_APPLIED_VERSION, sp.getInt(KEY_PENDING_VERSION, 0));
    }

    /**
     * The install failed: the downloaded patch is dropped, so the next config downloads it again.
     */
    public static void rollbackPatch() {
        FileDownloadManager manager = FileDownloadManager.getInstance();
        manager.cancel(getCurrentPath(), true);
        manager.cancel(getPairedPath(getCurrentPath()), true);
        FILE.deleteFileSafe(new File(getCurrentPath()));
        FILE.deleteFileSafe(new File(getPairedPath(getCurrentPath())));
        SPHelperTemp.getInstance().setInt(KEY_PENDING_VERSION, SPHelperTemp.getInstance().getInt(KEY_APPLIED_VERSION, 0));
    }

    /**
     * Asks the version-update service; a newer version shows the update dialog.
     */
    public static void checkUpdate() {
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest req, int event, Object data) {
                if (event != 5 || !(data instanceof String)) {
                    return;
                }
                try {
                    sUpdateInfo = new JSONObject((String) data);
                    // The answer arrives on a network thread; the dialog needs the main one.
                    IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateIfNewer();
                        }
                    });
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        });
        request.load(URL.appendURLParam(URL.getUpdateURl()));
    }

    private static boolean hasNewVersion() {
        if (sUpdateInfo == null) {
            return false;
        }
        try {
            Context context = APP.getAppContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return sUpdateInfo.optInt("versionCode", 0) > info.versionCode;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean showUpdateIfNewer() {
        if (!hasNewVersion()) {
            return false;
        }
        JSONArray messages = sUpdateInfo.optJSONArray("updateMsg");
        SoftUpdateDialogHelper.showUpdateDialog(messages == null ? "" : messages.toString());
        return true;
    }

    public static boolean isForceUpdate() {
        return hasNewVersion() && sUpdateInfo.optBoolean("force", false);
    }

    /**
     * The download of the new version: its URL in the browser, else the market page.
     */
    public static void openUpdatePage(Context context) {
        String url = sUpdateInfo == null ? "" : sUpdateInfo.optString("downloadUrl", "");
        if (!TextUtils.isEmpty(url) && APP.openURLByBrowser(url)) {
            return;
        }
        Activity activity = context instanceof Activity ? (Activity) context : APP.getCurrActivity();
        if (activity != null) {
            OnlineNavigator.openWebPage(activity, URL.URL_MARKET, true);
        }
    }

    /**
     * Shows the update dialog for a newer version already known, else asks the service.
     */
    public static void update(Activity activity) {
        if (!showUpdateIfNewer()) {
            checkUpdate();
        }
    }
}
