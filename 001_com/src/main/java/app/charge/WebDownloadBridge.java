/*
 * Connects a web page's JSON requests to the app's download and package handling, and reports app
 * states back to the page through JavaScript callbacks. dispatchAction routes "addSoft" and
 * "UseApp" requests, and handleUseApp branches again on AppAction to download, open a URL, launch
 * an app, check statuses or register a progress callback on the web view. Download broadcasts and
 * package changes reach onDownloadBroadcast and notifyPackageStatus, which build an AppStatus and
 * send its JSON to the callback registered earlier. AppStatus.toJson works out a status code from
 * the matching download task and the installed package. Progress updates are throttled through the
 * static JsActionHandler.lastActionTime.
 */
package app.charge;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.download3.PluginAutoDownloader;
import app.launch.OnlineNavigator;
import app.plugin.dict.PluginContext;
import download.list.DownloadTask;
import app.util.PackageUtils;
import app.util.StringUtil;

/**
 * 关联WebView和下载
 */
public class WebDownloadBridge
{
    /**
     * 下载
     */
    public String downloadAction = "download";

    /**
     * 打开
     */
    public String openAction = "open";

    /**
     * 安装
     */
    public String installAction = "install";

    /**
     * 暂停
     */
    public String pauseAction = "pause";

    /**
     * 卸载
     */
    public String uninstallAction = "uninstall";

    /**
     * Builds the task from the whole input object with fromDownloadJson, whereas downloadApk
     * builds it from the nested AppData object plus a separate URL with fromInstallJson.
     */
    private void handleAddSoft(Activity act, JSONObject input)
    {
        DownloadTask down = DownloadTaskParser.fromDownloadJson(input);
        PluginAutoDownloader.downloadWithPrompt(act, down);
    }
    
    private void handleUseApp(Activity act, AbsDownloadWebView webview, JSONObject input)
    {
        try
        {
            // Missing Url or AppAction default to "", and an empty or unknown AppAction matches no
            // branch, so nothing happens.
            String url = input.optString("Url", "");
            String appAction = input.optString("AppAction", "");
            
            if (appAction.equalsIgnoreCase("apkDown"))
            {
                // 需要下载
                JSONObject appData = input.optJSONObject("AppData");
               downloadApk(act, url, appData);
            }
            else if (appAction.equalsIgnoreCase("apkPage"))
            {
                OnlineNavigator.openOnlineUrl(act, url);
            }
            else if (appAction.equalsIgnoreCase("CheckAppStatus"))
            {
               // The reply to the page is posted to the UI thread inside checkAppStatus, so this
               // branch returns before the callback runs.
               checkAppStatus(act, webview, input);
            }
            else if (appAction.equalsIgnoreCase("RegisterDownloadedCallback"))
            {
                // 不做处理
            }
            else if (appAction.equalsIgnoreCase("BeginHtmlGame"))
            {
                OnlineNavigator.openOnlineUrl(act, url);
            }
            else if (appAction.equalsIgnoreCase("OpenApp"))
            {
                String packName = input.optString("packName");
                PackageUtils.launchApp(act, packName);
            }
            else if (appAction.equalsIgnoreCase("RegisterProgressCallbackSingle"))
            {
                // The parsed method is what onDownloadBroadcast and notifyPackageStatus later
                // fetch with getRegisterApkMethod to find the JavaScript callback and optional
                // package filter.
                AbsDownloadWebView.ApkMethod api = new AbsDownloadWebView.ApkMethod();
                api.parse(input);
                webview.registerApkMethod(api);
            }
            else if (appAction.equalsIgnoreCase("RegisterProgressCallbackBatch"))
            {
                // Batch registration is handled exactly like the single variant.
                AbsDownloadWebView.ApkMethod api = new AbsDownloadWebView.ApkMethod();
                api.parse(input);
                webview.registerApkMethod(api);
            }
        }
        catch (Exception e)
        {
            // Any failure in one branch is printed and dropped, so the page gets no error reply.
            e.printStackTrace();
        }
    }
    
    /**
     * 下载的apk，带上下载网址和extra信息
     * @param apkurl 下载网址
     * @param appData 打包的信息
     */
    private void downloadApk(Activity act, String apkurl, JSONObject appData)
    {
        DownloadTask down = DownloadTaskParser.fromInstallJson(appData, apkurl);
        PluginAutoDownloader.downloadWithPrompt(act, down);
    }
    
