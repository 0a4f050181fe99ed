/*
 * Stores string settings in a SharedPreferences file named iReaderServer.xml, opened lazily by
 * ensurePrefs and shared through a single instance. Writes commit at once and are refused once the
 * file on disk is larger than 2 KB.
 */
package app.db;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

public final class ServerPrefs {
	public static final String SERVER_PREFS_FILE = "iReaderServer.xml";

	public SharedPreferences prefs = null;
	public SharedPreferences.Editor editor = null;

	public static ServerPrefs instance = null;

	public static ServerPrefs getInstance() {
		synchronized (ServerPrefs.class) {
			if (instance == null) {
				instance = new ServerPrefs();
				return instance;
			}
		}
		return instance;
	}

	@SuppressLint("CommitPrefEdits")
	private void ensurePrefs() {
		if (prefs == null) {
			prefs = IreaderApplication.getInstance().getSharedPreferences(
					SERVER_PREFS_FILE, APP.getPreferenceMode());
			editor = prefs.edit();
		}
	}

	@SuppressLint("ApplySharedPref")
	public void clear() {
		try {
			// Deletes the backing file and clears the values in memory; any exception is
			// swallowed.
			String servParefs = PATH.getSharePrefsDir() + SERVER_PREFS_FILE;
			FILE.delete(servParefs);
			prefs.edit().clear().commit();
		} catch (Exception e) {
		}
	}

	public synchronized String getString(String key, String defValue) {
		ensurePrefs();
		return prefs.getString(key, defValue);
	}

	public void init() {
		ensurePrefs();
	}

	/**
	 * The size is read before the write, so one write can take the file past the limit; after that
	 * each call returns false. Example: a 2100-byte file refuses, a 2000-byte file accepts.
	 */
	public synchronized boolean putString(String key, String value) {
		ensurePrefs();
		final long LIMIT_SIZE = 2 * 1024;
		String servParefs = PATH.getSharePrefsDir() + SERVER_PREFS_FILE;
		long size = FILE.getSize(servParefs);
		if (size > LIMIT_SIZE) {
			return false;
		}
		editor.putString(key, value);
		editor.commit();
		return true;
	}
}
