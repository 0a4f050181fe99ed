/*
 * Keeps a text-to-speech playback notification on screen while this unbound Android service runs
 * in the foreground. onStartCommand picks a path by intent action. "Show" builds the content
 * intent, the notification and the RemoteViews, starts a cover image load, then posts the
 * notification. "Update" rebuilds the notification from the state that "show" left behind. "Clear"
 * leaves the foreground and stops the service. Both build paths choose the same style: a platform
 * MediaStyle notification with one play/pause action on Android N and later unless the built-in
 * style is requested, otherwise a custom RemoteViews layout with play and exit buttons.
 */
package com.torbedor.iReader.read.Tts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.service.AudioNotificationServiceBase;
import com.torbedor.iReader.tools.Util;

import notification.NotificationChannelHelper;

import imagetools.BitmapTools;

public class TTSService extends Service {
    /**
     * 通知栏ID
     */
    public static final int NOTIFICATION_ID = 7001001;

    /**
     * 显示通知
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.tts.shownotification";

    /**
     * 更新通知
     */
    public static final String ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.tts.updatenotification";

    /**
     * 清除通知
     */
    public static final String ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.tts.clearnotification";

    /**
     * 通知栏标题
     */
    public static final String EXTRA_TITLE = "title";

    /**
     * 通知栏内容
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * 通知栏封面本地路径
     */
    public static final String EXTRA_COVER_PATH = "coverpath";
    /**
     * 通知栏封面URL
     */
    public static final String EXTRA_COVER_URL = "coverurl";

    /**
     * 当前播放状态
     */
    public static final String EXTRA_STATUS = "status";

    /**
     * 播放
     */
    public static final int STATUS_PLAYING = 2;

    /**
     * 暂停
     */
    public static final int STATUS_PAUSED = 3;

