/*
 * Keeps book-related values in one SharedPreferences file, opened on first use and shared through
 * a single instance. Each getter and putter first calls ensurePrefs, which opens the file from the
 * application instance only when none is open yet; initPrefsFrom can open it earlier from a
 * supplied Context, and whichever runs first decides. Every put goes through one shared Editor and
 * commits immediately, writing to disk before returning.
 */
package app.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class TmpBookPrefs {

    public final static String TMP_BOOK_PREFS = "com.torbedor.iReader.SharedPreferences.tmpBook";
    public static final String ASSET_PERMANENT_PREFIX = "assetPermanent_";
    public static final String READ_TIME_PREFIX = "readTime_";
    public static final String READ_TIME_LAST_PREFIX = "readTime_lastTime_";
    public static final String READ_TIME_LACK_PREFIX = "readTime_lack_";
    public static final String READ_TIME_TODAY_PREFIX = "readTime_today_";
    public final static String BOOKSHELF_MD5_KEY = "BookShelfAutoSyncLastUploadMD5";
    public final static String BOOKSHELF_UPLOAD_TIME_KEY = "BookShelfAutoSyncLastUploadTime";
    public final static String BOOKSHELF_PENDING_KEY = "BookShelfAutoSyncHasPendingMsg";

    /**
     * Null until an ensure method runs; getPrefs returns it as is, so a caller reading it before
     * any other call gets null.
     */
    public SharedPreferences prefs = null;
    public SharedPreferences.Editor editor = null;

    public static TmpBookPrefs instance = null;

    public static TmpBookPrefs getInstance() {
        if (instance == null) {
            instance = new TmpBookPrefs();
        }
        return instance;
    }

    @SuppressLint("CommitPrefEdits")
    private void ensurePrefs() {
        if (prefs == null) {
            prefs = IreaderApplication.getInstance().getSharedPreferences(
                    TMP_BOOK_PREFS, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void ensurePrefsFrom(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(
                    TMP_BOOK_PREFS, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        ensurePrefs();
        prefs.getBoolean(key, defValue);
        return prefs.getBoolean(key, defValue);
    }

    public synchronized float getFloat(String key, float defValue) {
        ensurePrefs();
        return prefs.getFloat(key, defValue);
    }

    public synchronized int getInt(String key, int defValue) {
        ensurePrefs();
        return prefs.getInt(key, defValue);
    }

    public synchronized long getLong(String key, long defValue) {
        ensurePrefs();
        return prefs.getLong(key, defValue);
    }

    public synchronized String getString(String key, String defValue) {
        ensurePrefs();
        return prefs.getString(key, defValue);
    }

    public synchronized void initPrefs() {
        ensurePrefs();
    }

    public void initPrefsFrom(Context context) {
        ensurePrefsFrom(context);
    }

    /**
     * Removing an absent key still commits; later reads return the caller's default.
     */
    public synchronized void removeValue(String key) {
        ensurePrefs();
        editor.remove(key);
        editor.commit();
    }

    public synchronized void putFloat(String key, float value) {
        ensurePrefs();
        editor.putFloat(key, value);
        editor.commit();
    }

    public synchronized void putBoolean(String key, boolean value) {
        ensurePrefs();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public synchronized void putInt(String key, int value) {
        ensurePrefs();
        editor.putInt(key, value);
        editor.commit();
    }

    public synchronized void putLong(String key, long value) {
        ensurePrefs();
        editor.putLong(key, value);
        editor.commit();
    }

    public synchronized void putString(String key, String value) {
        ensurePrefs();
        editor.putString(key, value);
        editor.commit();
    }
}
