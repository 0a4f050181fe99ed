/*
 * Turns incoming push payloads into Android notifications or direct activity launches, and keeps
 * the message-centre unread counts. The display entry points showPushIfAllowed, doAction2Push,
 * doAction8Push2 and handleNocketMessage, and handleBackgroundPush for direct launches, all lead
 * into handlePush. handlePush builds an Intent from the numeric action and then either posts a
 * notification through showPushNotification and one of the style renderers, or starts the activity
 * at once through startVendorPush. Book-update pushes pass data between these steps through the
 * shared fields bookUpdateType and bookUpdates, and the text of the current update summary is kept
 * in SPHelperTemp. handleCommandPush runs control pushes that switch network monitoring or fetch
 * URLs and report timing traces, and one shared instance is reached through getInstance.
 */
package push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.push.PushIdFilter;
import app.voice2.BookInfo2;
import app.reader.util.BadgeUtil;
import app.reader.util.ProcessNameUtil;
import app.jump.IntentJumper;
import app.util.BitmapUtil;
import app.util.NetworkTools;
import netmonitor.NetworkErrorUploader;
import monitor.NetMonitorSwitch;
import message.MessageCountLoader;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.iReaderFree.R;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;
import com.torbedor.iReader.BroadcastReceiver.PushBroadcastReceiver;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {
    /**
     * Created lazily in getInstance, and volatile so the double-checked lock there never hands
     * another thread a partly built object.
     */
    public static volatile PushManager instance = null;
    /**
     * Request code for the next PendingIntent. Every builder here uses it and then increments it,
     * so each notification body and button gets its own code and is not matched with an earlier
     * PendingIntent that holds an equal Intent. It starts at a random non-negative value, so the
     * sequence differs from one process run to the next.
     */
    public static int pendingRequestCode = new Random().nextInt(Integer.MAX_VALUE);
    /**
     * Book-update lists keyed by pushId. showPushNotification or startVendorPush fill it with only
     * the books found in the local database, the notification builders remove the entry when they
     * render that push, and the map is created on first use.
     */
    public Map<String, ArrayList<BookInfo2>> bookUpdates;
    /**
     * Type of the last parsed book-update payload, reset to -1 at the start of each
     * showPushNotification and startVendorPush. A value of 3 makes showStyleOneNotification and
     * showBookUpdateNotification build the merged update text from bookUpdates instead of using
     * the push title.
     */
    public int bookUpdateType = -1;
    public volatile boolean running = false;
    /**
     * Taken from the application context when the instance is built, so APP.getAppContext() must
     * already return a context by the first getInstance call.
     */
    public NotificationManager notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Unread messages of the message centre per tab key (common, remind, recommend...).
     */
    public Map<String, Integer> msgCenterCounts = new ConcurrentHashMap<>();

    /**
     * Fetches the real body of an action-6 push: it reads a URL out of the push data, requests it
     * as a string, and parses the response as a new PushItem. That new item passes through
     * showPushIfAllowed and all of its gates again. A missing URL or an unparsable response shows
     * nothing.
     */
    private void loadSafeData(final Context context, final PushItem pushItem) {
        String url = PushUtil.parseUrl(pushItem.data);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        HttpRequest2 httpRequest2 = new HttpRequest2();
        httpRequest2.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int eventType, Object obj) {
                // Event 0 is the only case logged as a failure; event 5 carries the response text
                // in obj, and every other event is ignored.
                if (eventType != 0) {
                    if (eventType == 5) {
                        PushItem safePushItem = PushUtil.parsePushData((String) obj, null, false);
                        if (safePushItem != null) {
                            PushManager.this.showPushIfAllowed(context, safePushItem);
                            return;
                        }
                        return;
                    }
                    return;
                }
                LOG.E("pushTest", "error: getSafeData2Server");
            }
        });
        httpRequest2.getForString(URL.appendURLParam(url));
    }

    /**
     * Chooses a picture style for a style-5 push from the type of its first style item. Type 0
     * uses the plain style-one layout, 1 and 3 download one image for the small-picture layout, 2
     * and 4 download the big image plus the second item's image for the big-picture layout, and
     * any other type shows nothing. A push with no style items gets the style-one layout. bitmap
     * is the icon already decoded from bigPicUrl, or null.
     */
    private void dispatchStyleTwo(final Context context, final PushItem item, final Intent intent, final Bitmap bitmap) {
        PushStyle pushStyle = item.style;
        if (pushStyle != null && pushStyle.items != null && item.style.items.size() > 0) {
            final PushStyle.PushStyleItem pushStyleItem = item.style.items.get(0);
            switch (pushStyleItem.type) {
                case 0:
                    showStyleOneNotification(context, item, intent, bitmap);
                    return;
                case 1:
                case 3:
                    final String imageUrl = pushStyleItem.imageUrl;
                    HashSet<String> hashSet = new HashSet<>();
                    hashSet.add(imageUrl);
                    // The images are cached to files first, and the callback gets a map from URL
                    // to local path; a null map means no notification is posted.
                    ResourceCacheLoader.downloadAll(context, new ResourceCacheLoader.Callback2() {
                        @Override
                        public void onComplete(Map<String, String> map) {
                            if (map == null) {
                                return;
                            }
                            try {
                                // Any exception from building the notification is swallowed, so a
                                // failed render leaves neither a notification nor a log line.
                                PushManager.this.showSmallPicNotification(context, item, pushStyleItem, map.get(imageUrl), intent, bitmap);
                            } catch (Exception e2) {
                            }
                        }
                    }, hashSet);
                    return;
                case 2:
                case 4:
                    // The first style item supplies the expanded big picture, and the second, when
                    // present, supplies the image of the collapsed view.
                    final String smallPicUrl = item.style.items.size() > 1 ? item.style.items.get(1).imageUrl : null;
                    final String bigPicUrl = pushStyleItem.imageUrl;
                    HashSet<String> hashSet2 = new HashSet<>();
                    hashSet2.add(bigPicUrl);
                    hashSet2.add(smallPicUrl);
                    ResourceCacheLoader.downloadAll(context, new ResourceCacheLoader.Callback2() {
                        @Override
                        public void onComplete(Map<String, String> map) {
                            if (map == null) {
                                return;
                            }
                            try {
                                PushManager.this.showBigPicNotification(context, item, map.get(bigPicUrl), map.get(smallPicUrl), intent, bitmap);
                            } catch (Exception e2) {
                            }
                        }
                    }, hashSet2);
                    return;
                default:
                    return;
            }
        }
        // Reached when the style or its item list is null or empty.
        showStyleOneNotification(context, item, intent, bitmap);
    }

    /**
     * Adds one to the launcher badge for a push whose data JSON has show_badge equal to 1. It does
     * this only when no running process carries the package name, or when that process is this one
     * and APP.getCurrActivity() is null. Example: the package process has this pid and there is no
     * current activity, so the badge goes up; if the package process has another pid, the badge
     * stays. Any failure, including data that is not JSON, is logged and ignored.
     */
    private void tryShowBadge(Context context, PushItem pushItem) {
        boolean showBadge = true;
        try {
            int myPid = android.os.Process.myPid();
            boolean appRunning = false;
            boolean inThisProcess = false;
            ActivityManager activityManager = (ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                LOG.E(ProcessNameUtil.logTag, "PushManager#tryShowBadge(context, pushItem) is getRunningAppProcesses");
                Iterator<ActivityManager.RunningAppProcessInfo> it = activityManager.getRunningAppProcesses().iterator();
                while (it.hasNext()) {
                    ActivityManager.RunningAppProcessInfo next = it.next();
                    // A process counts as the app when its name equals the package name exactly;
                    // processes whose names have a suffix after the package name do not match.
                    if (next.processName.equals(IreaderApplication.getInstance().getPackageName())) {
                        appRunning = true;
                        if (next.pid == myPid) {
                            inThisProcess = true;
                        }
                    }
                }
            }
            // Only badge when the app is not running in the foreground of this process
            if (appRunning && (!inThisProcess || APP.getCurrActivity() != null)) {
                showBadge = false;
            }
            if (showBadge && !TextUtils.isEmpty(pushItem.data) && new JSONObject(pushItem.data).optInt("show_badge", 0) == 1) {
                // The new badge value is the stored app_badge_count plus one, for example a stored
                // 4 gives 5; this line does not write that key back.
                BadgeUtil.setBadgeCount(context, SPHelper.getInstance().getInt("app_badge_count", 0) + 1);
            }
        } catch (Throwable th) {
            logDebug("showBadge error: " + th.getMessage());
        }
    }

    public static void onInit() {
    }

    /**
     * Double-checked locking: the unsynchronized first check skips the lock once the instance
     * exists, and the second check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static PushManager getInstance() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a JSON trace from the finished request's protocol, host, path, latencies and error
     * fields, adds the device's network environment, and adds the output of one ping to the
     * resolved IP when withPing is set. It then uploads the trace under a fixed tag. A
     * JSONException part way through stops filling the trace, but the partial trace is still
     * uploaded.
     */
    private void reportNetworkTrace(String traceId, boolean withPing, HttpRequest2 httpRequest2, boolean uploaded, String uploadUrl) {
        JSONObject trace = new JSONObject();
        try {
            trace.put("id", traceId);
            trace.put("protocol", httpRequest2.stats.protocol);
            trace.put("host", httpRequest2.host);
            trace.put("path", httpRequest2.path);
            trace.put("connect_latency", httpRequest2.stats.connectLatency);
            trace.put("tls_latency", httpRequest2.stats.tlsLatency);
            trace.put("request_latency", httpRequest2.stats.requestLatency);
            trace.put("response_latency", httpRequest2.stats.responseLatency);
            trace.put("total_latency", httpRequest2.stats.totalLatency);
            trace.put("err_name", httpRequest2.stats.errName);
            trace.put("err_detail", httpRequest2.stats.errDetail);
            trace.put("socket_reused", httpRequest2.stats.socketReused);
            NetworkErrorUploader.getInstance().recordLocalNetEnvironment(trace);
            if (withPing) {
                StringBuffer stringBuffer = new StringBuffer();
                NetworkTools.ping(httpRequest2.stats.ip, 1, stringBuffer);
                trace.put("ping", stringBuffer.toString());
            }
            // handleCommandPush passes true only for a completed download whose body is also
            // uploaded, so uploaded_to names that upload target.
            if (uploaded) {
                trace.put("uploaded_to", uploadUrl);
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        NetworkErrorUploader.getInstance().upload(trace, "ireader.client.force_test");
    }

    /**
     * Builds the click target for a notification button. It opens WelcomeActivity with the same
     * extras as an action-2 push, except that data is a JSON object holding only the button's url
     * and bid names the button. Example: url x with buttonId push_button_03 gives data {"url":"x"}
     * and bid push_button_03.
     */
    private PendingIntent createActionPendingIntent(Context context, PushItem pushItem, String url, String buttonId) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        // CLEAR_TOP reuses a WelcomeActivity already in the task and removes the activities above
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("action", String.valueOf(2));
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("url", url);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        bundle.putString("data", jSONObject.toString());
        bundle.putString("pushId", pushItem.pushId);
        bundle.putString("pushTitle", pushItem.title);
        bundle.putString("pushExtral", pushItem.extra);
        bundle.putString("pushType", "anis");
        bundle.putBoolean("fromPush", true);
        bundle.putString("bid", buttonId);
        intent.putExtras(bundle);
        intent.setData(Uri.parse("three://push/getui"));
        // Each button takes a fresh request code, so its PendingIntent stays apart from the
        // notification body's and from the other buttons'.
        return PendingIntent.getActivity(context, pendingRequestCode++, intent, 134217728);
    }

    /**
     * Renders the collapsed small-picture layout: type 1 shows a timestamp and type 3 adds an
     * action button. The numeric pushId becomes the notification id, so a later push with the same
     * id replaces this notification. A null style item, a picture that will not decode, or any
     * other item type falls back to showStyleOneNotification. A null context, item or intent shows
     * nothing.
     */
    private void showSmallPicNotification(Context context, PushItem pushItem, PushStyle.PushStyleItem pushStyleItem, String picturePath, Intent intent, Bitmap bitmap) {
        RemoteViews remoteViews;
        int notifyId;
        if (context == null || pushItem == null || intent == null) {
            return;
        }
        try {
            // Integer.valueOf also throws NumberFormatException for a null string, so a missing
            // pushId ends the method here.
            notifyId = Integer.valueOf(pushItem.pushId).intValue();
        } catch (NumberFormatException e2) {
            return;
        }
        String title = pushItem.title;
        String content = pushItem.content;
        Bitmap picture = BitmapUtil.decodeFileSafe(picturePath, new BitmapFactory.Options());
        if (pushStyleItem != null && !BitmapUtil.isRecycledOrNull(picture)) {
            switch (pushStyleItem.type) {
                case 1:
                    remoteViews = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
                    remoteViews.setTextViewText(R.id.tv_time, PushUtil.formatTime(System.currentTimeMillis()));
                    break;
                case 3:
                    remoteViews = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic_with_btn);
                    remoteViews.setTextViewText(R.id.btn_action, pushStyleItem.rightButtonText);
                    remoteViews.setOnClickPendingIntent(R.id.btn_action, createActionPendingIntent(context, pushItem, pushStyleItem.rightButtonLink, "push_button_01"));
                    break;
                default:
                    showStyleOneNotification(context, pushItem, intent, bitmap);
                    return;
            }
            // pushItem.style is non-null on every path into this branch, because pushStyleItem was
            // taken from its item list.
            if (pushItem.style.hasColors()) {
                try {
                    remoteViews.setTextColor(R.id.tv_title, pushItem.style.getTitleColor());
                    remoteViews.setTextColor(R.id.tv_content, pushItem.style.getContentColor());
                    if (BitmapUtil.isRecycledOrNull(picture)) {
                        remoteViews.setInt(R.id.iv_smallpic_bg, "setBackgroundColor", pushItem.style.getBackgroundColor());
                    }
                    remoteViews.setTextColor(R.id.tv_time, pushItem.style.getContentColor());
                    remoteViews.setTextViewText(R.id.tv_time, PushUtil.formatTime(System.currentTimeMillis()));
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
            // The picture is set after the colour block, so it is applied last to the background
            // view.
            remoteViews.setImageViewBitmap(R.id.iv_smallpic_bg, picture);
            remoteViews.setTextViewText(R.id.tv_title, title);
            remoteViews.setTextViewText(R.id.tv_content, content);
            if (!BitmapUtil.isRecycledOrNull(bitmap)) {
                remoteViews.setImageViewBitmap(R.id.iv_icon, bitmap);
            } else {
                remoteViews.setImageViewResource(R.id.iv_icon, R.mipmap.icon);
            }
            PendingIntent activity = PendingIntent.getActivity(context, pendingRequestCode++, intent, 134217728);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContent(remoteViews).setContentTitle(title).setContentText(content).setSmallIcon(Util.getNotificationIconId()).setAutoCancel(true).setContentIntent(activity).setChannelId(NotificationChannels.getChannelId(1));
            Notification build = builder.build();
            // Default flag 1 is added only when PushUtil.isPushTime() returns true; at other times
            // the notification is posted without it.
            if (PushUtil.isPushTime()) {
                build.defaults |= 1;
            }
            this.notificationManager.notify(notifyId, build);
            return;
        }
        showStyleOneNotification(context, pushItem, intent, bitmap);
    }

    /**
     * Posts a notification whose collapsed view uses the small-picture layout and whose expanded
     * view shows the big picture with up to two buttons; the first style item describes the
     * expanded view and the second the collapsed one. Each failure before posting falls back to
     * showSmallPicNotification with the second item: no first item, SDK below 16, a big image that
     * will not decode, or a failed reflection. That method can in turn fall back to style one.
     */
    private void showBigPicNotification(Context context, PushItem pushItem, String bigPicturePath, String smallPicturePath, Intent intent, Bitmap bitmap) {
        if (context == null || pushItem == null || intent == null) {
            return;
        }
        int notifyId;
        try {
            notifyId = Integer.valueOf(pushItem.pushId).intValue();
        } catch (NumberFormatException e4) {
            return;
        }
        String title = pushItem.title;
        String content = pushItem.content;
        PushStyle.PushStyleItem bigPicItem = (pushItem.style == null || pushItem.style.items == null || pushItem.style.items.size() <= 0) ? null : pushItem.style.items.get(0);
        PushStyle.PushStyleItem smallPicItem = (pushItem.style == null || pushItem.style.items == null || pushItem.style.items.size() <= 1) ? null : pushItem.style.items.get(1);
        // Expanded notification views need API level 16 or later, so older devices get only the
        // small layout.
        if (bigPicItem == null || Build.VERSION.SDK_INT < 16) {
            showSmallPicNotification(context, pushItem, smallPicItem, smallPicturePath, intent, bitmap);
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bigPicture = BitmapUtil.decodeFileSafe(bigPicturePath, options);
        // Both images are decoded with the same Options object.
        Bitmap smallPicture = BitmapUtil.decodeFileSafe(smallPicturePath, options);
        if (BitmapUtil.isRecycledOrNull(bigPicture)) {
            showSmallPicNotification(context, pushItem, smallPicItem, smallPicturePath, intent, bitmap);
            return;
        }
        RemoteViews bigContentView = new RemoteViews(context.getPackageName(), R.layout.push_style_bigpic);
        bigContentView.setImageViewBitmap(R.id.iv_bigpic_bg, bigPicture);
        // Either button text also sets the visibility of the shared button row, so a push with
        // only a right button still shows the row.
        if (!TextUtils.isEmpty(bigPicItem.leftButtonText)) {
            bigContentView.setInt(R.id.ll_bippic_btn, "setVisibility", 0);
            bigContentView.setInt(R.id.tv_action_left, "setVisibility", 0);
            PendingIntent createActionPendingIntent = createActionPendingIntent(context, pushItem, bigPicItem.leftButtonLink, "push_button_02");
            bigContentView.setTextViewText(R.id.tv_action_left, bigPicItem.leftButtonText);
            bigContentView.setOnClickPendingIntent(R.id.tv_action_left, createActionPendingIntent);
        }
        if (!TextUtils.isEmpty(bigPicItem.rightButtonText)) {
            bigContentView.setInt(R.id.ll_bippic_btn, "setVisibility", 0);
            bigContentView.setInt(R.id.tv_action_right, "setVisibility", 0);
            bigContentView.setTextViewText(R.id.tv_action_right, bigPicItem.rightButtonText);
            bigContentView.setOnClickPendingIntent(R.id.tv_action_right, createActionPendingIntent(context, pushItem, bigPicItem.rightButtonLink, "push_button_03"));
        }
        RemoteViews contentView;
        // The collapsed view gets the button layout only for a type-3 second item whose image
        // decoded; in every other case it uses the timestamp layout.
        if (smallPicItem != null && smallPicItem.type == 3 && !BitmapUtil.isRecycledOrNull(smallPicture)) {
            contentView = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic_with_btn);
            contentView.setTextViewText(R.id.btn_action, smallPicItem.rightButtonText);
            contentView.setOnClickPendingIntent(R.id.btn_action, createActionPendingIntent(context, pushItem, smallPicItem.rightButtonLink, "push_button_01"));
        } else {
            contentView = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
            contentView.setTextViewText(R.id.tv_time, PushUtil.formatTime(System.currentTimeMillis()));
        }
        // pushItem.style is non-null here, because bigPicItem could only be found through it.
        if (pushItem.style.hasColors()) {
            try {
                contentView.setTextColor(R.id.tv_title, pushItem.style.getTitleColor());
                contentView.setTextColor(R.id.tv_content, pushItem.style.getContentColor());
                if (BitmapUtil.isRecycledOrNull(smallPicture)) {
                    contentView.setInt(R.id.iv_smallpic_bg, "setBackgroundColor", pushItem.style.getBackgroundColor());
                }
                contentView.setTextColor(R.id.tv_time, pushItem.style.getContentColor());
                contentView.setTextViewText(R.id.tv_time, PushUtil.formatTime(System.currentTimeMillis()));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        if (!BitmapUtil.isRecycledOrNull(smallPicture)) {
            contentView.setImageViewBitmap(R.id.iv_smallpic_bg, smallPicture);
        }
        contentView.setTextViewText(R.id.tv_title, title);
        contentView.setTextViewText(R.id.tv_content, content);
        if (!BitmapUtil.isRecycledOrNull(bitmap)) {
            contentView.setImageViewBitmap(R.id.iv_icon, bitmap);
        } else {
            contentView.setImageViewResource(R.id.iv_icon, R.mipmap.icon);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        PendingIntent activity = PendingIntent.getActivity(context, pendingRequestCode++, intent, 134217728);
        builder.setContentTitle(title).setContentText(content).setSmallIcon(Util.getNotificationIconId()).setAutoCancel(true).setPriority(2).setContentIntent(activity).setChannelId(NotificationChannels.getChannelId(1));
        Notification build = builder.build();
        // The collapsed view is set on the built Notification directly, not through the builder.
        build.contentView = contentView;
        // The expanded layout is attached through the hidden field
        try {
            // If the field cannot be found or written, this notification is dropped and the small
            // layout is posted instead.
            Field declaredField = Notification.class.getDeclaredField("bigContentView");
            declaredField.setAccessible(true);
            declaredField.set(build, bigContentView);
        } catch (Exception e3) {
            showSmallPicNotification(context, pushItem, smallPicItem, smallPicturePath, intent, bitmap);
            return;
        }
        if (PushUtil.isPushTime()) {
            build.defaults |= 1;
        }
        if (BitmapUtil.isRecycledOrNull(bigPicture)) {
            showSmallPicNotification(context, pushItem, smallPicItem, smallPicturePath, intent, bitmap);
            return;
        }
        this.notificationManager.notify(notifyId, build);
    }

    /**
     * Turns a push into an Intent by its numeric action. Action 1 opens the URL from data with
     * ACTION_VIEW; 2 to 5 and 8 open WelcomeActivity with the push fields as extras; 6 schedules
     * loadSafeData; any other value does nothing. asNotification chooses between posting a
     * notification and starting the activity straight away, and only the notification path drops
     * push ids already seen. An action that does not parse as a number ends processing.
     */
    private void handlePush(final Context context, final PushItem pushItem, boolean asNotification) {
        int action;
        try {
            action = Integer.parseInt(pushItem.action);
        } catch (Exception e3) {
            return;
        }
        Intent intent = null;
        switch (action) {
            case 1: {
                Uri parse = Uri.parse(PushUtil.parseUrlLogged(pushItem.data));
                intent = new Intent("android.intent.action.VIEW", parse);
                // An activity started outside an Activity context needs FLAG_ACTIVITY_NEW_TASK,
                // while a notification's PendingIntent does not, so the flag is added only on the
                // direct path.
                if (!asNotification) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 8: {
                intent = new Intent(context, WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (!asNotification) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                Bundle bundle = new Bundle();
                bundle.putString("action", pushItem.action);
                bundle.putString("data", pushItem.data);
                bundle.putString("pushId", pushItem.pushId);
                bundle.putString("pushTitle", pushItem.title);
                bundle.putString("pushExtral", pushItem.extra);
                bundle.putString("pushType", "anis");
                bundle.putBoolean("fromPush", true);
                // needStartBookShelf is sent only with direct launches.
                if (!asNotification) {
                    bundle.putBoolean("needStartBookShelf", true);
                }
                intent.putExtras(bundle);
                intent.setData(Uri.parse("three://push/getui"));
                break;
            }
            case 6: {
                if (asNotification) {
                    // Fetch the real push content after a random delay
                    int delayMillis = new Random().nextInt(300000);
                    // new Handler() binds to the calling thread's Looper, so this branch must run
                    // on a thread that has one, such as the main thread.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PushManager.this.loadSafeData(context, pushItem);
                            handler.removeCallbacks(this);
                        }
                    }, delayMillis);
                }
                break;
            }
            default:
                break;
        }
        // Action 6 posts nothing itself; its content comes back later through loadSafeData and
        // showPushIfAllowed.
        if (action != 6 && intent != null) {
            try {
                // isNewPushId is called first on every pass, but only a repeated id on the
                // notification path is dropped; direct launches go ahead either way.
                if (!PushIdFilter.isNewPushId(pushItem.pushId) && asNotification) {
                    logDebug("handlePush, pushId已经显示过，忽略");
                    return;
                }
                if (!asNotification) {
                    startVendorPush(context, pushItem, intent);
                } else {
                    showPushNotification(context, pushItem, intent);
                }
                // The badge is tried after either path, so a direct launch can also raise it.
                tryShowBadge(context, pushItem);
            } catch (Exception e2) {
                logDebug("handlePush, 异常, " + e2.getMessage());
            }
        }
    }

    public static void logDebug(String str) {
        LOG.eOnlyDebug("PushManager", str);
    }

    /**
     * Checks that path still resolves under baseDir after canonicalisation, which removes ..
     * segments and follows symbolic links. The base gets a trailing separator so that a sibling
     * such as /cache2/x is not counted as inside /cache. Example: base /cache and path
     * /cache/a/../b.txt give /cache/b.txt, which starts with /cache/ and passes, while
     * /cache/../etc/x gives /etc/x and fails. An I/O error counts as outside.
     */
    private static boolean isPathInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts the push's Intent directly, without a notification. For a book-update push (action 3
     * with payload type 3), it keeps only the books present in the local database and stores them
     * under pushId. It does not start the activity when none of the books are on the shelf, and
     * any parse or query error also skips the launch.
     */
    private void startVendorPush(Context context, PushItem pushItem, Intent intent) {
        this.bookUpdateType = -1;
        try {
            // parseInt cannot fail here, because handlePush, the only caller path, already parsed
            // the same action.
            if (Integer.parseInt(pushItem.action) == 3) {
                BookUpdateResult updateResult = IntentJumper.parseJumpData(pushItem.data);
                if (updateResult != null) {
                    this.bookUpdateType = updateResult.type;
                    if (this.bookUpdateType == 3) {
                        ArrayList<BookInfo2> books = updateResult.books;
                        if (this.bookUpdates == null) {
                            this.bookUpdates = new HashMap<>();
                        }
                        if (books != null && books.size() > 0) {
                            ArrayList<BookInfo2> shelfBooks = new ArrayList<>();
                            Iterator<BookInfo2> it = books.iterator();
                            while (it.hasNext()) {
                                BookInfo2 next = it.next();
                                if (DBAdapter.getInstance().queryBookID(next.bookId) != null) {
                                    shelfBooks.add(next);
                                }
                            }
                            // An empty filtered list ends here without a launch, so updates only
                            // for books missing from the shelf lead nowhere.
                            if (shelfBooks.size() == 0) {
                                return;
                            }
                            this.bookUpdates.put(pushItem.pushId, shelfBooks);
                        }
                    }
                }
            }
        } catch (Exception e2) {
            logDebug("onVendorPushClick error, error msg: " + e2.getMessage());
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Logs the calling thread and its Looper next to the main Looper, then has UmengPushAgent
     * reset and report.
     */
    public void updateUser() {
        LOG.E("pushTest", "updateUser myLooper:" + Looper.myLooper() + " getMainLooper:" + Looper.getMainLooper() + " " + Thread.currentThread().getName());
        UmengPushAgent.resetAndReport();
    }

    public static void setPushEnabled(boolean enabled) {
        UmengPushAgent.reportWithCalendar(enabled, true);
    }

    /**
     * Prepares a push for notification and picks a renderer by style type: 4 and unknown types use
     * showBookUpdateNotification, and 5 uses the picture styles through dispatchStyleTwo. A null
     * style, a non-numeric style type, pushId or action, or a book update with no shelf book ends
     * without a notification. PushUtil.consumeDailyPushQuota must also return true; otherwise only
     * a log line is written.
     */
    private void showPushNotification(final Context context, final PushItem pushItem, final Intent intent) {
        int styleType;
        int notifyId;
        this.bookUpdateType = -1;
        try {
            // All three fields are parsed inside the try, so a null or non-numeric value drops the
            // push silently.
            int parsedStyleType = Integer.valueOf(pushItem.style.type).intValue();
            notifyId = Integer.valueOf(pushItem.pushId).intValue();
            // Same shelf filter as startVendorPush. Both methods keep this result in the shared
            // fields, so the renderer must read them on this instance before another push resets
            // bookUpdateType.
            if (Integer.valueOf(pushItem.action).intValue() == 3) {
                BookUpdateResult updateResult = IntentJumper.parseJumpData(pushItem.data);
                if (updateResult != null) {
                    this.bookUpdateType = updateResult.type;
                    if (this.bookUpdateType == 3) {
                        ArrayList<BookInfo2> books = updateResult.books;
                        if (this.bookUpdates == null) {
                            this.bookUpdates = new HashMap<>();
                        }
                        if (books != null && books.size() > 0) {
                            ArrayList<BookInfo2> shelfBooks = new ArrayList<>();
                            Iterator<BookInfo2> it = books.iterator();
                            while (it.hasNext()) {
                                BookInfo2 next = it.next();
                                if (DBAdapter.getInstance().queryBookID(next.bookId) != null) {
                                    shelfBooks.add(next);
                                }
                            }
                            if (shelfBooks.size() == 0) {
                                return;
                            }
                            this.bookUpdates.put(pushItem.pushId, shelfBooks);
                        }
                    }
                }
            }
            styleType = parsedStyleType;
        } catch (Exception e2) {
            return;
        }
        // The quota check is reached only by pushes that passed parsing and the shelf filter.
        if (PushUtil.consumeDailyPushQuota()) {
            switch (styleType) {
                case 4:
                    LOG.E("pushTest", "PushItem.STYLE_ONE");
                    showBookUpdateNotification(context, pushItem, intent, notifyId);
                    return;
                case 5:
                    LOG.E("pushTest", "PushItem.STYLE_TWO");
                    // Without bigPicUrl the picture styles run with no icon bitmap. With one, the
                    // image is downloaded first and its decoded bitmap becomes the icon, and a
                    // null download map also gives a null icon.
                    if (TextUtils.isEmpty(pushItem.bigPicUrl)) {
                        dispatchStyleTwo(context, pushItem, intent, null);
                        return;
                    }
                    final HashSet<String> hashSet = new HashSet<>();
                    hashSet.add(pushItem.bigPicUrl);
                    ResourceCacheLoader.downloadAll(context, new ResourceCacheLoader.Callback2() {
                        @Override
                        public void onComplete(Map<String, String> map) {
                            try {
                                if (map == null) {
                                    PushManager.this.dispatchStyleTwo(context, pushItem, intent, null);
                                    return;
                                }
                                Bitmap decodeFileSafe = BitmapUtil.decodeFileSafe(map.get(pushItem.bigPicUrl), new BitmapFactory.Options());
                                PushManager.this.dispatchStyleTwo(context, pushItem, intent, decodeFileSafe);
                            } catch (Exception e3) {
                                e3.printStackTrace();
                            }
                        }
                    }, hashSet);
                    return;
                default:
                    LOG.E("pushTest", "default");
                    showBookUpdateNotification(context, pushItem, intent, notifyId);
                    return;
            }
        }
        LOG.E("pushTest", "isShowPushNumMax");
    }

    /**
     * Removes a posted notification by id. Book-update summaries use -1000, and other pushes use
     * their numeric pushId or the id PushIdFilter.selectTimestamp derives from it. Errors are
     * printed and ignored.
     */
    public void cancelNotification(int notifyId) {
        try {
            if (this.notificationManager != null) {
                this.notificationManager.cancel(notifyId);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Renders the plain custom layout with title, content, time and an icon, which is the given
     * bitmap or the app icon. For a book-update push it replaces title and content with the merged
     * shelf update text and posts under the fixed id -1000, so each new update replaces one
     * summary whose text keeps growing. Every other push uses its numeric pushId as the id.
     */
    private void showStyleOneNotification(Context context, PushItem pushItem, Intent intent, Bitmap bitmap) {
        int notifyId;
        try {
            notifyId = Integer.valueOf(pushItem.pushId).intValue();
        } catch (Exception e2) {
            return;
        }
        PendingIntent activity = PendingIntent.getActivity(context, pendingRequestCode++, intent, 134217728);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        String title = pushItem.title;
        String content = pushItem.content;
        if (this.bookUpdateType == 3) {
            // bookUpdates is non-null whenever bookUpdateType is 3, because the code that sets 3
            // creates the map first.
            ArrayList<BookInfo2> updatedBooks = this.bookUpdates.remove(pushItem.pushId);
            if (updatedBooks == null || updatedBooks.size() == 0) {
                return;
            }
            Intent removeIntent = new Intent();
            removeIntent.setAction("com.torbedor.iReader.push.remove");
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, removeIntent, 0));
            // PUSH_BU_REMOVE_PF and PUSH_BU_NUM_PF hold the text and book count of the summary
            // already shown, and each new update is put in front of them. Example: two new books,
            // a stored count of 3 and non-empty stored text give a title of 5 plus the fixed
            // suffix, and content made of the two new entries, a comma, then the old text.
            String pendingContent = SPHelperTemp.getInstance().getString("PUSH_BU_REMOVE_PF", "");
            int pendingCount = SPHelperTemp.getInstance().getInt("PUSH_BU_NUM_PF", 0);
            StringBuilder sb = new StringBuilder();
            for (BookInfo2 next : updatedBooks) {
                // Each book adds its name, a fixed connecting text, its latest chapter and a
                // comma, and the last comma is removed below.
                sb.append(next.bookName + "已更新至");
                sb.append(next.latestChapter);
                sb.append(",");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            if (!TextUtils.isEmpty(pendingContent)) {
                content = sb.toString() + "," + pendingContent;
                int size = pendingCount + updatedBooks.size();
                LOG.E("pushTest", "content:" + content);
                LOG.E("pushTest", "oldNum:" + size);
                title = size + "本书有更新";
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", size);
            } else {
                content = sb.toString();
                title = updatedBooks.size() + "本书有更新";
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", updatedBooks.size());
            }
            // -1000 is also used by showBookUpdateNotification, so a summary from either method
            // replaces the one from the other.
            notifyId = -1000;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.push_style_one);
        remoteViews.setTextViewText(R.id.tvTitlePush, title);
        remoteViews.setTextViewText(R.id.tvContentPush, content);
        remoteViews.setTextViewText(R.id.tvTimePush, PushUtil.formatTime(System.currentTimeMillis()));
        if (bitmap != null) {
            remoteViews.setImageViewBitmap(R.id.ivIcon, bitmap);
        } else {
            remoteViews.setImageViewResource(R.id.ivIcon, R.mipmap.icon);
        }
        // setDefaults(1) is applied here unconditionally, unlike the other builders, which check
        // PushUtil.isPushTime() first.
        Notification build = builder.setSmallIcon(Util.getNotificationIconId()).setContentTitle(title).setContentText(content).setContentIntent(activity).setTicker(title).setAutoCancel(true).setWhen(System.currentTimeMillis()).setDefaults(1).setContent(remoteViews).setChannelId(NotificationChannels.getChannelId(1)).build();
        this.notificationManager.notify(notifyId, build);
    }

    /**
     * Shows the push only when its data is JSON whose type is 0 or 101. optInt returns 0 for a
     * missing type, so data without a type is shown as well. Data that is not JSON is logged and
     * dropped.
     */
    public void doAction2Push(Context context, PushItem pushItem) {
        if (pushItem == null) {
            return;
        }
        String data = pushItem.data;
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            int type = new JSONObject(data).optInt("type");
            if (type == 0 || type == 101) {
                showPushIfAllowed(context, pushItem);
            }
        } catch (JSONException e2) {
            LOG.E("PushManager", "PushManager:doAction2Push exception");
        }
    }

    /**
     * Gate for every displayed push: teenager mode or disabled pushes stop it, and then
     * targetDevice limits it by network type. Traced: targetDevice 2 is dropped when
     * Device.getNetTypeOf returns 3, targetDevice 1 is shown only when it returns 3, and any other
     * targetDevice is shown on every network.
     */
    public void showPushIfAllowed(Context context, PushItem pushItem) {
        if (TeenagerModeManager.getInstance().isTeenagerMode() || !PushUtil.isPushEnabled()) {
            return;
        }
        if (pushItem.targetDevice == 2 && Device.getNetTypeOf(context) == 3) {
            return;
        }
        if (pushItem.targetDevice != 1 || Device.getNetTypeOf(context) == 3) {
            handlePush(context, pushItem, true);
        }
    }

    /**
     * Skips every gate of showPushIfAllowed and launches the push's target directly.
     */
    public void handleBackgroundPush(Context context, PushItem pushItem) {
        handlePush(context, pushItem, false);
    }

    /**
     * Shows a push only when its data is JSON with type 101 and a nested data object whose time
     * PluginRely.needShowPushCalendar accepts. A missing nested object makes getJSONObject throw,
     * and that is logged like malformed JSON.
     */
    public void doAction8Push2(Context context, PushItem pushItem) {
        if (pushItem == null) {
            return;
        }
        String data = pushItem.data;
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject jSONObject = new JSONObject(data);
            int type = jSONObject.optInt("type");
            JSONObject typeData = jSONObject.getJSONObject("data");
            if (type == 101 && PluginRely.needShowPushCalendar(typeData.optString("time"))) {
                showPushIfAllowed(context, pushItem);
            }
        } catch (JSONException e2) {
            LOG.E("PushManager", "PushManager:doAction8Push() exception");
        }
    }

    /**
     * Runs control pushes sent as JSON with a type and a nested data object. Type 1 switches
     * network monitoring from bit 0 of monitor_flag. Type 2 downloads each URL in urls into the
     * cache directory and reports a timing trace for it, optionally uploading the downloaded file.
     * Other types, a missing nested object and malformed JSON are ignored.
     */
    public void handleCommandPush(Context context, PushItem pushItem) {
        boolean monitorEnabled;
        int i = 0;
        if (pushItem == null) {
            return;
        }
        String data = pushItem.data;
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject jSONObject = new JSONObject(data);
            int type = jSONObject.optInt("type");
            JSONObject commandData = jSONObject.getJSONObject("data");
            if (type != 1) {
                if (type != 2) {
                    return;
                }
                final String traceId = commandData.optString("id");
                final boolean uploadBody = commandData.optBoolean("upload_body");
                // upload_url is read with getString, so a type-2 command without it throws
                // JSONException and no URL is fetched.
                final String uploadUrl = commandData.getString("upload_url");
                final boolean withPing = commandData.optBoolean("with_ping");
                JSONArray optJSONArray = commandData.optJSONArray("urls");
                if (optJSONArray == null) {
                    return;
                }
                while (i < optJSONArray.length()) {
                    String url = optJSONArray.optString(i);
                    if (!TextUtils.isEmpty(url)) {
                        // The URL string is appended to the cache directory to form the file path,
                        // so the entry is skipped unless that path stays inside the directory.
                        final String savePath = PATH.getCacheDir() + url;
                        if (!isPathInsideDir(PATH.getCacheDir(), savePath)) {
                            // A skipped entry must advance the index before continue, or the loop
                            // would never end.
                            i++;
                            continue;
                        }
                        final HttpRequest2 httpRequest2 = new HttpRequest2();
                        httpRequest2.setUseLastModified(true);
                        // With no retries, each trace describes a single attempt.
                        httpRequest2.setMaxRetry(0);
                        httpRequest2.setEventListener(new HttpEventListener() {
                            @Override
                            public void onHttpEvent(HttpRequest httpRequest, int eventType, Object obj) {
                                // Event 7 is reported with the upload flag, and when upload_body
                                // is set the saved file is then sent to upload_url; event 0 is
                                // reported without an upload; other events are ignored.
                                if (eventType != 0) {
                                    if (eventType == 7) {
                                        PushManager.this.reportNetworkTrace(traceId, withPing, httpRequest2, uploadBody, uploadUrl);
                                        if (uploadBody) {
                                            new HttpRequest2().uploadFile(uploadUrl, null, savePath, true);
                                            return;
                                        }
                                        return;
                                    }
                                    return;
                                }
                                PushManager.this.reportNetworkTrace(traceId, withPing, httpRequest2, false, null);
                            }
                        });
                        httpRequest2.download(URL.appendURLParam(url), savePath);
                    }
                    i++;
                }
                return;
            }
            // Only the lowest bit counts: monitor_flag 3 enables monitoring, 2 disables it, and a
            // missing flag reads as 0 and disables it.
            if ((commandData.optInt("monitor_flag", 0) & 1) == 1) {
                monitorEnabled = true;
            } else {
                monitorEnabled = false;
            }
            NetMonitorSwitch.setMonitorEnabled(monitorEnabled);
        } catch (JSONException e2) {
        }
    }

    /**
     * Posts a standard notification. For book updates (bookUpdateType 3) it builds the same merged
     * shelf text as showStyleOneNotification into the custom layout under id -1000. Otherwise it
     * shows the push title and content under the id that PushIdFilter.selectTimestamp derives from
     * notifyId. A book-update push with no stored shelf list posts nothing.
     */
    public void showBookUpdateNotification(Context context, PushItem pushItem, Intent intent, int notifyId) {
        if (this.bookUpdateType == 3) {
            ArrayList<BookInfo2> updatedBooks = this.bookUpdates.remove(pushItem.pushId);
            if (updatedBooks == null || updatedBooks.size() == 0) {
                return;
            }
            PendingIntent activity = PendingIntent.getActivity(context, pendingRequestCode++, intent, 134217728);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(Util.getNotificationIconId()).setWhen(System.currentTimeMillis()).setAutoCancel(true);
            String title;
            String content;
            // The delete broadcast always uses request code 0 with the same action, so every
            // summary shares one PendingIntent for it.
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, new Intent("com.torbedor.iReader.push.remove"), 0));
            String pendingContent = SPHelperTemp.getInstance().getString("PUSH_BU_REMOVE_PF", "");
            int pendingCount = SPHelperTemp.getInstance().getInt("PUSH_BU_NUM_PF", 0);
            StringBuilder sb = new StringBuilder();
            for (BookInfo2 next : updatedBooks) {
                sb.append(next.bookName + "已更新至");
                sb.append(next.latestChapter);
                sb.append(",");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            if (!TextUtils.isEmpty(pendingContent)) {
                content = sb.toString() + "," + pendingContent;
                int size = pendingCount + updatedBooks.size();
                title = size + "本书有更新";
                LOG.E("pushTest", "content:" + content);
                LOG.E("pushTest", "oldNum:" + size);
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", size);
            } else {
                content = sb.toString();
                title = updatedBooks.size() + "本书有更新";
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", updatedBooks.size());
            }
            builder.setTicker(title);
            // Defaults are set here only when PushUtil.isPushTime() returns true.
            if (PushUtil.isPushTime()) {
                builder.setDefaults(1);
            }
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.push_style_one);
            remoteViews.setTextViewText(R.id.tvTitlePush, title);
            remoteViews.setTextViewText(R.id.tvContentPush, content);
            remoteViews.setTextViewText(R.id.tvTimePush, PushUtil.formatTime(System.currentTimeMillis()));
            remoteViews.setImageViewResource(R.id.ivIcon, R.mipmap.icon);
            builder.setContent(remoteViews);
            builder.setContentIntent(activity);
            builder.setChannelId(NotificationChannels.getChannelId(1));
            Notification build = builder.build();
            this.notificationManager.notify(-1000, build);
            return;
        }
        PendingIntent activity = PendingIntent.getActivity(context, pendingRequestCode++, intent, 134217728);
        String title = pushItem.title;
        String content = pushItem.content;
        LOG.E("pushTest", "title: " + title);
        LOG.E("pushTest", "content: " + content);
        // The same time check decides the defaults for a plain push: 1 when it passes, otherwise
        // 0.
        int defaults = 0;
        if (PushUtil.isPushTime()) {
            defaults = 1;
        }
        Notification build = new NotificationCompat.Builder(context).setSmallIcon(Util.getNotificationIconId()).setContentTitle(title).setContentText(content).setContentIntent(activity).setTicker(title).setAutoCancel(true).setWhen(System.currentTimeMillis()).setDefaults(defaults).setChannelId(NotificationChannels.getChannelId(1)).build();
        this.notificationManager.notify(PushIdFilter.selectTimestamp(notifyId), build);
    }

    public void onBookUpdateResultReceived(BookUpdateResult bookUpdateResult) {
    }

    /**
     * Reports a notification click. When pushExtra is JSON it is wrapped as a UMessage and tracked
     * with the Umeng tracker, and PushReporter.reportClick always records the push id, data and
     * title. Malformed extra JSON skips only the Umeng tracking.
     */
    public void reportPushClick(String pushId, String pushData, String pushTitle, String pushExtra) {
        if (pushExtra != null) {
            try {
                UMessage uMessage = new UMessage(new JSONObject(pushExtra));
                UTrack.getInstance(APP.getAppContext()).trackMsgClick(uMessage);
            } catch (JSONException e2) {
            }
        }
        PushReporter.reportClick(pushId, pushData, pushTitle);
    }

    /**
     * Sends a bind request built from str2 when Device.getNetTypeOf does not return -1 and both
     * arguments are non-empty. Event 5 sets APP.mIsNocketStartAppPushSuccess to true, event 0 only
     * logs an error, and this method never sets the flag back to false.
     */
    public void reportNocketStartApp(String str, String str2) {
        if (Device.getNetTypeOf(APP.getAppContext()) == -1) {
            return;
        }
        if (!TextUtils.isEmpty(str2) && !TextUtils.isEmpty(str)) {
            String buildNocketBindUrl = PushUtil.buildNocketBindUrl(str2);
            HttpRequest2 httpRequest2 = new HttpRequest2();
            httpRequest2.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpRequest httpRequest, int eventType, Object obj) {
                    if (eventType != 0) {
                        if (eventType == 5) {
                            LOG.E("PushManager", "nocket report, ret = " + obj);
                            APP.mIsNocketStartAppPushSuccess = true;
                            return;
                        }
                        return;
                    }
                    LOG.E("PushManager", "nocket report, ret = error");
                }
            });
            httpRequest2.getForString(buildNocketBindUrl);
            LOG.E("PushManager", "nocket report= " + buildNocketBindUrl);
        }
    }

    /**
     * A push that came over the long connection: shown like any other push.
     */
    public void handleNocketMessage(String content) {
        // parsePushData returns null for content that is not a push, and such messages are only
        // logged.
        PushItem pushItem = PushUtil.parsePushData(content, null, false);
        if (pushItem == null) {
            logDebug("handleNocketMessage, not a push: " + content);
            return;
        }
        showPushIfAllowed(APP.getAppContext(), pushItem);
    }

    /**
     * Loads the unread counts of the given message centre tabs (comma separated keys) and
     * broadcasts the new total.
     */
    public void requestMsgCenterNum(String url, String moduleType) {
        // Returned items overwrite the counts of their tabs. Tabs missing from the reply keep
        // their earlier values, and the broadcast total covers every stored tab.
        new MessageCountLoader().loadMessageCount(url, moduleType, new MessageCountLoader.MessageCountCallback() {
            @Override
            public void onSuccess(List<MessageCountLoader.MessageCountItem> items) {
                for (MessageCountLoader.MessageCountItem item : items) {
                    msgCenterCounts.put(item.type, item.count);
                }
                PushBroadcastReceiver.notifyMsgCenterNum(APP.getAppContext(), getMsgCenterNum());
            }

            @Override
            public void onFailure(Exception e) {
                LOG.E("PushManager", "requestMsgCenterNum error: " + e.getMessage());
            }
        });
    }

    /**
     * Sets the unread count of one tab, e.g. 0 once a message of it was read, and broadcasts the
     * new total.
     */
    public void updateUnreadCount(int count, String type) {
        if (type == null) {
            return;
        }
        // Negative counts are stored as 0, for example updateUnreadCount(-2, "remind") stores 0,
        // so the total never falls below the sum of the other tabs.
        msgCenterCounts.put(type, Math.max(0, count));
        PushBroadcastReceiver.notifyMsgCenterNum(APP.getAppContext(), getMsgCenterNum());
    }

    /**
     * Adds up all tabs on each call; example: common 2, remind 0 and recommend 5 give 7. Iterating
     * a ConcurrentHashMap while another thread updates it never throws, but the total may mix old
     * and new values.
     */
    public int getMsgCenterNum() {
        int total = 0;
        for (Integer count : msgCenterCounts.values()) {
            total += count;
        }
        return total;
    }

    /**
     * The total changed: the main tabs redraw their unread dot (message 910031).
     */
    public void refreshMsgCenterNum() {
        // The message carries no count; its handler has to read the total through getMsgCenterNum.
        APP.sendEmptyMessage(910031);
    }
}
