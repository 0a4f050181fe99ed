/*
 * Queues, starts, pauses and verifies downloads held by FileDownloadManager: APK tasks with a user
 * prompt, server-pushed auto-download lists, plugin update packages (full or diff patches), and
 * type 10 and type 7 list tasks. parseAutoDownload and parsePluginUpdates turn server JSON into
 * DownloadTask objects, add them to the manager, and then call startAutoDownload or
 * verifyAutoDownloads. Those methods, like downloadInternal and startDownloadItems, check network
 * type, free storage and install state before going through startDownloadTask. verifyAutoDownloads
 * also patches and installs finished plugin files, and it cancels tasks whose version is no longer
 * newer than what is installed. Scheduled font work runs on the main handler after a delay.
 */
package app.download3;

import app.plugin.PluginInfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import download.list.DownloadExtra;
import download.list.DownloadListLoader;
import download.list.DownloadTask;

import app.plugin.dict.PluginBase;
import app.plugin.dict.PluginInstallManager;

import app.util.PackageUtils;
import app.util.StorageUtils;
import app.util.StringUtil;

import app.charge.DownloadTaskParser;

/**
 * 插件 自动下载管理类
 * 
 */
public class PluginAutoDownloader {

	/**
	 * Size in MB above which downloadInternal shows the prompt dialog instead of starting, when
	 * the net type is not 3 and the task is not at status 1.
	 */
	public static final int WIFI_THRESHOLD_MB   = 10;
	/**
	 * Set true by startDownloadItems whenever it starts a type 10 or type 7 task; nothing in this
	 * class sets it back to false.
	 */
	public static boolean   fontDownloadStarted = false;

	/**
	 * Starts the task registered under filePath; the prompt dialog's confirm callback comes back
	 * through here.
	 */
	public static void startDownload(String filePath) {
		startDownloadTask(filePath);
	}

	public static void startDownloadList(ArrayList<DownloadTask> list) {
		startDownloadItems(list);
	}

	/**
	 * 下载任务
	 * <p>
	 * 非WIFI网络下文件大于10M时，先弹出下载提示
	 * @param info 自动下载任务的对象
	 */
	public static final synchronized void downloadWithPrompt(final Context ctx, final DownloadTask info) {
		// Always passes forceDownload as false, so the installed-version check in downloadInternal
		// applies.
		downloadInternal(ctx, info, false);
	}

