/*
 * Throttles bookshelf uploads so that at most one sync message is queued and runs roughly no more
 * than once per three-minute window. A lazily created Handler on the main looper receives the
 * message and submits an upload task to a thread pool. The task serializes the visible books to
 * JSON, hashes it, and starts a sync only when the hash differs from the stored one. The singleton
 * shares the last upload time, last hash and an uploading flag with the task, and persists them
 * plus a pending-message flag in TmpBookPrefs so that restoreState can requeue a sync the process
 * did not get to run.
 */
package app.bookshelf2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.MD5;

import app.db.TmpBookPrefs;

import java.util.List;

public class BookShelfAutoSync {

    public static final int MSG_SYNC = 1;
    /**
     * 3 * 60 * 1000 = 180000 ms, compared against SystemClock.elapsedRealtime() differences, so
     * device sleep time counts toward the gap.
     */
    public static final int SYNC_DELAY_MS = 3 * 60 * 1000;

    /**
     * Uses elapsedRealtime timestamps, and -1 means no upload has been recorded; a value restored
     * from an earlier boot can be larger than the current clock, which scheduleUpload handles.
     */
    public volatile long lastUploadTime = -1L;
    /**
     * Created on the first scheduleUpload and bound to the main looper, so it stays null until a
     * logged-in user schedules once.
     */
    public SyncHandler handler;

    public static BookShelfAutoSync getInstance() {
        return SyncHolder.get();
    }

    public volatile String lastUploadMd5 = "";
    public volatile boolean uploading = false;

    /**
     * Holder idiom: INSTANCE is built when SyncHolder is first initialized, i.e. on the first
     * getInstance call, and class initialization guarantees a single instance.
     */
    public static final class SyncHolder {
        public static final BookShelfAutoSync INSTANCE = new BookShelfAutoSync();
        public static BookShelfAutoSync get() {
            return INSTANCE;
        }
    }

    private long getLastUploadTime() {
        return lastUploadTime;
    }

    /**
     * Writes to prefs before updating memory so that a later restoreState in a new process sees
     * the same value.
     */
    private void saveLastUploadTime(long time) {
        TmpBookPrefs.getInstance().putLong("BookShelfAutoSyncLastUploadTime", time);
        lastUploadTime = time;
    }

    private String getLastUploadMd5() {
        return lastUploadMd5;
    }

    private void saveLastUploadMd5(String md5) {
        TmpBookPrefs.getInstance().putString("BookShelfAutoSyncLastUploadMD5", md5);
        lastUploadMd5 = md5;
    }

    private void logStatus(String status) {
    }

    /**
     * Reloads persisted values only while memory still holds defaults (empty hash and non-positive
     * time), so a repeat call does not overwrite newer state. It requeues a sync only if the last
     * run left the pending flag set.
     */
    public void restoreState() {
        if (TextUtils.isEmpty(lastUploadMd5) && lastUploadTime <= 0) {
            lastUploadMd5 = TmpBookPrefs.getInstance().getString("BookShelfAutoSyncLastUploadMD5", "");
            lastUploadTime = TmpBookPrefs.getInstance().getLong("BookShelfAutoSyncLastUploadTime", -1);
        }
        final boolean hasPendingMsg = TmpBookPrefs.getInstance().getBoolean(
                "BookShelfAutoSyncHasPendingMsg", false);
        logStatus(hasPendingMsg ? "上次关闭时有未上传的书架更新" : "上次关闭时无未上传的书架更新");
        if (!hasPendingMsg) {
            return;
        }
        scheduleUpload();
    }

