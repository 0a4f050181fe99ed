/*
 * Appends tagged log lines to a single file on external storage while logging is enabled. The
 * first call to ensureLogFile deletes any old file and opens a new one. Each write then seeks to
 * the end and adds one line with a timestamp, the level, the tag and the message.
 */
package app.log2;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class FileLogger {


	/**
	 * False unless setEnabled turns it on; while it is false, every log method returns at once.
	 */
	public static boolean enabled;

	public static void setEnabled(boolean enabled) {
		FileLogger.enabled = enabled;
	}

	public static boolean opened;

	public static RandomAccessFile logFile;

	public static String currentTimestamp() {
		SimpleDateFormat formatter = new SimpleDateFormat("MMdd HH:mm:ss");
		String time = formatter.format(new Date(System.currentTimeMillis()));
		return time;
	}

	public static void ensureLogFile() {
		if (opened) {
			return;
		}

		// Set before the open attempt, so a failed open is not retried; logFile then stays null
		// and the log methods skip writing.
		opened = true;
		File log = new File("/mnt/sdcard/vlog.txt");
		if (log.exists()) {
			log.delete();
		}

		try {
			// Mode rws makes each write update both the file's content and its metadata on the
			// device synchronously.
			logFile = new RandomAccessFile(log.getAbsolutePath(), "rws");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	public static synchronized void logError(String tag, String msg) {
		if (!enabled) {
			return;
		}

		if (TextUtils.isEmpty(msg)) {
			msg = "Null";
		}

		ensureLogFile();
		// Only errors are also sent to Logcat.
		Log.e(tag, msg);
		try {
			if (logFile != null) {
				logFile.seek(logFile.length());
				logFile.write((currentTimestamp() + "/err:" + tag + "\t" + msg + "\n").getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized void logWarn(String tag, String msg) {
		if (!enabled) {
			return;
		}

		if (TextUtils.isEmpty(msg)) {
			msg = "Null";
		}

		ensureLogFile();
		try {
			if (logFile != null) {
				logFile.seek(logFile.length());
				logFile.write((currentTimestamp() + "/warn:" + tag + "\t" + msg + "\n").getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static synchronized void logInfo(String tag, String msg) {
		if (!enabled) {
			return;
		}

		if (TextUtils.isEmpty(msg)) {
			msg = "Null";
		}

		ensureLogFile();
		try {
			if (logFile != null) {
				logFile.seek(logFile.length());
				logFile.write((currentTimestamp() + "/info:" + tag + "\t" + msg + "\n").getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
