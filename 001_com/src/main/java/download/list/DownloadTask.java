/*
 * Describes one download: its type, urls, version, checksum and display text, a DownloadInfo2
 * record holding save path, status and size, and optional DownloadExtra attributes. When no save
 * path is given, the constructors fall back to FileDownloadConfig.getDownloadFullPath(id), and
 * they stamp the start time. parseFromJson rebuilds a task from the fields toJsonString writes.
 * toBaseJson adds file name, status, size and url, and toBaseExtJson nests that with the extra map
 * under Base and Ext. equals compares plugin ids only.
 */
package download.list;

import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.FILE;

import app.download.DownloadInfo2;

import java.io.Serializable;

import org.json.JSONObject;

public class DownloadTask implements Serializable {
    public static final String KEY_BASE = "Base";
    public static final String KEY_EXT = "Ext";
    public static final String KEY_TYPE = "Type";
    public static final String KEY_URL = "Url";
    public static final String KEY_ICON_URL = "IconUrl";
    public static final String KEY_SHOW_STATUS = "ShowStatus";
    public static final String KEY_DOWNLOAD_STATUS = "DownloadStatus";
    public static final String KEY_FILE_SIZE = "FileSize";
    public static final String KEY_FILE_NAME = "FileName";
    public static final String KEY_SHOW_SIZE = "ShowSize";
    public static final String KEY_APPLY_VERSION = "ApplyVersion";
    public static final String KEY_CRC = "CRC";
    public static final String KEY_INTRODUCE = "Introduce";
    public static final String KEY_VERSION = "Version";
    public static final String KEY_NAME = "Name";
    public static final String KEY_IS_RANGE = "isRange";
    public static final String KEY_CATEGORY = "Category";
    public static final String KEY_PREVIEW_IMG = "PreviewImg";

    public final static int TYPE_PLUGIN_CANCEL = 6;
    public final static int TYPE_PLUGIN_DONE = 7;
    public final static int STATUS_INSTALLING = 8;
    public final static int STATUS_UPDATING = 9;
    public final static int TYPE_PLUGIN = 2;// 皮肤资源包
    public final static int TYPE_FREE = 10;
    public final static int TYPE_PLUGIN_INSTALL = 17;

    /**
     * Serialized tasks stay readable by this class only while this value is unchanged.
     */
    public static final long serialVersionUID = -4090033680016780124L;
    public static final int BUFFER_SIZE = 4096;
    public String applyVersion;
    public String crc;
    public String introduce;
    /**
     * Owns save path, status and total size; getSavePath, toBaseJson and the install logic read
     * from it, and copyFrom leaves it untouched.
     */
    public DownloadInfo2 progress;
    public double version;
    public String pluginId;
    public String name;
    public String url;
    public String iconUrl;
    public int type;
    public String showSize;
    public boolean isRange;
    /**
     * Set once, at construction, to the current wall-clock milliseconds.
     */
    public long startTime;
    /**
     * May be null; toBaseExtJson writes an empty object in that case.
     */
    public DownloadExtra extra;
    public boolean silent;
    public boolean showStatus;
    public String category;
    public String previewImg;
    /**
     * Only the seventeen-argument constructor and copyFrom set this; other constructors leave it
     * 0.
     */
    public int priority;

    /**
     * Delegates to the fourteen-argument constructor with state 0, empty applyVersion, crc and
     * introduce, and no extra. The last argument fills isRange; silent stays false.
     */
    public DownloadTask(int type, String savePath, String url, String iconUrl, String id, String size, double version, String name, boolean isSile) {
        this(type, savePath, 0, url, iconUrl, id, size, "", "", "", version, name, isSile, null);
    }