	/**
	 * Holds the class lock, which downloadWithPrompt and downloadOrPause share. The steps run in
	 * this order: install an existing file, resume a task at status 1, check installed versions,
	 * register the task, then check network and storage before starting. A true forceDownload
	 * skips the version check.
	 */
	public static final synchronized void downloadInternal(final Context ctx, DownloadTask info,
													boolean forceDownload) {
		if(info == null) {
			APP.showToast(ctx.getString(R.string.apk_download_fail));
			return;
		}
		if(info.extra == null) {
			APP.showToast(ctx.getString(R.string.apk_download_fail));
			return;
		}
		// installer
		if(FILE.isExist(info.progress.filePath)) {
			// A file already at the target path goes to the APK installer and nothing is
			// downloaded.
			PackageUtils.installApk(ctx, info.progress.filePath);
			return;
		}
		String packageName = info.extra.getPackageName();
		DownloadTask existing = FileDownloadManager.getInstance().getProperty(info.getSavePath());

		// A task already at status 1 is made non-silent and re-added instead of creating a second
		// entry for the same save path.
		if(existing != null && existing.progress.status == 1) {
			existing.silent = false;
			FileDownloadManager.getInstance().add(existing);
			return;
		}

		//是否需要重新下载
		boolean needDownload = (existing == null) || ((existing != null) && (existing.progress.status == 4));
		// Example: with no existing task and forceDownload false this is true, so versions are
		// checked; with forceDownload true it is always false.
		needDownload = needDownload && !forceDownload;
		if(needDownload) {
			if(PackageUtils.isUpdateNeeded(ctx, packageName, info.extra.getVersionCode())) {
				// When an older version is installed, any leftover entry for this file is
				// cancelled before the task is re-added below.
				FileDownloadManager.getInstance().cancel(info.progress.filePath, true);
			} else if(PackageUtils.isInstalledAtLeast(ctx, packageName, info.extra.getVersionCode())) {
				APP.showToast(R.string.txt_tip_have_install);
				return;
			}
		}
		// Only a newly registered, non-silent task shows the "added" toast; re-adding a known task
		// stays quiet.
		if(existing == null) {
			if(!info.silent)
				APP.showToast(info.name + " " + ctx.getString(R.string.market_add_task));
		}
		// The task is registered before the network and storage checks, so it stays in the manager
		// even when those checks stop the start.
		FileDownloadManager.getInstance().add(info);

		int net = Device.getNetTypeOf(ctx);
		// A result of -1 from getNetTypeOf is treated as no network: the task stays registered but
		// is not started.
		if(net == -1) {
			APP.showToast(R.string.network_general_error);
			return;
		}
		// Parsed from showSize; an unparsable size counts as 0 MB and so passes both checks below.
		double fileSize = getSizeMb(info); // 文件大小M

		boolean enough = hasEnoughStorage(fileSize);
		if(!enough) {
			APP.showDialog_OK(APP.getString(R.string.no_storage),
				APP.getString(R.string.storage_not_min_freeSpcae),
				null,
				null);
			return;
		} else if(net != 3 && fileSize > WIFI_THRESHOLD_MB && info.progress.status != 1) {
			APP.showDialog(APP.getString(R.string.download),
				APP.getString(R.string.apk_download_tips),
				R.array.apk_download_wifi_tips,
				new IDefaultFooterListener() {
					@Override
					public void onEvent(int type, Object objMsg) {
						// Event type 11 carries the file path passed as the dialog's last
						// argument; any other event leaves the task registered but not started.
						if(type == 11) {
							String filePath = (String) objMsg;
							PluginAutoDownloader.startDownload(filePath);
						}

					}
				},
				info.progress.filePath);
			return;
		}
		startDownloadTask(info.progress.filePath);
		return;
	}

	/**
	 * All four must hold: the auto-download font setting is on, an app context exists, the net
	 * type is 3, and the KEY_OPENED_READ_PAGE flag is set.
	 */
	public static boolean isAutoDownloadAllowed() {
		if(!ConfigMgr.getInstance().getGeneralConfig().mAutoDownloadFont) {
			return false;
		}
		if(APP.getAppContext() == null) {
			return false;
		}
		if(Device.getNetType() != 3) {
			return false;
		}
		if(!SPHelperTemp.getInstance().getBoolean("KEY_OPENED_READ_PAGE", false)) {
			return false;
		}
		return true;
	}

	/**
	 * Reads a size string with a unit suffix, ignoring case. An m or mb suffix is taken as MB, a k
	 * or kb suffix is divided by 1024, and any other suffix gives 0. Example: "512K" becomes 0.5
	 * and "10mb" becomes 10. A bad number throws NumberFormatException.
	 */
	public static double parseSizeMb(String sizeStr) {
		if(StringUtil.isNullOrEmpty(sizeStr))
			return 0;
		sizeStr = sizeStr.toLowerCase();
		if(sizeStr.endsWith("m")) {
			return Double.parseDouble(sizeStr.substring(0, sizeStr.length() - 1));
		} else if(sizeStr.endsWith("mb")) {
			return Double.parseDouble(sizeStr.substring(0, sizeStr.length() - 2));
		} else if(sizeStr.endsWith("k")) {
			return Double.parseDouble(sizeStr.substring(0, sizeStr.length() - 1)) / 1024;
		} else if(sizeStr.endsWith("kb")) {
			return Double.parseDouble(sizeStr.substring(0, sizeStr.length() - 2)) / 1024;
		} else {
			return 0;
		}
	}

