package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the installed hotfix patch in the app's private "hotfix" directory and takes it out again
 * when the app keeps crashing after it was installed.
 */
public class CrashCleaner {

    public static final String PATCH_DIR = "hotfix";
    public static final String PATCH_FILE = "patch.apk";
    public static final String PREFS_NAME = "crash_cleaner";
    public static final String KEY_CRASH_COUNT = "crash_count";

    /**
     * Crashes in a row after an install that remove the patch.
     */
    public static final int MAX_CRASHES = 3;

    public static File getPatchFile(Context context) {
        return new File(context.getDir(PATCH_DIR, Context.MODE_PRIVATE), PATCH_FILE);
    }

    /**
     * Copies the downloaded patch into place; false when there is no such file or the copy failed.
     */
    @SuppressLint("ApplySharedPref")
    public static boolean installHotfix(Context context, String filePath) {
        if (context == null || filePath == null) {
            return false;
        }
        File source = new File(filePath);
        if (!source.isFile() || source.length() == 0) {
            return false;
        }
        File target = getPatchFile(context);
        File temp = new File(target.getParentFile(), PATCH_FILE + ".tmp");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            out.close();
            out = null;
            if (target.exists() && !target.delete()) {
                return false;
            }
            if (!temp.renameTo(target)) {
                return false;
            }
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_CRASH_COUNT, 0).commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * Counts the crash; at MAX_CRASHES the patch is removed. Written at once, as the process is
     * about to end.
     */
    @SuppressLint("ApplySharedPref")
    public static void onCrash(Context context) {
        if (context == null) {
            return;
        }
        File patch = getPatchFile(context);
        if (!patch.exists()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int count = prefs.getInt(KEY_CRASH_COUNT, 0) + 1;
        if (count >= MAX_CRASHES) {
            patch.delete();
            count = 0;
        }
        prefs.edit().putInt(KEY_CRASH_COUNT, count).commit();
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