    public DownloadTask(int type, String savePath, int state, String url, String iconUrl, String id, String size, String applyVersion, String crc, String introduce, double version, String name, boolean isRange, DownloadExtra extra, String category, String previewImg, int priority) {
        this.type = type;
        this.url = url;
        this.iconUrl = iconUrl;
        this.pluginId = id;
        this.showSize = size;
        this.applyVersion = applyVersion;
        this.crc = crc;
        this.introduce = introduce;
        this.version = version;
        this.name = name;
        this.isRange = isRange;
        this.showStatus = true;
        this.extra = extra;
        this.category = category;
        this.previewImg = previewImg;
        // A null or empty path is replaced by the default download location for id, so every task
        // has a save path.
        if (savePath == null || savePath.equals("")) {
            savePath = FileDownloadConfig.getDownloadFullPath(id);
        }
        progress = new DownloadInfo2(savePath, url, state, isRange, true);
        startTime = System.currentTimeMillis();
        this.priority = priority;
    }

    /**
     * Same as the constructor above except that priority is left at 0.
     */
    public DownloadTask(int type, String savePath, int state, String url, String iconUrl, String id, String size, String applyVersion, String crc, String introduce, double version, String name, boolean isRange, DownloadExtra extra, String category, String previewImg) {
        this.type = type;
        this.url = url;
        this.iconUrl = iconUrl;
        this.pluginId = id;
        this.showSize = size;
        this.applyVersion = applyVersion;
        this.crc = crc;
        this.introduce = introduce;
        this.version = version;
        this.name = name;
        this.isRange = isRange;
        this.showStatus = true;
        this.extra = extra;
        this.category = category;
        this.previewImg = previewImg;
        if (savePath == null || savePath.equals("")) {
            savePath = FileDownloadConfig.getDownloadFullPath(id);
        }
        progress = new DownloadInfo2(savePath, url, state, isRange, true);
        startTime = System.currentTimeMillis();
    }

    public DownloadTask(int type, String savePath, int state, String url, String iconUrl, String id, String size, String applyVersion, String crc, String introduce, double version, String name, boolean isRange, DownloadExtra extra) {
        // category and previewImg are passed as null.
        this(type, savePath, state, url, iconUrl, id, size, applyVersion, crc, introduce, version, name, isRange, extra, null, null);
    }

    /**
     * Returns null when Type is missing or not an int, because getInt throws and the catch
     * swallows it; every other field has a default. Url and id are passed as "", so url and
     * pluginId stay empty and the save path comes from getDownloadFullPath(""). Example:
     * {"Type":2,"ShowStatus":0} gives type 2, showStatus false, version 0.0, isRange true and the
     * category from the default-category string resource.
     */
    static public DownloadTask parseFromJson(JSONObject obj) {
        try {
            int type = obj.getInt(KEY_TYPE);
            String iconUrl = obj.optString(KEY_ICON_URL, "");
            int showStatus = obj.optInt(KEY_SHOW_STATUS, 1);
            String showSize = obj.optString(KEY_SHOW_SIZE, "");
            String appVer = obj.optString(KEY_APPLY_VERSION, "");
            String crc = obj.optString(KEY_CRC, "");
            String introduce = obj.optString(KEY_INTRODUCE, "");
            double ver = obj.optDouble(KEY_VERSION, 0.0);
            String name = obj.optString(KEY_NAME, "");
            boolean isRange = obj.optBoolean(KEY_IS_RANGE, true);
            String category = obj.optString(KEY_CATEGORY, APP.getString(R.string.theme_default_category));
            String previewImg = obj.optString(KEY_PREVIEW_IMG, "");
            DownloadTask task = new DownloadTask(type, "", 0, "", iconUrl, "", showSize, appVer, crc, introduce, ver, name, isRange, null, category, previewImg);
            // Status is set to 0 again after construction, whatever DownloadInfo2 started with.
            task.progress.status = 0;
            task.showStatus = showStatus == 1;
            return task;
        } catch (Exception e) {
            return null;
        }

    }

    public String getSavePath() {
        if (progress == null) {
            return "";
        }
        return progress.filePath;
    }

    public boolean isDownloaded() {
        boolean isDown = FILE.isExist(FileDownloadConfig.getDownloadFullPath(pluginId));
        if (!isDown || TextUtils.isEmpty(crc) || !crc.equals("0")) {
        }
        return true;
    }