    public NotificationManager mNotificationManager;
    public Notification mNotification;
    public RemoteViews mRemoteViews;
    public PendingIntent mContentIntent;
    /**
     * Starts true. The clear action sets it false so that later update intents do not bring the
     * service back to the foreground. The show action sets it true again.
     */
    public boolean mIsForeground = true;
    /**
     * Tinted icons for the custom layout's play button. They are created on first use in
     * updateNotification and recycled in onDestroy.
     */
    public Bitmap mPlayIcon;
    public Bitmap mPauseIcon;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is driven only through start
        // intents.
        return null;
    }

    /**
     * 显示通知栏
     */
    private void showNotification(final String message, final String title, final String coverPath, final String coverUrl, final int status) {
        // The cover is 48dp square, converted to pixels and passed to the image loader as the
        // target size.
        final int coverWidth = Util.dipToPixel2(this, 48);
        final int coverHeight = Util.dipToPixel2(this, 48);
        // Tapping the notification opens the TXT reader activity. Request code 0 with
        // FLAG_UPDATE_CURRENT means each call reuses and refreshes the same PendingIntent.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(this, Activity_BookBrowser_TXT.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mContentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The same condition is used again in updateNotification, so a notification is always
        // rebuilt in the style it was first shown with.
        if (!AudioNotificationServiceBase.shouldUseBuiltinNotification() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The first action always shows Pause whatever the status. The updateNotification call
            // at the end of this method replaces it with the action that matches the status.
            Notification.Builder builder = new Notification.Builder(this)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(mContentIntent)
                    .addAction(R.drawable.pause, "Pause",
                        PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play"), PendingIntent.FLAG_UPDATE_CURRENT))
                    .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0))
                    .setColor(Color.parseColor("#FFFFFF"));
            // Notification channels exist only from Android O, so the channel ID is set only
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(NotificationChannelHelper.getChannelId(2));
            }
            mNotification = builder.build();
            // The RemoteViews are created in this branch too, so getRemoteViews is non-null and
            // the cover callback can still write into them.
            mRemoteViews = new RemoteViews(getPackageName(), R.layout.tts_notification_bar);
        } else {
            mRemoteViews = new RemoteViews(getPackageName(), R.layout.tts_notification_bar);
            // The broadcast action is the app package name with the suffix appended. A receiver
            // must register for that same joined string for the play and exit buttons to work.
            mRemoteViews.setOnClickPendingIntent(R.id.btn_notification_play, PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play"), PendingIntent.FLAG_UPDATE_CURRENT));
            mRemoteViews.setOnClickPendingIntent(R.id.btn_notification_exit, PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.exit"), PendingIntent.FLAG_UPDATE_CURRENT));
            mNotification = new NotificationCompat.Builder(this)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContent(mRemoteViews)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(mContentIntent)
                    .setChannelId(NotificationChannelHelper.getChannelId(2))
                    .build();
        }

        // updateNotification returns early until this field and mContentIntent are set, so update
        // intents that arrive before any show intent do nothing.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The cover is requested by URL and local path. On error nothing happens, and the
        // notification keeps the layout's default cover.
        VolleyLoader.getInstance().get(coverUrl, coverPath, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // The response may arrive at once or later. The bitmap is used only if it has not
                // been recycled and the views still exist.
                if (!BitmapTools.isRecycled(response.mBitmap) && getRemoteViews(TTSService.this) != null) {
                    getRemoteViews(TTSService.this).setImageViewBitmap(R.id.img_notification_cover, response.mBitmap);
                    // Re-posts using the message, title and status captured when show ran.
                    updateNotification(message, title, status);
                }
            }

        }, coverWidth, coverHeight);

        // Posts at once rather than waiting for the cover load.
        updateNotification(message, title, status);
    }

    public static RemoteViews getRemoteViews(TTSService ttsService) {
        return ttsService.mRemoteViews;
    }

    public void stopForegroundService() {
        // Any exception from stopForeground is swallowed so that stopSelf still runs.
        try {
            stopForeground(true);
        } catch (Exception e) {
        }
        stopSelf();
    }

    /**
     * 更新通知栏
     */
    public void updateNotification(final String message, final String title, final int status) {
        // Guards against update intents sent before showNotification has set up the manager and
        // content intent.
        if (mNotificationManager == null || mContentIntent == null) {
            return;
        }
        if (!AudioNotificationServiceBase.shouldUseBuiltinNotification() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Only STATUS_PLAYING shows Pause. Any other status, including the default 0 from an
            // intent without the extra, shows Play.
            Notification.Builder builder = new Notification.Builder(this)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(mContentIntent)
                    .addAction(status == TTSService.STATUS_PLAYING ? R.drawable.pause : R.drawable.play,
                            status == TTSService.STATUS_PLAYING ? "Pause" : "Play",
                            PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play"), PendingIntent.FLAG_UPDATE_CURRENT))
                    .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0))
                    .setColor(Color.parseColor("#FFFFFF"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(NotificationChannelHelper.getChannelId(2));
            }
            mNotification = builder.build();
        } else {
            // The custom views are changed in place. The notification built in showNotification
            // was given these views, so re-posting it carries the new text.
            mRemoteViews.setTextViewText(R.id.tex_notification_titile, title);
            mRemoteViews.setTextViewText(R.id.tex_notification_msg, message);
            // A status of 0 matches neither branch, so the button image is left as it was.
            if (status == TTSService.STATUS_PLAYING) {
                if (BitmapTools.isRecycled(mPauseIcon)) {
                    mPauseIcon = AudioNotificationServiceBase.getTintedIconDefaultAlpha(R.drawable.img_tts_notification_pause);
                }
                mRemoteViews.setImageViewBitmap(R.id.btn_notification_play, mPauseIcon);
            } else if (status == TTSService.STATUS_PAUSED) {
                if (BitmapTools.isRecycled(mPlayIcon)) {
                    mPlayIcon = AudioNotificationServiceBase.getTintedIconDefaultAlpha(R.drawable.img_tts_notification_play);
                }
                mRemoteViews.setImageViewBitmap(R.id.btn_notification_play, mPlayIcon);
            }
        }
        // startForeground with the same ID replaces the notification already posted, so every
        // update re-posts through this call while mIsForeground is true.
        synchronized (this) {
            try {
                if (mIsForeground) {
                    startForeground(NOTIFICATION_ID, mNotification);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the notification before the cached icons are recycled.
        stopForeground(true);
        if (!BitmapTools.isRecycled(mPlayIcon) && mPlayIcon != null) {
            mPlayIcon.recycle();
        }
        if (!BitmapTools.isRecycled(mPauseIcon) && mPauseIcon != null) {
            mPauseIcon.recycle();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Show turns the foreground flag back on before building, so its updateNotification
            // call posts the notification.
            if (ACTION_SHOW_NOTIFICATION.equals(action)) {
                mIsForeground = true;
                final String title = intent.getStringExtra(EXTRA_TITLE);
                final String message = intent.getStringExtra(EXTRA_MESSAGE);
                final String coverPath = intent.getStringExtra(EXTRA_COVER_PATH);
                final String coverUrl = intent.getStringExtra(EXTRA_COVER_URL);
                // A missing status extra becomes 0, which neither status constant matches.
                final int status = intent.getIntExtra(EXTRA_STATUS, 0);
                showNotification(message, title, coverPath, coverUrl, status);
            } else if (ACTION_UPDATE_NOTIFICATION.equals(action)) {
                final String title = intent.getStringExtra(EXTRA_TITLE);
                final String message = intent.getStringExtra(EXTRA_MESSAGE);
                final int status = intent.getIntExtra(EXTRA_STATUS, 0);
                updateNotification(message, title, status);
            } else if (ACTION_CLEAR_NOTIFICATION.equals(action)) {
                stopForegroundService();
                mIsForeground = false;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
