/*
 * Stores app settings in one named SharedPreferences file through a single, eagerly created
 * instance that offers two ways in. The plain getters and setters read from the file and commit to
 * it directly, under the instance lock. The inner PrefCache keeps each value in cacheMap after its
 * first read. On a write, PrefCache commits the value, updates the cached entry and tells every
 * registered DataPrefObserver the key with its old and new value. The named accessors for the
 * socket token, message-id history and idea switch all go through PrefCache.
 */
package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SPHelper {
    public static final String SHAREPREFERENCES_NAME = "com.torbedor.iReader.SharedPreferences";
    public static final String KEY_UNLOGIN_FLOWER_NAME = "unloginFlowerName";
    public static final String KEY_STORAGE_NOT_SD = "storageNotUseSd";

    /**
     * Built during class initialization. Its constructor opens the preferences through the
     * application instance, so that instance must already exist when SPHelper is first touched.
     */
    public static final SPHelper INSTANCE = new SPHelper();

    /**
     * Set once, together with editor, by whichever open method runs first. Every later call finds
     * prefs non-null and skips reopening.
     */
    public SharedPreferences prefs;
    /**
     * One editor is reused for every write; each setter stages a value and commits it at once with
     * the synchronous commit().
     */
    public SharedPreferences.Editor editor;
    public PrefCache cache = new PrefCache();

    /**
     * Shared by all PrefCache methods and wrapped as a synchronized map because those methods take
     * no lock of their own. Entries are only replaced by PrefCache puts or dropped by clear(), so
     * writes through the plain setters or removeKey leave an already cached value in place.
     */
    public Map<String, Object> cacheMap = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Guarded by synchronizing on the list itself in register, unregister and dispatch.
     */
    public List<DataPrefObserver> observers = new ArrayList<DataPrefObserver>();

    @SuppressLint("CommitPrefEdits")
	private void openPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(SHAREPREFERENCES_NAME, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }
    
    @SuppressLint("CommitPrefEdits")
	private void initPrefs() {
        if (prefs == null) {
            prefs = IreaderApplication.getInstance().getSharedPreferences(SHAREPREFERENCES_NAME, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    public static SPHelper getInstance() {
        return INSTANCE;
    }

    public SPHelper() {
        init();
    }

    /**
     * Empties both the memory cache and the whole file without notifying observers. It uses the
     * editor the constructor opened and does not call initPrefs itself.
     */
    public boolean clear() {
        cacheMap.clear();
        return editor.clear().commit();
    }

    public synchronized boolean getBoolean(String key, boolean default_value) {
        initPrefs();
        return prefs.getBoolean(key, default_value);
    }

    public synchronized float getFloat(String key, float default_value) {
        initPrefs();
        return prefs.getFloat(key, default_value);
    }

    public synchronized int getInt(String key, int default_value) {
        initPrefs();
        return prefs.getInt(key, default_value);
    }

    public synchronized long getLong(String key, long default_value) {
        initPrefs();
        return prefs.getLong(key, default_value);
    }

    public String getMessageIdHistoryData() {
        return cache.getString2("key_nocket_messid_history", "");
    }

    public String getSocketToken() {
        return cache.getString2("key_nocket_socket_token", "");
    }

    public synchronized String getString(String key, String default_value) {
        initPrefs();
        return prefs.getString(key, default_value);
    }

    public void init() {
        initPrefs();
    }

    public boolean isIdeaSwitchOn() {
        return cache.getBoolean2("key_idea_switch", true);
    }

    /**
     * Null observers are ignored, and an observer already present by equals() is not added twice.
     */
    public void registerDataPrefObserver(DataPrefObserver observer) {
        synchronized (observers) {
            if (observer != null && !observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void removeKey(String key) {
        initPrefs();
        editor.remove(key);
        editor.commit();
    }

    public boolean saveMessageIdHistoryData(String history) {
        // The current value is read, and cached if it was not cached yet, before the write starts;
        // it is then handed to observers as the old value.
        return cache.putString2("key_nocket_messid_history", history, getMessageIdHistoryData());
    }

    public synchronized void seFloat(String key, float value) {
        initPrefs();
        editor.putFloat(key, value);
        editor.commit();
    }

    public synchronized void setBoolean(String key, boolean value) {
        initPrefs();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean setIdeaSwitch(boolean isOn) {
        // Example: with nothing stored, isIdeaSwitchOn() yields true and caches it;
        // setIdeaSwitch(false) then commits false, caches it and notifies observers with old true
        // and new false.
        return cache.putBoolean2("key_idea_switch", isOn, isIdeaSwitchOn());
    }

    public synchronized void setInt(String key, int value) {
        initPrefs();
        editor.putInt(key, value);
        editor.commit();
    }

    public synchronized void setLong(String key, long value) {
        initPrefs();
        editor.putLong(key, value);
        editor.commit();
    }

    public boolean setSocketToken(String token) {
        return cache.putString2("key_nocket_socket_token", token, getSocketToken());
    }

    public synchronized void setString(String key, String value) {
        initPrefs();
        editor.putString(key, value);
        editor.commit();
    }

    public void unregisterDataPrefObserver(DataPrefObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /**
     * Because the constructor has already opened prefs through the application, this only has an
     * effect if prefs is still null.
     */
    public void init(final Context context) {        
        openPrefs(context);
    }

    /**
     * Callbacks run on the writing thread while the observers lock is held. An observer that
     * registers or unregisters from inside onDataPrefChanged changes the list while it is being
     * iterated.
     */
    private void dispatchDataPrefChanged(String key, Object old_value, Object new_value) {
        synchronized (observers) {
            for (DataPrefObserver observer : observers) {
                observer.onDataPrefChanged(key, old_value, new_value);
            }
        }
    }

    /**
     * Values arrive boxed as Objects, for example Boolean from putBoolean2 and String from
     * putString2.
     */
    public static abstract interface DataPrefObserver {
        public abstract void onDataPrefChanged(String key, Object old_value, Object new_value);
    }

    /**
     * 获取数据心跳间隔
     */
    public long getHeartBeatPeriod() {
        return 0;
    }

    public boolean setHeartBeatPeriod(long period) {
        return false;
    }

    /**
     * 带内存缓存的读写，写入后通知观察者
     */
    public class PrefCache {

        /**
         * On a miss, the value read from the file, or the default when the key is absent, is
         * cached, and later calls return it whatever default they pass. The cast throws
         * ClassCastException if the key was cached under another type.
         */
        public boolean getBoolean2(String key, boolean default_value) {
            if (cacheMap.containsKey(key)) {
                return (Boolean) cacheMap.get(key);
            } else {
                initPrefs();
                boolean value = prefs.getBoolean(key, default_value);
                cacheMap.put(key, value);
                return value;
            }
        }

        public float getFloat2(String key, float default_value) {
            if (cacheMap.containsKey(key)) {
                return (Float) cacheMap.get(key);
            } else {
                initPrefs();
                float value = prefs.getFloat(key, default_value);
                cacheMap.put(key, value);
                return value;
            }
        }

        public int getInt2(String key, int default_value) {
            if (cacheMap.containsKey(key)) {
                return (Integer) cacheMap.get(key);
            } else {
                initPrefs();
                int value = prefs.getInt(key, default_value);
                cacheMap.put(key, value);
                return value;
            }
        }

        public long getLong2(String key, long default_value) {
            if (cacheMap.containsKey(key)) {
                return (Long) cacheMap.get(key);
            } else {
                initPrefs();
                long value = prefs.getLong(key, default_value);
                cacheMap.put(key, value);
                return value;
            }
        }

        public String getString2(String key, String default_value) {
            if (cacheMap.containsKey(key))
                return (String) cacheMap.get(key);
            else {
                initPrefs();
                String value = prefs.getString(key, default_value);
                cacheMap.put(key, value);
                return value;
            }
        }

        /**
         * old_value comes from the caller and is only forwarded to observers. The cache is updated
         * and observers are notified only when commit() returns true, so a failed write leaves the
         * cached value as it was.
         */
        public boolean putBoolean2(String key, boolean new_value, boolean old_value) {
            initPrefs();
            editor.putBoolean(key, new_value);
            boolean success = editor.commit();
            if (success) {
                cacheMap.put(key, new_value);
                dispatchDataPrefChanged(key, old_value, new_value);
            }
            return success;
        }

        public boolean putFloat2(String key, float new_value, float old_value) {
            initPrefs();
            editor.putFloat(key, new_value);
            boolean success = editor.commit();
            if (success) {
                cacheMap.put(key, new_value);
                dispatchDataPrefChanged(key, old_value, new_value);
            }
            return success;
        }

        public boolean putInt2(String key, int new_value,  int old_value) {
            initPrefs();
            editor.putInt(key, new_value);
            boolean success = editor.commit();
            if (success) {
                cacheMap.put(key, new_value);
                dispatchDataPrefChanged(key, old_value, new_value);
            }
            return success;
        }

        public boolean putLong2(String key, long new_value,  long old_value) {
            initPrefs();
            editor.putLong(key, new_value);
            boolean success = editor.commit();
            if (success) {
                cacheMap.put(key, new_value);
                dispatchDataPrefChanged(key, old_value, new_value);
            }
            return success;
        }

        public boolean putString2(String key, String new_value,  String old_value) {
            return putStringNotify(key, new_value, old_value, true);
        }

        /**
         * Unlike the other put methods, this caches new_value whatever commit() returns, and it
         * notifies only when isNotify is true; putString2 always passes true.
         */
        public boolean putStringNotify(String key, String new_value, String old_value, boolean isNotify) {
            initPrefs();
            editor.putString(key, new_value);
            boolean success = editor.commit();
            cacheMap.put(key, new_value);
            if (isNotify)
                dispatchDataPrefChanged(key, old_value, new_value);
            return success;
        }

    }
}