	/**
	 * Wraps parseSizeMb so that any failure, including a null task, yields 0.
	 */
	public static double getSizeMb(DownloadTask info) {
		double fileSize = 0;
		try {
			fileSize = parseSizeMb(info.showSize);
		} catch (Exception e) {
		}
		return fileSize;
	}

	/**
	 * The comparison is strict: free space exactly equal to the file size counts as not enough.
	 */
	public static boolean hasEnoughStorage(double fileSize) {
		double minLimit = fileSize;
		double free = StorageUtils.getStorageFreeMb();
		return free > minLimit;
	}

	/**
	 * Requests the type 10 list; on completion the tasks go to startDownloadList and KEY_FONT_LIST
	 * is set, which scheduleFontDownloadDelayed reads to decide whether to reload.
	 */
	public static void loadFontList() {
		DownloadListLoader mListLoader = new DownloadListLoader(new DownloadListLoader.LoadFinishListener() {
			@Override
			public void onLoadFinish(int loadType, final ArrayList<DownloadTask> downloadList) {
				startDownloadList(downloadList);
				SPHelperTemp.getInstance().setBoolean("KEY_FONT_LIST", true);
			}
		});
		mListLoader.loadDownloadList(10, false);
	}

	/**
	 * 处理自动下载的项目
	 */
	public static final void parseAutoDownload(final String response) {
		// Any exception, such as malformed JSON or a bad entry, ends processing silently, skipping
		// later entries and the startAutoDownload call.
		try {
			LOG.I("LOG", "onParserAutoDownload:" + response);
			if(StringUtil.isNullOrEmpty(response)) {
				return;
			}
			final JSONArray jsonArray = new JSONArray(response);
			int length = jsonArray.length();
			JSONObject json = null;
			for (int i = 0; i < length; i++) {
				json = jsonArray.getJSONObject(i);
				String tsStart = json.optString("startTime", "");
				String tsEnd = json.optString("endTime", "");
				int switchStat = json.optInt("autoDswitch", 1);
				// The time window is checked only for entries with autoDswitch 1 and a non-empty
				// startTime; other entries are processed whatever the current time.
				if(switchStat == 1 && !tsStart.equalsIgnoreCase("")) {
					long nStartTime = DATE.getDateLong(tsStart);
					long nEndTime = DATE.getDateLong(tsEnd);
					long nCurTime = System.currentTimeMillis();
					if((nCurTime < nStartTime) || (nCurTime > nEndTime)) {
						continue;
					}
				}
				JSONObject appData = json.optJSONObject("AppData");
				DownloadTask info = DownloadTaskParser.fromInstallJson(appData, json.optString("Url", ""));
				info.silent = switchStat == 1 ? true : false; // autoDswitch
																// ==1自动下载

				// 关闭开关的时候，只保留列表中已有的任务
				// 打开开关的时候自动添加任务
				boolean addable = switchStat == 1;
				// With the switch off, an entry is re-added only when the manager already holds a
				// task for its save path, so no new task is created.
				if(!addable) {
					DownloadTask item = FileDownloadManager.getInstance().getProperty(info.getSavePath());
					addable = (item != null);
				}
				if(addable || info.silent) {
					FileDownloadManager.getInstance().add(info);
				}
			}
			// Runs once after all entries are queued, so the storage check sees the whole list.
			startAutoDownload();
		} catch (Exception e) {
		}
	}