    /**
     * Metadata is copied by reference, so both tasks share one DownloadExtra. type, progress and
     * startTime are kept, so this task keeps its own save path and status. A null source is
     * ignored.
     */
    public void copyFrom(DownloadTask fileDowwnload) {
        if (fileDowwnload == null) {
            return;
        }
        silent = fileDowwnload.silent;
        isRange = fileDowwnload.isRange;
        url = fileDowwnload.url;
        applyVersion = fileDowwnload.applyVersion;
        crc = fileDowwnload.crc;
        iconUrl = fileDowwnload.iconUrl;
        introduce = fileDowwnload.introduce;
        name = fileDowwnload.name;
        showSize = fileDowwnload.showSize;
        extra = fileDowwnload.extra;
        pluginId = fileDowwnload.pluginId;
        version = fileDowwnload.version;
        showStatus = fileDowwnload.showStatus;
        category = fileDowwnload.category;
        previewImg = fileDowwnload.previewImg;
        priority = fileDowwnload.priority;
    }

    /**
     * Writes only the fields parseFromJson reads back; pluginId, url, progress and extra are left
     * out. A NaN or infinite version makes put throw, which gives "".
     */
    public String toJsonString() {
        try {
            JSONObject obj = new JSONObject();
            obj.put(KEY_TYPE, type);
            obj.put(KEY_ICON_URL, iconUrl);
            obj.put(KEY_SHOW_STATUS, showStatus ? 1 : 0);
            obj.put(KEY_SHOW_SIZE, showSize);
            obj.put(KEY_APPLY_VERSION, applyVersion);
            obj.put(KEY_CRC, crc);
            obj.put(KEY_INTRODUCE, introduce);
            obj.put(KEY_VERSION, version);
            obj.put(KEY_NAME, name);
            obj.put(KEY_IS_RANGE, isRange);
            obj.put(KEY_CATEGORY, category);
            obj.put(KEY_PREVIEW_IMG, previewImg);
            return obj.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DownloadTask) {
            DownloadTask task = (DownloadTask) obj;
            if (!TextUtils.isEmpty(task.pluginId)) {
                return task.pluginId.equals(pluginId);
            }
        }
        return false;
    }

    /**
     * Returns null when toBaseJson fails; a null extra becomes an empty object under Ext.
     */
    public JSONObject toBaseExtJson() {
        try {
            JSONObject obj = new JSONObject();
            JSONObject jsonObj = toBaseJson();
            if (jsonObj == null) {
                return null;
            }
            obj.put(KEY_BASE, jsonObj);
            JSONObject b = extra == null ? new JSONObject() : extra.toJsonObject();
            obj.put(KEY_EXT, b);
            return obj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the toJsonString fields plus FileName (the plugin id), DownloadStatus, FileSize and
     * Url. A null progress throws inside the try, so the method returns null.
     */
    public JSONObject toBaseJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put(KEY_TYPE, type);
            obj.put(KEY_ICON_URL, iconUrl);
            obj.put(KEY_SHOW_STATUS, showStatus ? 1 : 0);
            obj.put(KEY_SHOW_SIZE, showSize);
            obj.put(KEY_APPLY_VERSION, applyVersion);
            obj.put(KEY_CRC, crc);
            obj.put(KEY_INTRODUCE, introduce);
            obj.put(KEY_VERSION, version);
            obj.put(KEY_NAME, name);
            obj.put(KEY_IS_RANGE, isRange);
            obj.put(KEY_CATEGORY, category);
            obj.put(KEY_PREVIEW_IMG, previewImg);
            obj.put(KEY_FILE_NAME, pluginId);
            obj.put(KEY_DOWNLOAD_STATUS, progress.status);
            obj.put(KEY_FILE_SIZE, progress.totalSize);
            obj.put(KEY_URL, url);
            return obj;
        } catch (Exception e) {
            return null;
        }

    }

}
