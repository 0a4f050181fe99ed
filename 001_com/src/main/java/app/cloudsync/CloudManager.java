/*
 * Keeps per-key lists of pending names in the one shared instance, and launches background cloud
 * upload and sync tasks. Most entry points first check the read config's auto-cloud flag and, when
 * it is off, return without doing anything. The pending map is guarded by the instance lock
 * through the synchronized add, remove and get methods, and the queue methods fill it through
 * addAllPending. Each upload or sync method builds a task from an API URL and the account's user
 * name and type, then calls reset on it; for CloudSyncTask subclasses, reset stamps the start time
 * and starts the task's thread.
 */
package app.cloudsync;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;

import app.aldarel.BookProgress;
import app.aldarel.SyncBooksRequest;
import app.aldarel.LoadCallback;
import app.model.IdeaNote;
import app.reader.util.ApiUrlBuilder;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CloudManager {
	/**
	 * Keyed by book id, or by the type string when filled through the queue methods, and ordered
	 * by when each key was first inserted. addPending keeps each list free of repeats, but
	 * addAllPending does not.
	 */
	public LinkedHashMap<String, ArrayList<String>> pendingItems = new LinkedHashMap<String, ArrayList<String>>();
	/**
	 * Volatile so that the double-checked lazy creation in getInstance never hands another thread
	 * a half-built object.
	 */
	public static volatile CloudManager instance = null;

	public static CloudManager getInstance() {
		if (instance == null) {
			synchronized (CloudManager.class) {
				if (instance == null) {
					instance = new CloudManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Blank names are ignored, a name already listed under the key is not added twice, and a key
	 * with no entry gets a new list.
	 */
	public synchronized void addPending(String bookId, String name) {
		if (StringUtil.isBlank(name))
			return;
		if (this.pendingItems != null) {
			ArrayList<String> items = this.pendingItems.get(bookId);
			if (items == null) {
				items = new ArrayList<String>();
			}
			if (items.contains(name))
				return;
			items.add(name);
			this.pendingItems.put(bookId, items);
		}
	}

	/**
	 * Appends the whole list with no repeat check, so an existing [a] plus [a, b] gives [a, a, b].
	 * Blank keys and null or empty lists are ignored.
	 */
	public synchronized void addAllPending(String bookId,
			ArrayList<String> items) {
		if ((StringUtil.isBlank(bookId)) || (items == null) || (items.isEmpty()))
			return;
		if (this.pendingItems != null) {
			ArrayList<String> cur = this.pendingItems.get(bookId);
			if (cur == null)
				cur = new ArrayList<String>();
			cur.addAll(items);
			this.pendingItems.put(bookId, cur);
		}
	}

	public synchronized void removePending(String bookId) {
		if (StringUtil.isBlank(bookId))
			return;
		this.pendingItems.remove(bookId);
	}

	/**
	 * Returns the live list held in the map, so a caller that changes it changes pending state
	 * outside the lock. Returns null for blank or unknown keys.
	 */
	public synchronized ArrayList<String> getPending(String bookId) {
		if (StringUtil.isBlank(bookId))
			return null;
		return this.pendingItems.get(bookId);
	}

	public CloudSyncTask createTask(int mode, String type,
			ArrayList<String> items, LoadCallback listener) {
		return null;
	}

	public void queueItems(int mode, String type, ArrayList<String> items) {
		if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud)
			return;
		// Items are filed under the type string, so these keys share the map with book-id keys.
		addAllPending(type, items);
	}

	public void queueItemsByType(String type, int reqType,
			ArrayList<String> items) {
		if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud)
			return;
		addAllPending(type, items);
	}

	public void uploadDeviceModel(SyncBooksRequest.AldaRelEntry entry) {
		if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
			return;
		}
		// The device name sent is the brand and the model number joined with no separator.
		BackupNoteTask bk = new BackupNoteTask(
				entry,
				ApiUrlBuilder.buildBackupUrl(),
				Account.getInstance().getUserName(),
				Account.getInstance().getUserType(),
				DeviceInfor.mBrand + DeviceInfor.mModelNumber);
		bk.reset();
	}

	public void uploadBook(long bookId, String brand, BookItem book) {
		if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
			return;
		}
		// A zero id means there is no book to upload, so no task is created.
		if (bookId == 0L) {
			return;
		}
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add(Long.valueOf(bookId));
		NoteSyncTask task = new NoteSyncTask(ids, ApiUrlBuilder
				.buildBackupUrl(), Account.getInstance().getUserName(),
				Account.getInstance().getUserType(), brand);
		if (book != null) {
			task.setBook(book);
		}
		task.reset();
	}

	public void uploadNotes(BookProgress bpr, IdeaNote ideaNote, String brand) {
		NoteUploadRequest task = new NoteUploadRequest(bpr, ideaNote,
				ApiUrlBuilder.buildBackupUrl(), Account.getInstance()
						.getUserName(), Account.getInstance().getUserType(),
				brand);

		task.reset();
	}

	public void syncBookLayout(LayoutCore core, long id, LoadCallback listener) {
		if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
			return;
		}
		if (id == 0L) {
			return;
		}

		CloudSyncTask task = new CloudSyncRequest(core, id,
				ApiUrlBuilder.buildRestoreUrl(), Account.getInstance()
						.getUserName(), Account.getInstance().getUserType());

		// The listener must be set before reset, because reset starts the thread and run may
		// report to the listener at once.
		task.setListener(listener);
		task.reset();
	}

	/**
	 * Returns the started task so that the caller can check isActive or cancel it.
	 */
	public CloudSyncTask syncBookmarks(String bookId, LoadCallback listener) {
		CloudSyncTask task = new NotepadUploadTask(bookId, ApiUrlBuilder
				.buildRestoreUrl(), Account.getInstance().getUserName(),
				Account.getInstance().getUserType());
		task.setListener(listener);
		task.reset();
		return task;
	}
}