	/**
	 * 插件升级处理
	 */
	public static final void parsePluginUpdates(final String response) {
		// Failures such as a non-numeric version end the loop silently, and verifyAutoDownloads is
		// then not called.
		try {
			if(StringUtil.isNullOrEmpty(response)) {
				return;
			}
			final JSONArray jsonArray = new JSONArray(response);
			int length = jsonArray.length();
			JSONObject json = null;
			for (int i = 0; i < length; i++) {
				json = jsonArray.getJSONObject(i);
				String id = json.optString("type", "");
				String version = json.optString("version", "");
				String downloadtype = json.optString("downloadType", "");
				String updateUrl = json.optString("downloadUrl", "");

				ConcurrentHashMap<String, PluginInfo> m_plugin = PluginManager.getInstalledPlugin();
				HashMap<String, Double> defaultPlugin = PluginManager.getDefaultPlugin();
				if(m_plugin != null) {
					PluginInfo info = m_plugin.get(id);
					// Example: with 3.0 installed, a server version of "3.0" skips the entry,
					// while "3.1" goes on to the default-plugin check.
					if(info != null && info.getVersion() >= Double.valueOf(version)) {
						continue;
					}
				}
				if(defaultPlugin != null) {
					Double defaultVersion = defaultPlugin.get(id);
					if(defaultVersion != null && defaultVersion.doubleValue() >= Double.valueOf(version)) {
						continue;
					}
				}

				DownloadExtra extra = new DownloadExtra();
				extra.put("downloadtype", downloadtype);
				String savePath = PluginUtil.getZipPath(id);
				String diffUrl = json.optString("diffUrl", "");
				// When a diffUrl is present, the diff is downloaded to the diff zip path and the
				// full URL is kept in extra under updateURL; redownloadDiff falls back to that URL
				// when patching fails.
				if(!TextUtils.isEmpty(diffUrl)) {
					extra.put("updateURL", updateUrl);
					savePath = PluginUtil.getDiffZipPath(id);
					updateUrl = diffUrl;
					extra.put("isDiffUpdate", "true");
				}
				// The plugin directory must exist before the task writes its file into it.
				FILE.createDir(PluginUtil.getPlugDir(id));
				DownloadTask info = new DownloadTask(8, savePath, 0, updateUrl, "", id, "", "", "", "", Double.valueOf(version), "", true,
						extra);
				info.silent = true;
				FileDownloadManager.getInstance().add(info);
			}
			// Checks the queued type 8 tasks right away; this also starts those not yet at status
			// 1.
			verifyAutoDownloads();
		} catch (Exception e) {
		}
	}

	/**
	 * Toggles the task: if it is at status 1 it is paused, otherwise it goes through the prompting
	 * download path.
	 */
	final public static synchronized void downloadOrPause(final Context ctx, final DownloadTask info) {
		if(info == null) {
			return;
		}
		String savePath = info.getSavePath();
		DownloadTask property = FileDownloadManager.getInstance().getProperty(savePath);
		if(property != null && property.progress.status == 1) {
			FileDownloadManager.getInstance().pause(savePath);
		} else {
			downloadWithPrompt(ctx, info);
		}
	}

	public static void redownloadDiff(DownloadTask task) {
		FileDownloadManager.getInstance().cancel(task.getSavePath(), true);
		// The new task shares this extra, so removing isDiffUpdate makes verifyAutoDownloads treat
		// it as a full download.
		task.extra.remove("isDiffUpdate");
		DownloadTask info = new DownloadTask(8, PluginUtil.getZipPath(task.pluginId), 0, task.extra.get("updateURL"), "", task.pluginId,
				"", "", "", "", task.version, "", true, task.extra);
		info.silent = true;
		FileDownloadManager.getInstance().add(info);
		// Running verification again starts the new full-zip task.
		verifyAutoDownloads();
	}

