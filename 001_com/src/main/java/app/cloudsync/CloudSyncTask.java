/*
 * Base for sync jobs that each run once on their own thread. reset records a start time in a
 * class-wide stamp and starts the thread, and run hands off to the subclass's doSync unless the
 * token is empty. Only the task stamped most recently reports isActive as true.
 */
package app.cloudsync;

import android.os.SystemClock;

import account.Resettable;

import app.aldarel.LoadCallback;

import app.util.StringUtil;

import net.jalvovia.HttpRequest2;

import java.util.ArrayList;

public abstract class CloudSyncTask extends Thread implements Resettable {
	public ArrayList<Long> bookIds;
	public long startTime;

	/**
	 * Shared by all tasks, and read or written only under the class lock.
	 */
	public static long lastRunTime = 0L;
	public LoadCallback listener;

	public String token;
	public String deviceId;
	public HttpRequest2 worker;
	public String userName;

	// Every subclass passes the account's user second and the request URL, held in token and
	// posted to, last.
	public CloudSyncTask(ArrayList<Long> bookIds, String userName,
			String deviceId, String token) {
		this.bookIds = bookIds;
		this.token = token;
		this.deviceId = deviceId;
		this.userName = userName;
	}

	public static void markRunTime() {
		synchronized (CloudSyncTask.class) {
			lastRunTime = SystemClock.uptimeMillis();
		}
	}

	@Override
	public boolean isActive() {
		synchronized (CloudSyncTask.class) {
			return lastRunTime == this.startTime;
		}
	}

	@Override
	public void reset() {
		synchronized (CloudSyncTask.class) {
			// A Thread can be started only once, so a second reset on the same task throws
			// IllegalThreadStateException.
			lastRunTime = this.startTime = SystemClock.uptimeMillis();
			start();
		}
	}

	public void cancel() {
		synchronized (CloudSyncTask.class) {
			if (this.worker != null)
				this.worker.cancel();
			this.worker = null;
		}
	}

	public void setListener(LoadCallback listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		this.worker = new HttpRequest2();
		// With an empty token the listener gets progress 0 and doSync is skipped.
		if (StringUtil.isEmpty(this.token)) {
			if (this.listener != null) {
				this.listener.onProgress(0);
			}
			return;
		}
		doSync();
	}

	public abstract void doSync();
}
