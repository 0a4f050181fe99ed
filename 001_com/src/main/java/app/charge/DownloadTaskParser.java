/*
 * Turns download requests from several sources (an Android Bundle, two JSON shapes, a custom URI
 * and a compact JSON string) into DownloadTask objects of type 6, with the target path taken from
 * FileDownloadConfig. Each builder rejects a file name that is not a single path segment before it
 * creates the task. Each builder also fills a DownloadExtra with a report URL, package name,
 * version data and three flags. Missing or malformed input leads to a null result, an empty string
 * or a silent return. Only handleDownloadUri starts a download itself, handing the finished task
 * to PluginAutoDownloader.
 */
package app.charge;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.download3.PluginAutoDownloader;
import app.launch.OnlineNavigator;
import app.util.StringUtil;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;

import download.list.DownloadExtra;
import download.list.DownloadTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTaskParser {
	/**
	 * The file name is joined onto the configured download directory by FileDownloadConfig.
	 */
	public static final String downloadPath(String filename) {
		return FileDownloadConfig.getDownloadFullPath(filename);
	}

	/**
	 * Accepts only a name that stays one path segment: "a.apk" passes, while "x/a.apk",
	 * "x\\a.apk", "." and ".." fail, so the joined path cannot leave the download directory.
	 */
	private static boolean isPlainFileName(String filename) {
		if (filename == null) {
			return false;
		}
		return filename.indexOf('/') < 0 && filename.indexOf('\\') < 0
				&& !filename.equals(".") && !filename.equals("..");
	}

	/**
	 * Reads string extras by fixed keys; a null bundle, an invalid URL or file name, or a name
	 * with a path separator yields null.
	 */
	public static final DownloadTask fromBundle(Bundle bundle) {
		if (bundle == null)
			return null;
		try {
			String url = bundle.getString("URL");
			String filename = bundle.getString("FileName");
			String pkgName = bundle.getString("PackageName");
			String name = bundle.getString("ShowName");
			String thumbUrl = bundle.getString("IconURL");
			String fileSize = bundle.getString("ApkSize");
			String id = bundle.getString("Id");
			// Both the URL and the file name must pass StringUtil.isInvalid before the separator
			// check runs.
			boolean invalid_param = StringUtil.isInvalid(url)
					|| StringUtil.isInvalid(filename);
			if (invalid_param || !isPlainFileName(filename)) {
				return null;
			}
			String downPath = downloadPath(filename);

			// The report URL is derived from the "Id" extra, and the raw id is also kept under
			// "appId" so later code can read it directly.
			String appid = JsActionHandler.buildApkReportUrl(id);
			DownloadExtra extra = new DownloadExtra();
			extra.fillParams(appid, pkgName, "", 0, false, true, true);
			extra.put("appId", id);
			// This constructor takes the size string and a 0.0 progress value; the extra is
			// attached afterwards instead of being passed in.
			DownloadTask task = new DownloadTask(6, downPath, url,
					thumbUrl, filename, fileSize, 0.0, name, true);
			task.extra = extra;
			return task;
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Unlike the other builders, the report URL is read directly from "callback_url" and the
	 * version fields come from the JSON.
	 */
	public static final DownloadTask fromDownloadJson(JSONObject json) {
		try {
			// getString throws when "downloadurl" or "filename_apk" is missing; the broad catch
			// below turns that, or a null json, into null.
			String url = json.getString("downloadurl");
			String filename = json.getString("filename_apk");
			String name = json.optString("softname");
			String pkgName = json.optString("packagename");
			int versionCode = json.optInt("versioncode");
			String thumbUrl = json.optString("softicon");
			String fileSize = json.optString("size");
			String descrpt = json.optString("introduce");
			String reportUrl = json.optString("callback_url");
			String version = json.optString("version");
			DownloadExtra extra = new DownloadExtra();
			extra.fillParams(reportUrl, pkgName, version, versionCode, false,
					true, true);
			// The name check runs after the extra is built, so an invalid name simply discards
			// that extra.
			if (!isPlainFileName(filename)) {
				return null;
			}
			String downPath = downloadPath(filename);
			DownloadTask task = new DownloadTask(6,
					downPath, 0, url, thumbUrl, filename, fileSize, "", "", descrpt,
					versionCode, name, true, extra);
			return task;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The URL comes from the caller, and the JSON supplies only metadata and the two trailing
	 * flags.
	 */
	public static final DownloadTask fromInstallJson(JSONObject json,
			String url) {
		try {
			String fileName = json.optString("ApkName", "");
			String name = json.optString("ShowName", "");
			String imageUrl = json.optString("IconUrl", "");
			String size = json.optString("ApkSize", "");
			int versionCode = json.optInt("versioncode");
			String packageName = json.optString("ApkPackageName", "");
			// "IsInstall" defaults to "1" and "Is2Manager" to "", so when both keys are absent the
			// install flag is true and the other flag is false.
			String isInstall = json.optString("IsInstall", "1");
			String isWrite = json.optString("Is2Manager", "");
			String platformId = json.optString("id", "");
			String version = json.optString("version");
			if (!isPlainFileName(fileName)) {
				return null;
			}
			String downPath = downloadPath(fileName);

			String appid = JsActionHandler.buildApkReportUrl(platformId);
			DownloadExtra extra = new DownloadExtra();
			extra.fillParams(appid, packageName, version, versionCode, false,
					isInstall.equals("1"), isWrite.equals("1"));
			extra.put("appId", platformId);

			DownloadTask task = new DownloadTask(6, downPath,
					0, url, imageUrl, fileName, size, "", "", "", versionCode,
					name, true, extra);
			return task;
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Parses query parameters from the URI; type 1 opens the market page, and any other type
	 * downloads the file after prompting.
	 */
	public static final void handleDownloadUri(Activity context, String uriPath) {
		if (StringUtil.isEmpty(uriPath)) {
			return;
		}
		try {
			Uri uri = Uri.parse(uriPath);
			String id = uri.getQueryParameter("id");
			String typeStr = uri.getQueryParameter("type");
			String url = uri.getQueryParameter("appurl");
			String name = uri.getQueryParameter("appname");
			String filename = uri.getQueryParameter("filename");
			String pkgName = uri.getQueryParameter("packagename");
			String thumbUrl = uri.getQueryParameter("softicon");
			String versionCodeStr = uri.getQueryParameter("versionCode");
			// A missing or non-numeric "type" throws NumberFormatException, which the catch below
			// ends with a silent return.
			int type = Integer.parseInt(typeStr);
			if (type == 1) {
				OnlineNavigator.openWebPage(context, URL.URL_MARKET, true);
			} else {
				if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filename)
						|| !isPlainFileName(filename)) {
					return;
				}
				String downPath = downloadPath(filename);
				DownloadTask task = new DownloadTask(6, downPath,
						url, thumbUrl, filename, "", -1.0,
						name, true);
				String appid = JsActionHandler.buildApkReportUrl(id);
				// An absent versionCode becomes -1; a non-numeric one ends the method through the
				// same NumberFormatException catch.
				int versionCode = StringUtil.isEmpty(versionCodeStr) ? -1
						: Integer.parseInt(versionCodeStr);
				DownloadExtra extra = new DownloadExtra();
				// The last flag is true only for type 2, so type 3, for example, sets it to false.
				extra.fillParams(appid, pkgName, "", versionCode, false, true,
						type == 2);
				extra.put("appId", id);
				task.extra = extra;
				PluginAutoDownloader.downloadWithPrompt(context, task);
			}
		} catch (NullPointerException e) {
			return;
		} catch (NumberFormatException e) {
			return;
		}
	}

	/**
	 * Returns the "url" field of a JSON string, or "" when the content is empty, is not valid
	 * JSON, or lacks the key.
	 */
	public static String extractUrl(String content) {
		String extraUrl = "";
		if (TextUtils.isEmpty(content)) {
			return extraUrl;
		}
		try {
			JSONObject json = new JSONObject(content);
			extraUrl = json.optString("url", "");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return extraUrl;
	}

	/**
	 * Reads the short keys url, file, pk, name, icon, size and appid, and applies the same checks
	 * as fromBundle.
	 */
	public static final DownloadTask fromJsonUrl(String jsonUrl) {
		if (StringUtil.isEmpty(jsonUrl)) {
			return null;
		}
		DownloadTask task = null;
		try {
			JSONObject json = new JSONObject(jsonUrl);
			String url = json.optString("url");
			String filename = json.optString("file");
			String pkgName = json.optString("pk");
			String name = json.optString("name");
			String thumbUrl = json.optString("icon");
			String fileSize = json.optString("size");
			String pid = json.optString("appid");

			if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filename)
					|| StringUtil.isInvalid(url) || StringUtil.isInvalid(filename)
					|| !isPlainFileName(filename)) {
				return null;
			}
			String downPath = downloadPath(filename);
			String appid = JsActionHandler.buildApkReportUrl(pid);
			DownloadExtra extra = new DownloadExtra();
			extra.fillParams(appid, pkgName, "", 0, false, true, true);
			extra.put("appId", pid);
			task = new DownloadTask(6, downPath, url,
					thumbUrl, filename, fileSize, 0.0,
					name, true);
			task.extra = extra;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			return null;
		}
		return task;
	}
}