	/**
	 * 开始自动插件的下载
	 */
	public final static void startAutoDownload() {
		LOG.I("LOG", "startAutoDownload startAutoDownload");
		// The type 8 plugin tasks are verified first; the type 6 list is handled after that.
		verifyAutoDownloads();
		ArrayList<DownloadTask> list = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(6);
		int size = list == null ? 0 : list.size();
		DownloadTask info = null;
		double sum = 0;
		int downloadType = Device.getNetType();
		for (int i = 0; i < size; ++i) {
			info = list.get(i);
			DownloadExtra extra = info.extra;
			// A task counts toward the space check if the net type is 3, or if its extra allows
			// mobile download and its save path ends in .diff; other tasks at status 1 are paused.
			if((extra != null && extra.allowMobileDownload() && info.getSavePath().endsWith(".diff")) || downloadType == 3) {
				sum += getSizeMb(info);
			} else {
				//非wifi不能下载，处于下载状态，暂停
				if(info.progress.status == 1) {
					FileDownloadManager.getInstance().pause(info.getSavePath());
				}
			}
		}
		// The eligible sizes must fit in free space together; otherwise nothing in the list is
		// started.
		boolean something = StorageUtils.hasFreeSpace(sum);
		if(sum != -1 && something) {
			Context context = APP.getAppContext();
			if(context == null) {
				return;
			}
			String savePath = null;
			for (int i = 0; i < size; ++i) {
				info = list.get(i);
				savePath = info.getSavePath();
				// && binds tighter than ||, so this reads: the file is absent and (it is a
				// mobile-allowed .diff, or the net type is 3).
				if((!FILE.isExist(savePath)) && (info.extra.allowMobileDownload() && savePath.endsWith(".diff") || downloadType == 3)) { // 不存在文件 
					// Also skipped: tasks at status 1, .diff tasks whose base file (the path
					// without .diff) already exists, and tasks whose package version is already
					// installed.
					if(info.progress.status != 1 // 没添加过
							&& (!(savePath != null && savePath.endsWith(".diff") && FILE.isExist(savePath.substring(0, savePath.lastIndexOf(".diff"))))) // diff对应的文件不存在
							&& !PackageUtils.isVersionInstalled(context, info.extra.getPackageName(), info.extra.getVersionCode())) {
						startDownloadTask(savePath);
					}
				}
			}
		}
	}

