/*
 * Chooses where the app stores its files, caches that choice and the related paths in static
 * fields, and reports free space there. initStorageMode settles storageMode once, from the
 * storageNotUseSd preference and the WRITE_EXTERNAL_STORAGE permission. When it falls back to the
 * app-private directory, it persists that choice and has DBAdapter move the book list there;
 * checkSdPermission can later demote SD mode the same way. getStorageDir picks the SD or private
 * directory by storageMode, so the free-space methods measure whichever location is in use. The
 * remaining helpers check, create and delete files, format sizes and look up MIME types.
 */
package app.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.StatFs;
import android.webkit.MimeTypeMap;

import app.permission.PermissionUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class StorageUtils {

    public static final int MIN_FREE_MB = 10;
    public static final String TAG = "SDCARD";
    // Storage modes: not yet decided, app-private directory, SD card
    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_SELF = 1;
    public static final int MODE_SDCARD = 2;
    // -1: not checked yet, 0: not mounted, 1: mounted
    public static int mountState = -1;
    /**
     * getSdCardDir fills this lazily and never clears it.
     */
    public static String sdRootDir;
    /**
     * getSdCardPath fills this cache separately from sdRootDir; until then it is empty, and an
     * unmounted card that was never resolved makes getSdCardPath return "/".
     */
    public static String sdRootPath = "";
    public static String selfDir;
    /**
     * Holds one of the MODE_ values. Only 0 lets initStorageMode run, so the decision is made once
     * per process unless checkSdPermission changes it.
     */
    public static int storageMode;

    public static long getAvailableBytes(String path) {
        if (path == null) {
            return 0L;
        }
        StatFs statFs = new StatFs(path);
        // Casting to long before multiplying avoids int overflow. For example, 4096 × 1,000,000 =
        // 4,096,000,000, which is above the int maximum.
        return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
    }

    public static final boolean hasFreeSpace(double requiredMb) {
        // This adds a 100 MB safety margin, so a request for 50 MB needs at least 150 MB free.
        return getStorageFreeMb() >= requiredMb + 100.0d;
    }

    public static void checkSdPermission() {
        initStorageMode();
        // Here 2 is MODE_SDCARD and 1 is MODE_SELF. Because this runs after initStorageMode, it
        // catches a permission revoked after SD mode was chosen.
        if (2 == storageMode && !PermissionUtils.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
            storageMode = 1;
            SPHelper.getInstance().setBoolean("storageNotUseSd", true);
            DBAdapter.getInstance().fixBookListFromSdToSelf();
            LOG.eOnlyDebug(TAG, "无sd卡权限，设置为私有路径，设置SP");
        }
    }

    @SuppressLint({"SdCardPath"})
    public static String getSdCardPath() {
        if (isSdCardMounted()) {
            try {
                if (!StringUtil.isEmpty(sdRootPath)) {
                    return sdRootPath + "/";
                }
                sdRootPath = Environment.getExternalStorageDirectory().toString();
            } catch (Throwable th) {
                th.printStackTrace();
                sdRootPath = "/sdcard";
            }
        }
        return sdRootPath + "/";
    }

    public static long getSdCardAvailableBytes() {
        if (getSdCardPath().equals("")) {
            return 0L;
        }
        try {
            StatFs statFs = new StatFs(getSdCardPath());
            return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
        } catch (Exception e) {
            // A StatFs failure reports 11 bytes instead of throwing.
            return 11L;
        }
    }

    @SuppressLint({"SdCardPath"})
    public static String getSdCardDir() {
        if (isSdCardMounted()) {
            try {
                if (sdRootDir == null) {
                    sdRootDir = Environment.getExternalStorageDirectory().toString();
                }
            } catch (Throwable th) {
                th.printStackTrace();
                sdRootDir = "/sdcard";
            }
        }
        return sdRootDir + "/";
    }

    public static String getSelfDir() {
        // The directory is resolved once and reused for the rest of the process.
        if (selfDir == null) {
            try {
                // getExternalFilesDir can return null when external storage is unavailable; the
                // NullPointerException lands in the catch, which uses the internal files
                // directory.
                selfDir = APP.getAppContext().getExternalFilesDir("").getAbsolutePath();
            } catch (Exception e) {
                selfDir = APP.getAppContext().getFilesDir().getAbsolutePath();
            }
            LOG.eOnlyDebug(TAG, "sSelfDir=" + selfDir);
        }
        return selfDir + File.separator;
    }

    public static String getStorageDir() {
        initStorageMode();
        return 2 == storageMode ? getSdCardDir() : getSelfDir();
    }

    public static int getStorageFreeMb() {
        if (getSdCardDir().equals("")) {
            return 0;
        }
        try {
            StatFs statFs = new StatFs(getStorageDir());
            // Bytes are converted to whole megabytes, truncating. For example, 4096 × 5,000 blocks
            // = 20,480,000 bytes, which gives 19 MB.
            return (int) ((((long) statFs.getBlockSize()) * ((long) statFs.getAvailableBlocks())) / 1024 / 1024);
        } catch (Exception e) {
            // A failure returns 11, which hasEnoughStorage (strictly above 10) treats as enough
            // space.
            return 11;
        }
    }

    public static long getStorageAvailableBytes() {
        if (getSdCardDir().equals("")) {
            return 0L;
        }
        try {
            StatFs statFs = new StatFs(getStorageDir());
            return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
        } catch (Exception e) {
            return 11L;
        }
    }

    public static boolean hasEnoughStorage() {
        return getStorageFreeMb() > 10;
    }

    public static boolean isSdCardMounted() {
        return checkSdMounted(true);
    }

    public static boolean checkSdMounted(boolean useCache) {
        try {
            // An uncached call always re-reads the external storage state and rewrites mountState
            // for later cached calls.
            if (!useCache) {
                if (Environment.getExternalStorageState().equals("mounted")) {
                    mountState = 1;
                    return true;
                }
                mountState = 0;
                return false;
            }
            // In cached mode a stored 0 keeps returning false until an uncached call refreshes it;
            // only -1 triggers a fresh read.
            if (mountState > 0) {
                return true;
            }
            if (mountState == -1) {
                if (Environment.getExternalStorageState().equals("mounted")) {
                    mountState = 1;
                    return true;
                }
                mountState = 0;
            }
            return false;
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        }
    }

    public static void initStorageMode() {
        if (storageMode != 0) {
            return;
        }
        // The persisted flag wins over a granted permission, so once the app is demoted to the
        // private directory it stays there.
        if (SPHelper.getInstance().getBoolean("storageNotUseSd", false)) {
            storageMode = 1;
            LOG.eOnlyDebug(TAG, "读取SP为true，设置为私有路径");
        } else if (PermissionUtils.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
            storageMode = 2;
            LOG.eOnlyDebug(TAG, "sd卡");
        } else {
            storageMode = 1;
            // Persisting the flag makes later launches skip the permission check and keep the
            // private directory.
            SPHelper.getInstance().setBoolean("storageNotUseSd", true);
            DBAdapter.getInstance().fixBookListFromSdToSelf();
            LOG.eOnlyDebug(TAG, "无sd卡权限，设置为私有路径，设置SP");
        }
    }

    public static String formatSize(long size) {
        if (size <= 0) {
            return "0 K";
        }
        String[] units = {"B", "K", "M", "G", "T"};
        double value = (double) size;
        // The unit index is the whole part of log base 1000 of the size. For example, 1,500,000
        // gives 6.18 / 3 = 2.06, so index 2 and "1.5 M"; 999 gives index 0 and "999 B".
        int unitIndex = (int) (Math.log10(value) / Math.log10(1000.0d));
        return new DecimalFormat("#,##0.#").format(value / Math.pow(1000.0d, (double) unitIndex)) + " " + units[unitIndex];
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean exists(String path) {
        return !isEmpty(path) && new File(path).exists();
    }

    /**
     * Creates the file empty, with any missing parent directories; false if it could not be made.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            // createNewFile returns false when the file already exists, so an existing path
            // reports false.
            return file.createNewFile();
        } catch (IOException e) {
            LOG.e(e);
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return !isEmpty(path) && new File(path).delete();
    }

    /**
     * The MIME type of the file's extension, application/octet-stream when it has none or it is
     * unknown.
     */
    public static String getMimeType(String path) {
        String type = null;
        int dot = path.lastIndexOf('.');
        // A dot counts only when it comes after the last slash. For example, "/x.d/file" has no
        // extension and gives application/octet-stream, while "a/Book.EPUB" is looked up as
        // "epub".
        String extension = dot > path.lastIndexOf('/') ? path.substring(dot + 1) : null;
        if (!isEmpty(extension)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return isEmpty(type) ? "application/octet-stream" : type;
    }
}