    /**
     * Does nothing for users who are not logged in, and never queues a second MSG_SYNC while one
     * is still waiting.
     */
    public void scheduleUpload() {
        if (!PluginRely.isLoginSuccess()) {
            return;
        }
        if (handler == null) {
            handler = new SyncHandler(Looper.getMainLooper());
        }
        if (handler != null && handler.hasMessages(MSG_SYNC)) {
            return;
        }
        final long now = SystemClock.elapsedRealtime();
        // Example: if the last upload was at 100000 and now is 160000, delta is 60000, so the
        // message is delayed by 180000 - 60000 = 120000 ms. With no recorded upload (-1), delta is
        // now + 1, which is normally over the interval, so it runs at once. A stored time later
        // than now is treated as a full interval.
        final long delta = getLastUploadTime() > now ? SYNC_DELAY_MS : now - getLastUploadTime();
        logStatus("书架变动，上传任务已发送，" + (delta >= SYNC_DELAY_MS ? "稍后" : ((SYNC_DELAY_MS - delta) / 1000) + "秒后") + "执行");
        // 距上次上传已超过间隔且当前未在上传时立即执行，否则延迟到满间隔
        if (delta >= SYNC_DELAY_MS && !uploading) {
            handler.sendEmptyMessage(MSG_SYNC);
        } else {
            // Also reached when the interval has passed but an upload is still flagged;
            // SYNC_DELAY_MS > delta is then false, so it waits a whole 180000 ms.
            handler.sendEmptyMessageDelayed(MSG_SYNC, SYNC_DELAY_MS > delta ? SYNC_DELAY_MS - delta : SYNC_DELAY_MS);
        }
        // Set after queuing so that if the process ends before the message is handled,
        // restoreState sees the flag and schedules again.
        TmpBookPrefs.getInstance().putBoolean("BookShelfAutoSyncHasPendingMsg", true);
    }

    /**
     * Runs on the main looper and only flags and submits work; the JSON and hash work happens on
     * the thread pool.
     */
    public static final class SyncHandler extends Handler {
        public Runnable uploadTask;

        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SYNC) {
                // Built once per handler and reused for every later message.
                if (uploadTask == null) {
                    uploadTask = new Runnable() {
                        @Override
                        public void run() {
                            List<?> data = BookShelfManager.getInstance().getVisibleBooks();
                            String json = "";
                            // A null or empty book list is hashed as the empty string rather than
                            // as a JSON array.
                            if (data != null && data.size() != 0) {
                                json = JSON.toJSONString(data);
                            }
                            String currMd5 = MD5.getMD5(json);
                            String lastMd5 = BookShelfAutoSync.readLastUploadMd5(BookShelfAutoSync.getInstance());
                            // On a hash mismatch the work is handed to
                            // BookshelfSync.startAutoSync(true) and the uploading flag is left as
                            // is here; on a match the task clears the flag itself.
                            if (!TextUtils.equals(lastMd5, currMd5)) {
                                setStatus(BookShelfAutoSync.getInstance(), "书架变动，开始执行上传任务");
                                BookshelfSync.startAutoSync(true);
                            } else {
                                setStatus(BookShelfAutoSync.getInstance(), "书架无实际变动，本次任务空转");
                                BookShelfAutoSync.getInstance().clearUploading();
                            }
                            setStatus(BookShelfAutoSync.getInstance(), "任务已执行");
                        }
                    };
                }
                // Flagged before submitting, so a scheduleUpload that runs before the task
                // finishes delays instead of firing immediately.
                BookShelfAutoSync.getInstance().markUploading();
                ThreadPool.submit(uploadTask);
            }
        }
    }

    public void markUploading() {
        uploading = true;
    }

    /**
     * Stores the current elapsed time and the MD5 of the argument. The pending flag is rewritten
     * to whether a sync message is still queued, so it becomes false when none is waiting.
     */
    public void onBookShelfChanged(String md5) {
        BookShelfAutoSync.getInstance().saveLastUploadTime(SystemClock.elapsedRealtime());
        BookShelfAutoSync.getInstance().saveLastUploadMd5(MD5.getMD5(md5));
        TmpBookPrefs.getInstance().putBoolean("BookShelfAutoSyncHasPendingMsg", handler != null && handler.hasMessages(MSG_SYNC));
    }

    public void clearUploading() {
        uploading = false;
    }

    /**
     * Static bridges that let the handler's task reach the private logStatus and getLastUploadMd5
     * through an instance.
     */
    public static void setStatus(BookShelfAutoSync instance, String status) {
        instance.logStatus(status);
    }

    public static String readLastUploadMd5(BookShelfAutoSync instance) {
        return instance.getLastUploadMd5();
    }
}