	/**
	 * 验证自动下载的文件
	 */
	public final static void verifyAutoDownloads() {
		// For each type 8 plugin task, installs a finished file that passes the version checks,
		// then either cancels or starts the task.
		ArrayList<DownloadTask> list = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(8);
		int size = list == null ? 0 : list.size();
		DownloadTask info = null;
		String savePath = null;
		if(APP.getAppContext() == null) {
			return;
		}
		// -1.0 means no installed or no default plugin, so any positive task version beats it.
		Double pluginInstallVersion = -1.0;
		Double pluginVersion = -1.0;
		boolean doCancel = false;
		for (int i = 0; i < size; ++i) {
			info = list.get(i);
			savePath = info.getSavePath();
			pluginInstallVersion = -1.0;
			pluginVersion = -1.0;
			if(PluginManager.getInstalledPlugin().containsKey(info.pluginId)) {
				PluginInfo pluginInfo = (PluginInfo) PluginManager.getInstalledPlugin().get(info.pluginId);
				pluginInstallVersion = pluginInfo.getVersion();
			}
			if(PluginManager.getDefaultPlugin().containsKey(info.pluginId)) {
				pluginVersion = (Double) PluginManager.getDefaultPlugin().get(info.pluginId);
			}
			doCancel = false;
			// On the diff path, the patch is applied to the APK path to produce the full zip path,
			// then the diff file is deleted.
			if(!TextUtils.isEmpty(info.extra.get("isDiffUpdate"))) {
				if(FILE.isExist(savePath)) {
					PatchUtil.patch(PluginUtil.getAPKPath(info.pluginId), PluginUtil.getZipPath(info.pluginId), savePath);
					FILE.deleteFileSafe(new File(info.getSavePath()));
					if(FILE.isExist(PluginUtil.getZipPath(info.pluginId))) {
						PackageInfo packageInfo = IreaderApplication.getInstance().getPackageManager().getPackageArchiveInfo(PluginUtil.getZipPath(info.pluginId), PackageManager.GET_META_DATA);
						// A patched zip that the package manager cannot read as an archive is
						// deleted and a full download is queued. The return ends this pass, so the
						// remaining tasks are left for the next call.
						if(packageInfo == null || packageInfo.applicationInfo == null) {
							FILE.deleteFileSafe(new File(PluginUtil.getZipPath(info.pluginId)));
							redownloadDiff(info);
							return;
						}
					} else {
						redownloadDiff(info);
						return;
					}
					PluginBase plugin = (PluginBase) PluginFactory.createPlugin(info.pluginId);
					PluginInfo infoPlugin = plugin.getPluginInfo();
					// 合并后的插件版本不满足要求时删除文件
					if(!((infoPlugin != null) && (infoPlugin.getVersion() >= info.version) && (infoPlugin.getVersion() > pluginVersion) && (infoPlugin.getVersion() > pluginInstallVersion))) {
						FILE.deleteFileSafe(new File(PluginUtil.getZipPath(info.pluginId)));
					} else {
						PluginInstallManager.getInstance().install(plugin, info);
						// A task whose plugin was installed is cancelled below rather than
						// restarted.
						doCancel = true;
					}
				}
			} else {
				if(FILE.isExist(savePath)) {
					PluginBase plugin = (PluginBase) PluginFactory.createPlugin(info.pluginId);
					PluginInfo infoPlugin = plugin.getPluginInfo();
					// 下载的插件版本不满足要求时删除文件
					if(!((infoPlugin != null) && (infoPlugin.getVersion() >= info.version) && (infoPlugin.getVersion() > pluginVersion) && (infoPlugin.getVersion() > pluginInstallVersion))) {
						FILE.deleteFileSafe(new File(savePath));
					} else {
						PluginInstallManager.getInstance().install(plugin, info); // 安装插件
						doCancel = true;
					}
				}
			}
			// 服务端插件版本不高于已安装或默认插件版本时，取消此次下载
			if((info.version > pluginInstallVersion) && (info.version > pluginVersion)) {

			} else {
				// Example: a task at version 2.0 with 2.0 installed is cancelled, even if nothing
				// was downloaded.
				doCancel = true;
			}
			if(doCancel) {
				FileDownloadManager.getInstance().cancel(info.getSavePath(), true);
			} else {
				// 未下载完继续下载
				if(info.progress.status != 1) { // 没添加过
					// Tasks kept and not at status 1 are started again so an unfinished download
					// resumes.
					startDownloadTask(savePath);
				}
			}
		}
	}

	/**
	 * For fonts: without the loaded flag the list is fetched; with it, stored type 10 tasks are
	 * started, or the list is fetched again if none are stored. Type 7 tasks are then started, or
	 * fetched only on net type 3 when none are stored.
	 */
	public static final void autoDownloadOnStart(boolean fontListLoaded) {
		if(!fontListLoaded) {
			loadFontList();
		} else {
			ArrayList<DownloadTask> fontList = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(10);
			int fontListSize = fontList == null ? 0 : fontList.size();
			if(fontListSize == 0) {
				loadFontList();
			} else {
				startDownloadItems(fontList);
			}
		}

		ArrayList<DownloadTask> list = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(7);
		int size = list == null ? 0 : list.size();
		if(size == 0) {
			int downloadType = Device.getNetType();
			if(downloadType != 3) {
				return;
			}
			DownloadListLoader mListLoader = new DownloadListLoader(new DownloadListLoader.LoadFinishListener() {
				@Override
				public void onLoadFinish(int loadType, final ArrayList<DownloadTask> downloadList) {
					startDownloadList(downloadList);
				}
			});
			mListLoader.loadDownloadList(7, true);
		} else {
			startDownloadItems(list);
		}
	}

	/**
	 * 3 * 60 * 1000 = 180000 ms, three minutes.
	 */
	public final static void scheduleFontDownload() {
		// 延时3分钟
		scheduleFontDownloadDelayed(3 * 60 * 1000);
	}

