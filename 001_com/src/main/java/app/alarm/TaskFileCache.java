/*
 * Stores each task's state as an encoded JSON file in the backup directory. Each file name is
 * built from an MD5 of the package name, the current user name joined with the device channel, and
 * the task ID. writeFile and readFile pass the UTF-8 bytes through CodecUtil, and on failure they
 * delete the file, so later reads start empty. readData, saveData and touch work over that JSON:
 * the first pulls out the data field, the second replaces data while keeping the other fields, and
 * the third refreshes only preTime. listFiles returns this account's files and deletes those of
 * other accounts for the same app.
 */
package app.alarm;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import app.util.CodecUtil;
import app.util.PackageUtils;
import app.util.StringUtil;

/**
 * 按应用和账号区分的任务数据本地缓存
 */
public class TaskFileCache {
    public static volatile TaskFileCache instance;
    /**
     * Computed when the class is first initialised from APP.getAppContext(), and fixed from then
     * on.
     */
    public static final String appKey = computeAppKey();

    public static String getAppKey() {
        return appKey;
    }

    public static TaskFileCache getInstance() {
        if (instance == null) {
            synchronized (TaskFileCache.class) {
                if (instance == null) {
                    instance = new TaskFileCache();
                }
                return instance;
            }
        }
        return instance;
    }

    public static final String computeAppKey() {
        String pkgName = PackageUtils.getAppPackageName(APP.getAppContext());
        return MD5.getMD5(pkgName);
    }

    /**
     * A null or empty user name becomes "", giving a key of "&" plus the channel. For example,
     * user "u1" with channel "c1" gives "u1&c1".
     */
    public static final String buildUserKey() {
        String name = Account.getInstance().getUserName();
        if (StringUtil.isEmpty(name)) {
            name = "";
        }
        return name + "&" + Device.channel;
    }


