/*
 * Android service that keeps one notification, under NOTIFICATION_TAG and NOTIFICATION_ID,
 * summarizing downloads in progress. It listens through LocalBroadcastManager for the add and
 * cancel actions, each carrying the task path in the filePath extra: an add looks the task up in
 * FileDownloadManager and hands it to NotificationHelper, and a cancel drops it by key.
 * NotificationHelper keeps the tasks at status 1, rebuilds the notification from them at most
 * every 500 ms and cancels it once none remain. Binding returns a LocalBinder that exposes the
 * service instance.
 */
package com.torbedor.iReader.fileDownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.manage.LocalBroadcastManager;

import app.download.DownloadInfo2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import download.list.DownloadExtra;
import download.list.DownloadTask;

import push.NotificationChannels;

import app.util.StringUtil;

/**
 * 进行下载任务的通知更新的服务
 */
public class ServiceDownloadNC extends Service {

    public final static String NOTIFICATION_TAG = "downloadNFC";
    public final static String ACTION_DOWNLOAD_ADD = "com.torbedor.iReader.download.add";
    public final static String ACTION_DOWNLOAD_CANCEL = "com.torbedor.iReader.download.cancel";

    public NotificationManager notificationManager;
    public NotificationHelper notificationHelper;
    public DownloadReceiver receiver;

    private void addDownloadTask(DownloadTask fileProperty) {
        if (fileProperty == null) {
            return;
        }
        notificationHelper.addTask(fileProperty);
    }

    private void removeDownloadTask(String key) {
        if (StringUtil.isEmpty(key)) {
            return;
        }
        notificationHelper.removeTask(key);
    }

    private void cancelNotification() {
        // Failures from the notification manager are printed and swallowed so that creation and
        // destruction still complete.
        try {
            notificationManager.cancel(NOTIFICATION_TAG, NotificationHelper.NOTIFICATION_ID);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void registerReceiver() {
        // receiver is assigned inline so onDestroy can unregister the same instance.
        LocalBroadcastManager.registerReceiver(receiver = new DownloadReceiver(), ACTION_DOWNLOAD_ADD, ACTION_DOWNLOAD_CANCEL);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The helper has to exist before the receiver is registered, since onReceive calls into
        // it; cancelNotification then clears any notification left from an earlier run.
        notificationHelper = new NotificationHelper();
        registerReceiver();
        cancelNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.unregisterReceiver(receiver);
        cancelNotification();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, and every one of them points to this service.
        return new LocalBinder();
    }

    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DownloadTask fileProperty;
            String key;
            // An add for a path unknown to FileDownloadManager yields a null property, which
            // addDownloadTask ignores.
            if (action.equals(ACTION_DOWNLOAD_ADD)) {
                key = intent.getStringExtra("filePath");
                fileProperty = FileDownloadManager.getInstance().getProperty(key);
                addDownloadTask(fileProperty);
            } else if (action.equals(ACTION_DOWNLOAD_CANCEL)) {
                key = intent.getStringExtra("filePath");
                removeDownloadTask(key);
            }
        }
    }

    /**
     * Notification 消息显示
     */
    public class NotificationHelper {

        public static final int NOTIFICATION_ID = 7500003;

        public LinkedHashMap<String, DownloadTask> downloadingTasks;
        public Notification notification;
        public PendingIntent contentIntent;
        public long lastNotifyTime;

        public NotificationHelper() {
            downloadingTasks = new LinkedHashMap<String, DownloadTask>();

            Intent notificationIntent = new Intent();
            notificationIntent.setClass(getApplicationContext(), WelcomeActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.setData(Uri.parse("local://download/notification"));

            notification = new Notification();
            // contentIntent opens WelcomeActivity with CLEAR_TOP and the local download data URI,
            // and is reused by every notification built later.
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.contentIntent = contentIntent;
            notification.icon = R.drawable.ic_dlg;
        }

        private void addTask(DownloadTask fileProperty) {
            if (fileProperty == null) {
                return;
            }
            // A property without extra is never shown, even while it is downloading.
            DownloadExtra extra = fileProperty.extra;
            if (extra == null) {
                return;
            }

            DownloadInfo2 tmp = fileProperty.progress;
            int status = tmp.status;
            String fileUrl = tmp.filePath;
            // Removing first means a task whose status is no longer 1 drops out, and a re-added
            // one moves to the end of the insertion order; the notification is refreshed either
            // way.
            downloadingTasks.remove(fileUrl);
            if (status == 1) {
                downloadingTasks.put(fileUrl, fileProperty);
            }
            updateNotification();
        }

        private void removeTask(String key) {
            if (downloadingTasks.containsKey(key)) {
                downloadingTasks.remove(key);
            }
            // The refresh runs even when the key was absent, so a cancel for an unknown path still
            // reaches the empty check.
            updateNotification();
        }

        private void updateNotification() {
            // 没有正在下载的任务时取消notification显示
            if (downloadingTasks == null || downloadingTasks.isEmpty()) {
                cancelNotification();
                return;
            }
            // 显示时间间隔太短的情况下不更新显示
            long currentTime = SystemClock.elapsedRealtime();
            // With a refresh at 1000 ms, a call at 1300 ms returns without drawing and is not
            // replayed; the next call at or after 1500 ms shows the map as it is then. The empty
            // check comes first, so cancelling is never delayed.
            if (currentTime - lastNotifyTime < 500) {
                return;
            }

            DownloadTask task = null;
            String title = "";
            String message = "点击进入查看下载详情";
            boolean autoCancel = false;
            // More than one task shows only a count; exactly one shows its own name and progress
            // percentage.
            if (downloadingTasks.size() > 1) {
                title = "共有 " + downloadingTasks.size() + " 个任务正在下载";
            } else if (downloadingTasks.size() == 1) {
                Iterator<Map.Entry<String, DownloadTask>> iterator = downloadingTasks.entrySet().iterator();
                if (iterator.hasNext()) {
                    task = iterator.next().getValue();
                    // Status is read at refresh time from the stored property, and status 4 turns
                    // the single-task notification into a completion notice that auto-cancels.
                    if (task.progress.status == 4) {
                        notification.flags &= ~Notification.FLAG_NO_CLEAR;
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        autoCancel = true;
                        title = "下载完成";
                    } else {
                        title = task.name + " 正在下载";
                        message = APP.getString(R.string.download_progress) + task.progress.progress + "%";
                    }
                }
            }
            lastNotifyTime = SystemClock.elapsedRealtime();
            // Built fresh on each refresh with the channel from
            // NotificationChannels.getChannelId(3); reusing the same tag and id makes notify
            // replace the previous notification rather than add one.
            notification = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_dlg)
                    .setContentIntent(contentIntent).setAutoCancel(autoCancel).setContentTitle(title).setContentText(message)
                    .setWhen(System.currentTimeMillis()).setChannelId(NotificationChannels.getChannelId(3)).build();

            notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification);
        }
    }

    /**
     * 返回当前ServiceDownloadNC实例的Binder
     */
    public class LocalBinder extends Binder {
        /**
         * Lets a client bound in the same process call the service directly.
         */
        public ServiceDownloadNC getService() {
            return ServiceDownloadNC.this;
        }
    }
}