    /**
     * 通知前端当前网络状态
     */
    public void checkNetwork(final AbsDownloadWebView view)
    {
        // Only a net type of -1 counts as offline: -1 sends netWorkCheck(false) and any other
        // value sends netWorkCheck(true). The state is read on the calling thread, while loadUrl
        // is posted to the view's thread.
        final boolean noNetwork = Device.getNetType() == -1;
        
        view.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                view.loadUrl("javascript:netWorkCheck(" + (!noNetwork) + ")");
            }
        });
    }
    
    /**
     * 处理广播通知
     */
    public void onDownloadBroadcast(CustomWebView view, String broadcastName,
            Bundle b)
    {
        // Without a view or a bundle with a non-empty FileName there is nothing to look up or
        // report.
        if (view == null || b == null)
        {
            return;
        }
        String fileName = b.getString("FileName");
        if (StringUtil.isEmpty(fileName))
        {
            return;
        }
        // 加上时间间隔限制
        long curtime = SystemClock.uptimeMillis();
        // Change broadcasts are accepted at most once per 500 ms: with the last accepted one at
        // 1000 ms, one at 1400 ms is dropped and one at 1501 ms passes and sets the mark to 1501.
        // The mark is a shared static field in JsActionHandler.
        int interval = 500;
        if (StringUtil.isEmpty(broadcastName))
        {
            return;
        }
        if (broadcastName.equals("com.torbedor.iReader.download.Change"))
        {
      
            if (curtime > JsActionHandler.lastActionTime + interval)
            {
                JsActionHandler.lastActionTime = curtime;
            }
            else
            { // 一个短时间内的下载进度通知，不回调前端
                return;
            }
        }
        else if (broadcastName.equals("com.torbedor.iReader.download.Cancel"))
        {
            // A cancel is reported from the bundle's PackageName, not by looking up the task. A
            // missing name becomes "", which fails any non-empty package filter below.
            String pkgName = b.getString("PackageName");
            if (StringUtil.isEmpty(pkgName))
            {
                pkgName = "";
            }
            WebDownloadBridge.AppStatus status = new WebDownloadBridge.AppStatus(
                    pkgName, "", fileName, "");
            AbsDownloadWebView.ApkMethod cb = view.getRegisterApkMethod();
            if (cb != null && cb.isValid())
            {
                // A callback registered with a package name only hears about that package; one
                // registered with an empty name hears about every package.
                if (!StringUtil.isEmpty(cb.packageName) && !cb.packageName.equals(pkgName))
                {
                    return;
                }
                JsActionHandler.callbackWithString(view, cb.callback, status.toJson(view.getContext()).toString());
            }
            return;
        }
        // Change broadcasts that pass the throttle, and any other broadcast names, are reported
        // from the stored task at the full download path. Without that task or its extra data,
        // nothing is sent.
        String downloadPath = FileDownloadConfig.getDownloadFullPath(fileName);
        DownloadTask task = FileDownloadManager.getInstance().getProperty(downloadPath);
        if (task == null || task.extra == null)
        {
            return;
        }
        WebDownloadBridge.AppStatus status = new WebDownloadBridge.AppStatus(task.extra.getPackageName(),
                "", fileName, "");
        AbsDownloadWebView.ApkMethod cb = view.getRegisterApkMethod();
        if (cb == null || !cb.isValid())
        {
            return;
        }
        if (!StringUtil.isEmpty(cb.packageName) && !cb.packageName.equals(task.extra.getPackageName()))
        {
            return;
        }
        JsActionHandler.callbackWithString(view, cb.callback, status.toJson(view.getContext()).toString());
    }

    /**
     * 通知安装状态
     */
    public void notifyPackageStatus(CustomWebView view, String packageName)
    {
        if (StringUtil.isEmpty(packageName) || view == null)
        {
            return;
        }
        WebDownloadBridge.AppStatus status = new WebDownloadBridge.AppStatus(packageName, "",
                "", "");
        AbsDownloadWebView.ApkMethod cb = view.getRegisterApkMethod();
        // Unlike the broadcast path, neither isValid nor the package filter is checked here, so
        // any registered callback receives every package change.
        if (cb == null)
        {
            return;
        }
        JsActionHandler.callbackWithString(view, cb.callback, status.toJson(view.getContext()).toString());
    }
    
    public void dispatchAction(Activity act, AbsDownloadWebView webview, String action, JSONObject input)
    {
        // An empty action or null input is ignored, as is any action other than "addSoft" and
        // "UseApp" (compared case-insensitively).
        if (StringUtil.isEmpty(action) || input == null)
        {
            return;
        }
        if (action.equalsIgnoreCase("addSoft"))
        {
            handleAddSoft(act, input);
        }
        else if (action.equalsIgnoreCase("UseApp"))
        {
            handleUseApp(act, webview, input);
        }
    }
    
    /**
     * 打开扫描
     */
    public void openScanner(JSONObject input)
    {
        // Records event "sd05" with pos "2" before starting capture on APP.getCurrActivity()
        // rather than on a passed-in activity.
        IPlatform platform = new PluginContext();
        HashMap<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("pos", "2");
        platform.event("sd05", mapParams);
        platform.startCaptureActivity(APP.getCurrActivity());
    }

    /**
     * 检测app的状态
     */
    public void checkAppStatus(final Activity act, final WebView webView, JSONObject input)
    {
        try
        {
            final String callBack = input.optString("Callback", "");
            // getJSONArray and the getString calls for PackageName and Id throw when a key is
            // missing. The catch below then ends the whole request, and the callback is never
            // called.
            JSONArray list = input.getJSONArray("AppList");
            int size = list == null ? 0 : list.length();
            JSONObject res = new JSONObject();
            JSONArray content = new JSONArray();
            for (int i = 0; i < size; ++i)
            {
                JSONObject appInput = list.getJSONObject(i);
                String packageName = appInput.getString("PackageName");
                String id = appInput.getString("Id");
                String filename = appInput.optString("ApkName", "");
                String source = appInput.optString("InstallSource");
                // Entries with an empty package name are skipped, so the result array can be
                // shorter than AppList.
                if (StringUtil.isEmpty(packageName))
                {
                    continue;
                }
                WebDownloadBridge.AppStatus status = new WebDownloadBridge.AppStatus(packageName, id,
                        filename, source);
                JSONObject json = status.toJson(act);
                if (json == null)
                {
                    continue;
                }
                
                content.put(json);
            }
            res.put("result", content);
            // The reply has the form {"result":[status objects]}. It is built on the calling
            // thread and handed to the WebView on the UI thread, where Android requires WebView
            // calls to run.
            final String  json = res.toString();
            act.runOnUiThread(new Runnable()
            {
                
                @Override
                public void run()
                {
                    JsActionHandler.callbackWithString(webView, callBack, json);
                }
            });
        }
        catch (JSONException e)
        {
            
        }
    }

    /**
     * 处理打开网页
     */
    public void handleOpenData(Activity act, JSONObject input)
    {
        // Same "Data" key as handleApkPage. The two methods differ only in the navigator call:
        // openWebPage with true here, openOnlineUrl there.
        String url = "";
        if (input != null)
        {
            url = input.optString("Data", "");
        }
        if (!StringUtil.isEmpty(url))
        {
            OnlineNavigator.openWebPage(act, url, true);
        }
    }

    /**
     * 打开在线页面
     */
    public void handleApkPage(Activity act, JSONObject input)
    {
        String url = "";
        if (input != null)
        {
            url = input.optString("Data", "");
        }
        if (!StringUtil.isEmpty(url))
        {
            OnlineNavigator.openOnlineUrl(act, url);
        }
    }

    @SuppressWarnings("deprecation")
    public void handleAppAction(Activity act, String appAction, String input)
    {
        try
        {
            // The JSON is parsed and the task built before the empty-argument check, so malformed
            // input ends in the JSONException handler rather than the early return.
            JSONObject inputJson = new JSONObject(input);
            String apkurl = inputJson.optString("ApkUrl", "");
            DownloadTask down = DownloadTaskParser.fromInstallJson(inputJson, apkurl);
            if (StringUtil.isEmpty(appAction) || StringUtil.isEmpty(input))
            {
                return;
            }
            if (appAction.equalsIgnoreCase(downloadAction))
            {
                PluginAutoDownloader.downloadWithPrompt(act, down);
            }
            else if (appAction.equalsIgnoreCase(openAction))
            {
                // Launches only when the task names a package that is installed. Otherwise,
                // including when there is no extra data, it falls back to downloading.
                if (down.extra == null 
                        || !PackageUtils.isInstalled(act, down.extra.getPackageName()))
                {
                    PluginAutoDownloader.downloadWithPrompt(act, down);
                }
                else
                {
                    PackageUtils.launchApp(act, down.extra.getPackageName());
                }
            }
            else if (appAction.equalsIgnoreCase(installAction))
            {
                // Installs the saved file when it already exists at the task's save path, and
                // otherwise downloads it first.
                String filePath = down.getSavePath();
                if (!FILE.isExist(filePath))
                {
                    PluginAutoDownloader.downloadWithPrompt(act, down);
                }
                else
                {
                    PackageUtils.installApk(act, filePath);
                }
            }
            else if (appAction.equalsIgnoreCase(pauseAction))
            {
                // Uses downloadOrPause rather than downloadWithPrompt. The uninstall branch below
                // does nothing.
                PluginAutoDownloader.downloadOrPause(act, down);
            }
            else if (appAction.equalsIgnoreCase(uninstallAction))
            {
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Bundles the identifiers the page sent with a computed status. The codes are 100 none, 200
     * downloading, 300 installed, 301 updatable, 400 downloaded, 500 paused and 600 failed, and
     * toJson sets every one except failed.
     */
    public static final class AppStatus
    {
        public static final int STATUS_NONE = 100;

        public static final int STATUS_DOWNLOADING = 200;

        public static final int STATUS_INSTALLED = 300;

        public static final int STATUS_DOWNLOADED = 400;

        public static final int STATUS_PAUSED = 500;

        public static final int STATUS_FAILED = 600;
        
        public static final int STATUS_UPDATABLE = 301;

        public static final String KEY_PACKAGE_NAME = "PackageName";

        public static final String KEY_ID = "Id";

        public static final String KEY_STATUS = "Status";
        
        public static final String KEY_VERSION = "Version";

        public static final String KEY_PROGRESS = "Progress";

        public static final String KEY_APK_NAME = "ApkName";

        public static final String KEY_INSTALL_SOURCE = "InstallSource";

        public String packageName;

        public String id;
        
        public String fileName;
        
        public String installSource;

        public AppStatus(String pkgName, String id, String filename,
                String installSource)
        {
            this.packageName = pkgName;
            this.id = id;
            fileName = filename;
            this.installSource = installSource;
        }

        /**
         * Finds the download task by file name, or by package name when the file name is empty. It
         * maps the task's progress state to a code, then checks the installed package when the
         * result is none or downloaded.
         */
        public JSONObject toJson(Context ctx)
        {
            DownloadTask task = null;
            int status = STATUS_NONE;
            int version = -1;
            double percent = 0;
            JSONObject jsonobj = new JSONObject();
            try
            {
                String dstFile = FileDownloadConfig.getDownloadFullPath(fileName);
                // 文件名为空时按包名查找下载任务
                if (StringUtil.isEmpty(fileName))
                {
                    // Takes the first task whose extra data names the same package. An empty
                    // packageName never matches, so the task stays null.
                    ArrayList<DownloadTask> tasks = FileDownloadManager.getInstance()
                            .getFilePropertys(6);
                    int listSize = tasks == null ? 0 : tasks.size();
                    for (int i=0;i<listSize;i++)
                    {
                        DownloadTask ns = tasks.get(i);
                        if (ns.extra == null)
                        {
                            continue;
                        }
                        String pkgNameOfTask = ns.extra.getPackageName();
                        if (!StringUtil.isEmpty(packageName) 
                                && !StringUtil.isEmpty(pkgNameOfTask) && pkgNameOfTask.equals(packageName))
                        {
                            task = ns;
                            break;
                        }
                        
                    }
                    
                }
                else
                {
                    task = FileDownloadManager.getInstance().getProperty(dstFile);
                }
                if (task != null)
                {
                    percent = task.progress.progress;
                    // Silent tasks report none while downloading or paused, which lets the
                    // installed-package check below run. A finished task counts as downloaded only
                    // if its saved file still exists.
                    switch (task.progress.status)
                    {
                        case 1: // 下载中
                            status = task.silent ? STATUS_NONE : STATUS_DOWNLOADING;
                            break;
                        case 2: // 暂停
                            status = task.silent ? STATUS_NONE : STATUS_PAUSED;
                            break;
                        case 4: // 下载完成
                            if (FILE.isExist(task.getSavePath()))
                            {
                                status = STATUS_DOWNLOADED;
                            }
                            break;
                    }
                }
                if (status == STATUS_NONE || status == STATUS_DOWNLOADED)
                {
                    PackageInfo info = PackageUtils.getPackageInfo(ctx, packageName);
                    if (info != null)
                    {
                        version = info.versionCode;
                        // Installed when there is no task, or when the task's version code equals
                        // the installed one. With task version 12 and installed 11, the status
                        // stays downloaded or none, while Version still reports 11.
                        if (task == null || (task.extra != null && task.extra.getVersionCode() == info.versionCode))
                        {
                            status = STATUS_INSTALLED;
                        }
                        // An installed package whose versionName ends with the page's non-empty
                        // InstallSource is reported as updatable (301) instead.
                        if (status == STATUS_INSTALLED 
                                && StringUtil.isNotEmpty(installSource) 
                                && StringUtil.isNotEmpty(info.versionName) 
                                && info.versionName.endsWith(installSource))
                        {
                            status = STATUS_UPDATABLE;
                        }
                    }
                    else if (FILE.isExist(dstFile))
                    {
                        status = STATUS_DOWNLOADED;
                    }
                    
                }
                
                // Only package name, id, status, version (-1 when not installed) and progress (0
                // without a task) are written. fileName and installSource are not echoed back.
                jsonobj.put(KEY_PACKAGE_NAME, packageName);
                jsonobj.put(KEY_ID, id);
                jsonobj.put(KEY_STATUS, status);
                jsonobj.put(KEY_VERSION, version);
                jsonobj.put(KEY_PROGRESS, percent);
            }
            catch (JSONException e)
            {
            }
            // After a JSONException, the object is returned with whatever keys were set before it,
            // never null.
            return jsonobj;
            
        }
    }
}