    /**
     * 返回当前账号的缓存文件，同时删除其他账号的缓存文件
     */
    public synchronized List<File> listFiles() {
        // Returns null when the directory is missing or listing it fails.
        File file = new File(PATH.getBackupDir());
        final String userKey = buildUserKey();
        final ArrayList<File> fs = new ArrayList<File>();
        if (file.exists()) {
            File[] files = file.listFiles(
                    new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            // The filter works by side effect: names under this app's key but
                            // another user key are collected for deletion and rejected, names with
                            // the current user's prefix are accepted, and names from other apps
                            // are left alone.
                            if (StringUtil.isEmpty(filename)) {
                                return false;
                            }
                            if (filename.startsWith(getAppKey())) {
                                if (filename.startsWith(getAppKey() + userKey)) {
                                    return true;
                                }
                                File f = new File(dir.getAbsolutePath() + File.separator + filename);
                                fs.add(f);
                            }
                            return false;
                        }
                    });
            // Deletion happens after the listing finishes, working from the list the filter
            // filled.
            for (int i = 0, size = fs.size(); i < size; i++) {
                File f = fs.get(i);
                if (f.exists()) {
                    f.delete();
                }
            }
            fs.clear();
            if (files != null) {
                return Arrays.asList(files);
            }
        }
        return null;
    }

    /**
     * A missing file counts as deleted, so the result is false only when an existing file could
     * not be removed.
     */
    public boolean delete(String fileName) {
        boolean deleted = false;
        String path = getInstance().getFilePath(fileName);
        File file = new File(path);
        if (file.exists()) {
            deleted = file.delete();
        } else {
            deleted = true;
        }
        return deleted;
    }

    /**
     * Returns "" for a missing, empty or unparsable file, or when the JSON has no data field.
     */
    public String readData(String fileName) {
        String json = readFile(fileName);
        if (StringUtil.isEmpty(json)) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String data = jsonObject.optString(AlarmScheduler.KEY_DATA, "");
            return data;
        } catch (Exception e) {
            return "";
        }
    }

    public String getFilePath(String fileName) {
        // The backup directory string is joined directly to appKey, the user key, "_" and the
        // name; for example, name "29" ends in "u1&c1_29".
        return PATH.getBackupDir() + appKey + buildUserKey() + "_" + fileName;
    }

    /**
     * Shares this instance's monitor with writeFile and listFiles, so a read never overlaps a
     * write made through this object.
     */
    public synchronized String readFile(String fileName) {
        String path = getFilePath(fileName);
        File file = new File(path);
        String text = "";
        BufferedInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            if (file.exists()) {
                final int bufferSize = 1024 * 4;
                byte[] buffer = new byte[bufferSize];
                int number = 0;
                in = new BufferedInputStream(new FileInputStream(file));
                out = new ByteArrayOutputStream();

                // Copies the file in 4 KB chunks until read reports the end; a zero-length file
                // yields "" without decoding.
                while ((number = in.read(buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, number);
                }
                if (out.size() > 0) {
                    byte[] result = CodecUtil.decode(out.toByteArray());
                    text = new String(result, "UTF-8");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any read or decode failure deletes the file, so one bad file is dropped instead of
            // failing every later read.
            if (file.exists()) {
                file.delete();
            }
        } finally {
            FILE.close(in);
            FILE.close(out);
        }
        return text;
    }

    /**
     * Empty text is ignored, keeping the previous file. Otherwise the old file is deleted and a
     * new one created before writing, and if anything throws, the file is deleted, leaving none
     * for this name.
     */
    public synchronized void writeFile(String fileName, String text) {
        if (StringUtil.isEmpty(text)) {
            return;
        }
        String path = getFilePath(fileName);
        File file = new File(path);
        BufferedOutputStream buffOutputStream = null;
        try {
            byte[] data = CodecUtil.encode(text.getBytes("UTF-8"));
            if (file.exists()) {
                file.delete();
            }

            if (file.createNewFile()) {
                buffOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                buffOutputStream.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (file.exists()) {
                file.delete();
            }
        } finally {
            FILE.close(buffOutputStream);
        }
    }

    /**
     * Replaces only the data field, copying the other fields and filling a missing preTime with
     * the current time. Nothing is written when the file is empty or lacks task, version, interval
     * or flag, because getInt and getString then throw and the exception is swallowed.
     */
    public void saveData(String fileName, String data) {
        String text = readFile(fileName);
        if (StringUtil.isEmpty(text)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(text);
            int taskId = jsonObject.getInt(AlarmScheduler.KEY_TASK);
            String version = jsonObject.getString(AlarmScheduler.KEY_VERSION);
            long interval = jsonObject.getLong(AlarmScheduler.KEY_INTERVAL);
            long preTime = jsonObject.optLong(AlarmScheduler.KEY_PRE_TIME, System.currentTimeMillis());
            String flag = jsonObject.getString(AlarmScheduler.KEY_FLAG);
            JSONObject result = new JSONObject();
            result.put(AlarmScheduler.KEY_TASK, taskId);
            result.put(AlarmScheduler.KEY_INTERVAL, interval);
            result.put(AlarmScheduler.KEY_VERSION, version);
            result.put(AlarmScheduler.KEY_PRE_TIME, preTime);
            result.put(AlarmScheduler.KEY_FLAG, flag);
            result.put(AlarmScheduler.KEY_DATA, data);
            writeFile(fileName, result.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Sets preTime to now and keeps every other field, moving the recorded last-run time forward.
     * A missing data field makes getString throw, so nothing is written.
     */
    public void touch(String fileName) {
        String text = readFile(fileName);
        if (StringUtil.isEmpty(text)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(text);
            int taskId = jsonObject.getInt(AlarmScheduler.KEY_TASK);
            String version = jsonObject.getString(AlarmScheduler.KEY_VERSION);
            long interval = jsonObject.getLong(AlarmScheduler.KEY_INTERVAL);
            String flag = jsonObject.getString(AlarmScheduler.KEY_FLAG);
            String data = jsonObject.getString(AlarmScheduler.KEY_DATA);
            JSONObject result = new JSONObject();
            result.put(AlarmScheduler.KEY_TASK, taskId);
            result.put(AlarmScheduler.KEY_INTERVAL, interval);
            result.put(AlarmScheduler.KEY_VERSION, version);
            result.put(AlarmScheduler.KEY_PRE_TIME, System.currentTimeMillis());
            result.put(AlarmScheduler.KEY_FLAG, flag);
            result.put(AlarmScheduler.KEY_DATA, data);
            writeFile(fileName, result.toString());
        } catch (Exception e) {
        }
    }
}
