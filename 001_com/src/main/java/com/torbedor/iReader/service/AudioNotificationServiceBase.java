/*
 * Keeps an ongoing foreground notification for audio playback, showing title, message, cover,
 * play/pause, exit and optional previous/next buttons. Subclasses supply the action strings, the
 * target activity and a state number. onStartCommand dispatches on the incoming action. A start
 * builds the notification in showNotification, which ends in a forced updateNotification that sets
 * the button icons and calls startForeground, while an update action reruns updateNotification
 * unforced. Stop, background and foreground actions drop or restore foreground status together
 * with the wake and Wi-Fi locks. Static lastState and lastAction are shared by every subclass in
 * the process, and startForeground is called only when getCurrentState equals lastState.
 */
package com.torbedor.iReader.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;

import push.NotificationChannels;
import app.util.BitmapUtil;
import app.util.StringUtil;

@VersionCode(750)
public abstract class AudioNotificationServiceBase extends Service {

    /**
     * lastState holds this until some service handles a start action, and onStartCommand skips its
     * handoff while it does.
     */
    public static final int UNSET_STATE = -1;

    /**
     * These statics are shared by every subclass instance; isDeviceBlacklisted is recomputed in
     * applyNotificationTheme, and tintColorList is cached from it on first use.
     */
    public static boolean isDeviceBlacklisted;
    public static ColorStateList tintColorList;
    public static int titleTextColor;
    public static int msgTextColor;
    /**
     * State number of the subclass that handled the most recent start action, compared before each
     * startForeground call.
     */
    public static int lastState = UNSET_STATE;
    public static String lastAction;

    /**
     * One id for all subclasses, so each start posts into the same notification slot instead of
     * adding another.
     */
    public static final int NOTIFICATION_ID = 7001001;
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_COVER_PATH = "coverpath";
    public static final String EXTRA_COVER_URL = "coverurl";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_HAS_PREV = "hasPre";
    public static final String EXTRA_HAS_NEXT = "hasNext";

    /**
     * Created lazily by acquireLocks and nulled by releaseLocks, both under the instance monitor.
     */
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    public AlarmManager alarmManager;

    /**
     * Cleared when a stop action is handled, so late callbacks such as a cover load no longer
     * repost; a new start sets it again.
     */
    public boolean serviceActive = true;

    // 前台通知栏。
    public NotificationManager notificationManager;
    /**
     * Null until the first start action, so update and foreground actions before that show
     * nothing.
     */
    public Notification notification;

    public RemoteViews remoteViews;

    // 上一章与下一章按钮变暗时的alpha
    public int dimAlpha = 60;
    // 上一章与下一章按钮可用时的alpha
    public int brightAlpha = 255;
    // 当前播放状态，3为播放中
    public int playState;
    /**
     * Whether the last applied status was 3; an unforced updateNotification with an unchanged
     * value returns early.
     */
    public boolean isPlaying;

    // 点击通知时打开的页面
    public PendingIntent contentIntent;

    /**
     * Returning true makes showNotification and updateNotification take the RemoteViews layout
     * branch on every SDK level.
     */
    public static boolean shouldUseBuiltinNotification() {
        return true;
    }