	public static final void scheduleFontDownloadDelayed(final int delayMsec) {
		// Until a font list has loaded once, any stored type 10 tasks are cancelled, so the
		// delayed run fetches a fresh list.
		final boolean fontListLoaded = SPHelperTemp.getInstance().getBoolean("KEY_FONT_LIST", false);
		if(!fontListLoaded) {
			ArrayList<DownloadTask> fontList = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(10);
			if(fontList != null && fontList.size() > 0) {
				for (int i = 0; i < fontList.size(); i++) {
					DownloadTask task = fontList.get(i);
					if(task != null && task.progress != null) {
						FileDownloadManager.getInstance().cancel(task.progress.filePath, true, false);
					}
				}
			}
		}
		// The cancellation above happens even when auto download is not allowed.
		if(!isAutoDownloadAllowed()) {
			return;
		}
		Handler mainHandler = IreaderApplication.getInstance().getMainHandler();
		Runnable runn = new Runnable() {
			@Override
			public void run() {
				LOG.E("字体", "开始下载");
				autoDownloadOnStart(fontListLoaded);
			}
		};
		// The runnable uses the fontListLoaded value read at scheduling time, not at run time.
		mainHandler.postDelayed(runn, delayMsec);
	}

	/**
	 * 开始下载任务
	 */
	public static void startDownloadTask(String filePath) {
		// Needs both an app context and a task registered under filePath; otherwise nothing
		// happens.
		Context context = APP.getAppContext();
		DownloadTask info = FileDownloadManager.getInstance().getProperty(filePath);
		if(context != null && info != null) {
			FileDownloadManager.getInstance().start(info.progress.filePath);
			openPluginIfReady(info);
		}
	}

	/**
	 * Drops null entries and marks type 10 tasks whose file already exists with status 4. Nothing
	 * starts unless the net type is 3.
	 */
	public static void startDownloadItems(ArrayList<DownloadTask> list) {
		ArrayList<DownloadTask> filteredList = new ArrayList<DownloadTask>();
		int listSize = list == null ? 0 : list.size();
		DownloadTask task;
		for (int i = 0; i < listSize; ++i) {
			task = list.get(i);
			if(task == null) {
				continue;
			}
			if(task.type == 10) {
				if(FILE.isExist(task.getSavePath())) {
					task.progress.status = 4;
				}
			}
			filteredList.add(task);
		}
		list = filteredList;
		int downloaType = Device.getNetType();
		if(downloaType != 3) {
			return;
		}
		int size = list.size();
		double sum = 0;
		// Only files not yet on disk add to the space sum; a task at status 1 whose file already
		// exists is paused.
		for (int i = 0; i < size; ++i) {
			task = list.get(i);
			if(!FILE.isExist(task.getSavePath())) {
				sum += getSizeMb(task);
			} else {
				if(task.progress.status == 1) {
					FileDownloadManager.getInstance().pause(task.getSavePath());
				}
			}
		}
		boolean something = StorageUtils.hasFreeSpace(sum);
		if(sum != -1 && something) {
			for (int i = 0; i < size; ++i) {
				task = list.get(i);
				int type = task.type;
				// Only type 10 and type 7 tasks are started here; other types in the list only
				// count toward the space sum.
				if((type == 10 || type == 7) && (!FILE.isExist(task.getSavePath()))) {
					if(task.progress.status != 1) {
						fontDownloadStarted = true;
						startDownloadTask(task.getSavePath());
					}
				}
			}
		}
	}

	/**
	 * @param info 下载任务
	 */
	public static void openPluginIfReady(DownloadTask info) {
		// Opens the plugin download screen on the current activity, only for non-silent tasks
		// whose extra reports is2Manager.
		if(info != null) {
			DownloadExtra extra = info.extra;
			if(extra != null && extra.is2Manager()) {
				if(!info.silent) {
					Plugin.startDownload(APP.getCurrActivity(), null);
				}
			}
		}
	}
}