    private boolean hasPrevNextControls() {
        // Reads the subclass's getCurrentState, not the playState field; the previous and next
        // buttons are shown and tinted only for 3 or 2.
        return getCurrentState() == 3 || getCurrentState() == 2;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Builds the notification from message and title and posts it through
     * updateNotification.
     */
    private void showNotification(String message, String title, String coverPath, String coverUrl,
                                  int status, Bundle bundle, boolean hasPrev, boolean hasNext) {
        final int coverWidthPx = Util.dipToPixel2(this, 48);
        final int coverHeightPx = Util.dipToPixel2(this, 48);

        Intent notificationIntent = new Intent();
        // For state 3 the activity intent gets a notification_source extra, creating a bundle if
        // none was passed; other states forward the bundle unchanged.
        if (getCurrentState() == 3) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("notification_source", "notification_source");
        }

        notificationIntent.setClass(this, getActivityClass());
        if (bundle != null) {
            notificationIntent.putExtras(bundle);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means a later start with an equal intent updates
        // the extras of the existing PendingIntent.
        contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (shouldUseBuiltinNotification() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.tts_notification_bar);

            // 设置 播放与暂停 按钮
            Intent intent = new Intent(APP.getPackageName() + getPlayPauseAction());
            PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.btn_notification_play, pendingIntentPlay);

            // 设置 退出 按钮
            intent = new Intent(APP.getPackageName() + getCloseActionName());
            PendingIntent pendingIntentClose = PendingIntent.getBroadcast(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.btn_notification_exit, pendingIntentClose);

            if (hasPrevNextControls()) {
                remoteViews.setViewVisibility(R.id.btn_pre_play, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btn_next_play, View.VISIBLE);

                intent = new Intent(APP.getPackageName() + getPreviousAction());
                PendingIntent pendingIntentPre = PendingIntent.getBroadcast(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.btn_pre_play, pendingIntentPre);

                intent = new Intent(APP.getPackageName() + getNextAction());
                PendingIntent pendingIntentNext = PendingIntent.getBroadcast(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.btn_next_play, pendingIntentNext);
            } else {
                remoteViews.setViewVisibility(R.id.btn_pre_play, View.GONE);
                remoteViews.setViewVisibility(R.id.btn_next_play, View.GONE);
            }

            remoteViews.setTextViewText(R.id.tex_notification_titile, title);
            remoteViews.setTextViewText(R.id.tex_notification_msg, message);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContent(remoteViews)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(contentIntent);
            builder.setChannelId(NotificationChannels.getChannelId(2));
            notification = builder.build();
            // 设置文字颜色与按钮图标。
            applyNotificationTheme(remoteViews);

            // 封面图片
            if ((!StringUtil.isEmpty(coverUrl) || !StringUtil.isEmpty(coverPath)) &&
                    ((!StringUtil.isEmpty(coverUrl) && !StringUtil.isEmpty(coverPath)) ||
                            getCurrentState() == 3 || getCurrentState() == 2)) {

                // Taken when a URL or path is present and either both are present or the state is
                // 3 or 2; for example, a URL alone with another state shows the app icon instead.
                // The callback reposts using the playState field at arrival time, not the status
                // argument, and an error leaves the cover unchanged.
                VolleyLoader.getInstance().get(coverUrl, coverPath, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // Null or recycled bitmaps, or a missing remoteViews, are skipped.
                        if (!BitmapUtil.isRecycledOrNull(response.mBitmap) && remoteViews != null) {
                            remoteViews.setImageViewBitmap(R.id.img_notification_cover, response.mBitmap);
                            updateNotification(playState, true, hasPrev, hasNext);
                        }
                    }
                }, coverWidthPx, coverHeightPx);
            } else {
                Bitmap bitmap = VolleyLoader.getInstance().get(this, R.drawable.icon);
                if (remoteViews != null) {
                    remoteViews.setImageViewBitmap(R.id.img_notification_cover, bitmap);
                    updateNotification(playState, true, hasPrev, hasNext);
                }
            }
        } else {
            // Pause sits at index 0 and Close at index 1, both shown in the compact view;
            // updateNotification later swaps index 0 between Play and Pause.
            Notification.Builder mBuilder = new Notification.Builder(this)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setActions(getPauseAction(), getCloseAction())
                    .setContentIntent(contentIntent)
                    .setStyle(
                            new Notification.MediaStyle()
                                    .setShowActionsInCompactView(0, 1))
                    .setColor(Color.parseColor("#FFFFFF"));
            // The channel id is set only from Android O.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId(NotificationChannels.getChannelId(2));
            }
            notification = mBuilder.build();
        }

        // Fetched after the cover request. If that response arrives before this line on the first
        // start, its updateNotification returns early on the null manager, and the forced call
        // that follows posts the notification anyway.
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Forced, so the notification is posted even if isPlaying already matches the new status.
        updateNotification(status, true, hasPrev, hasNext);
    }

    /**
     * Always takes the locks, but returns to foreground only when this subclass made the latest
     * start and a notification exists.
     */
    private void startForegroundNotification() {
        acquireLocks(APP.getAppContext());
        if (getCurrentState() == lastState && notification != null) {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Releases the locks, then removes the notification with the foreground state; exceptions from
     * stopForeground are ignored.
     */
    private void stopForegroundNotification() {
        releaseLocks();
        try {
            super.stopForeground(true);
        } catch (Exception e) {
        }
    }

    /**
     * Returns early when the manager, content intent or notification is missing, or after a stop.
     * Unless force is set, a status whose playing flag matches isPlaying is ignored, so an update
     * changing only hasPrev or hasNext is dropped too. Status 3 shows the pause icon and any other
     * status the play icon. An unavailable direction is drawn at alpha 60, so hasPrev false with
     * hasNext true dims only the previous button.
     */
    private void updateNotification(int status, boolean force, boolean hasPrev, boolean hasNext) {
        if (notificationManager == null
                || contentIntent == null
                || notification == null || !serviceActive) {
            return;
        }

        boolean playIng = status == 3;
        if (isPlaying == playIng && !force) {
            return;
        }
        isPlaying = playIng;
        playState = status;

        if (shouldUseBuiltinNotification() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // 设置 播放与暂停 样式
            if (status == 3) {
                remoteViews.setImageViewBitmap(R.id.btn_notification_play, getTintedIconDefaultAlpha(R.drawable.img_tts_notification_pause));
            } else {
                remoteViews.setImageViewBitmap(R.id.btn_notification_play, getTintedIconDefaultAlpha(R.drawable.img_tts_notification_play));
            }

            // 设置 上一章与下一章 样式
            if (hasPrevNextControls()) {
                remoteViews.setImageViewBitmap(R.id.btn_pre_play, getTintedIcon(R.drawable.img_tts_notification_pre, hasPrev ? brightAlpha : dimAlpha));
                remoteViews.setImageViewBitmap(R.id.btn_next_play, getTintedIcon(R.drawable.img_tts_notification_next, hasNext ? brightAlpha : dimAlpha));
            }
        } else {
            // 设置 播放与暂停 样式
            Notification.Action[] actions = notification.actions;
            if (actions != null) {
                // Replaces the first entry of the built notification's action array in place.
                actions[0] = status == 3 ? getPauseAction() : getPlayAction();
            }
        }

        // Shares the instance monitor with the lock methods; when another subclass holds
        // lastState, the icons change but nothing is posted.
        synchronized (this) {
            try {
                if (getCurrentState() == lastState) {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    /**
     * Actions are matched in order: start, update, stop, background, foreground. A null name from
     * the subclass disables its case, and a null intent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getStartAction() != null && getStartAction().equals(action)) {
                serviceActive = true;
                isPlaying = false;
                // When an earlier start recorded a different state and an empty lastAction,
                // PluginRely.startService is posted with those earlier values, but only if a
                // current handler exists.
                if (lastState != UNSET_STATE && StringUtil.isEmpty(lastAction) && lastState != getCurrentState() && APP.getCurrHandler() != null) {
                    // Copied into finals because lastState and lastAction are overwritten just
                    // below, and the runnable needs the earlier values.
                    final int preState = lastState;
                    final String preAction = lastAction;
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            PluginRely.startService(preState, null, null, preAction);
                        }
                    });
                }
                // Records this subclass as the owner of the notification, along with its stop
                // action name.
                lastState = getCurrentState();
                lastAction = getStopAction();

                String title = intent.getStringExtra(EXTRA_TITLE);
                String message = intent.getStringExtra(EXTRA_MESSAGE);
                String coverpath = intent.getStringExtra(EXTRA_COVER_PATH); // 封面
                String coverurl = intent.getStringExtra(EXTRA_COVER_URL);
                // Missing extras default to status 0 and to both directions being available.
                playState = intent.getIntExtra(EXTRA_STATUS, 0);
                boolean hasPrev = intent.getBooleanExtra(EXTRA_HAS_PREV, true);
                boolean hasNext = intent.getBooleanExtra(EXTRA_HAS_NEXT, true);
                // All incoming extras go along as the bundle, so the activity opened from the
                // notification receives them too.
                showNotification(message, title, coverpath, coverurl, playState, intent.getExtras(), hasPrev, hasNext);
            } else if (getUpdateAction() != null && getUpdateAction().equals(action)) {
                playState = intent.getIntExtra(EXTRA_STATUS, 0);
                boolean hasPrev = intent.getBooleanExtra(EXTRA_HAS_PREV, true);
                boolean hasNext = intent.getBooleanExtra(EXTRA_HAS_NEXT, true);
                updateNotification(playState, false, hasPrev, hasNext);
            } else if (getStopAction() != null && getStopAction().equals(action)) {
                // serviceActive is cleared after stopSelf, so any later updateNotification,
                // including a pending cover callback, returns early.
                stopService();
                serviceActive = false;
            } else if (getBackgroundAction() != null && getBackgroundAction().equals(action)) {
                stopForegroundNotification();
            } else if (getForegroundAction() != null && getForegroundAction().equals(action)) {
                startForegroundNotification();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void stopService() {
        stopForegroundNotification();
        stopSelf();
    }

    /**
     * Each action is built once on first use from Android N; below N the getter returns null.
     */
    public Notification.Action closeAction;

    private Notification.Action getCloseAction() {
        if (closeAction == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                closeAction = new Notification.Action(R.drawable.notification_close, "Close",
                        PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getCloseActionName()), PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return closeAction;
    }

    public Notification.Action pauseAction;

    private Notification.Action getPauseAction() {
        if (pauseAction == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pauseAction = new Notification.Action(R.drawable.pause, "Pause",
                        PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getPlayPauseAction()), PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return pauseAction;
    }

    /**
     * Play and Pause fire the same play/pause broadcast and differ only in icon and label.
     */
    public Notification.Action playAction;

    private Notification.Action getPlayAction() {
        if (playAction == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                playAction = new Notification.Action(R.drawable.play, "Play",
                        PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getPlayPauseAction()), PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return playAction;
    }

    // 根据资源id与透明度获取着色后的通知栏图标
    public static Bitmap getTintedIcon(int iconRes, int actionRes) {
        if (tintColorList == null) {
            tintColorList = getTintColorList();
        }
        Drawable drawable = ContextCompat.getDrawable(APP.getAppContext(), iconRes);
        // mutate keeps the tint and alpha from reaching other users of the same drawable resource.
        Drawable wrapDrawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTintList(wrapDrawable, tintColorList);
        wrapDrawable.setAlpha(actionRes);
        return BitmapUtil.drawableToBitmap(wrapDrawable);
    }

    /**
     * Matches the upper-cased model name exactly against the list; an empty or null model returns
     * false.
     */
    public static final boolean isBlacklistedDevice() {
        String[] blacklistDevice = new String[]{"OPPO A33", "MI NOTE 2"};
        if (!TextUtils.isEmpty(DeviceInfor.mModelNumber)) {
            String modelNumber = DeviceInfor.mModelNumber.toUpperCase();
            for (int i = 0; i < blacklistDevice.length; i++) {
                if (TextUtils.equals(modelNumber, blacklistDevice[i])) {
                    return true;
                }
            }
        }
        return false;

    }

    // 黑名单机型通知栏图标着色为白色
    public static ColorStateList getTintColorList() {
        if (isDeviceBlacklisted) {
            return ColorStateList.valueOf(Color.WHITE);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return getTextColorList(false);
        } else {
            return getTextColorList(true);
        }
    }

    public static Bitmap getTintedIconDefaultAlpha(int iconRes) {
        return getTintedIcon(iconRes, 255);
    }

    public static ColorStateList getTextColorList(boolean isTitle) {
        int attrLayout[] = {
                android.R.attr.textColor
        };
        int style;
        if (isTitle) {
            style = R.style.NotificationTitle;
        } else {
            style = R.style.NotificationInfo;
        }
        // Reads textColor from the given style through the app theme, then recycles the TypedArray
        // after its single value is read.
        TypedArray a = APP.getAppContext().getTheme().obtainStyledAttributes(style, attrLayout);
        ColorStateList colorStateList = a.getColorStateList(0);
        a.recycle();
        return colorStateList;
    }

    /**
     * Each lock is released only if held and then nulled, so acquireLocks creates a fresh one next
     * time.
     */
    public void releaseLocks() {
        synchronized (this) {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                wifiLock = null;
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    /**
     * Both locks are acquired without a timeout and stay held until releaseLocks: a partial wake
     * lock for the CPU and a high-performance Wi-Fi lock.
     */
    public void acquireLocks(Context context) {
        synchronized (this) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zyWakeLock");
            }
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }

            if (wifiLock == null) {
                WifiManager myWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = myWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zyTrPlayWifiLock");
            }
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }
    }

    /**
     * Recomputes isDeviceBlacklisted on each call and forces white text for listed models; this is
     * the only place titleTextColor and msgTextColor are set. Icons start at full alpha with the
     * pause image, and the forced updateNotification that showNotification calls next replaces the
     * play icon and the previous/next alpha.
     */
    public void applyNotificationTheme(RemoteViews remoteViews) {

        isDeviceBlacklisted = isBlacklistedDevice();

        if (remoteViews != null) {
            // 小米note2 与OPPO A33 等 设备 强制改为白色。
            if (isDeviceBlacklisted) {
                titleTextColor = Color.WHITE;
                msgTextColor = Color.WHITE;
                remoteViews.setTextColor(R.id.tex_notification_titile, Color.WHITE);
                remoteViews.setTextColor(R.id.tex_notification_msg, msgTextColor);
            }

            if (hasPrevNextControls()) {
                remoteViews.setImageViewBitmap(R.id.btn_pre_play, getTintedIconDefaultAlpha(R.drawable.img_tts_notification_pre));
                remoteViews.setImageViewBitmap(R.id.btn_next_play, getTintedIconDefaultAlpha(R.drawable.img_tts_notification_next));
            }

            remoteViews.setImageViewBitmap(R.id.btn_notification_play, getTintedIconDefaultAlpha(R.drawable.img_tts_notification_pause));
            remoteViews.setImageViewBitmap(R.id.btn_notification_exit, getTintedIconDefaultAlpha(R.drawable.img_tts_notification_exit));
        }
    }

    //子类Action
    public abstract String getForegroundAction();

    /**
     * Names matched against incoming intent actions in onStartCommand; returning null disables
     * that case.
     */
    public abstract String getBackgroundAction();

    public abstract String getStopAction();

    /**
     * Activity launched when the notification body is tapped.
     */
    public abstract Class getActivityClass();

    public abstract String getStartAction();

    public abstract String getUpdateAction();

    /**
     * The exit, play/pause, previous and next suffixes are appended to the package name to form
     * the buttons' broadcast actions.
     */
    public abstract String getCloseActionName();

    public abstract String getPlayPauseAction();

    public abstract String getPreviousAction();

    public abstract String getNextAction();

    //子类实现。
    public abstract int getCurrentState();
}
