package push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.torbedor.iReader.app.APP;

/**
 * Notification channels of the app, one per kind: 1 pushes, 2 audio playback, 3 downloads. A
 * channel is created on Android 8 and later the first time its id is asked for; older systems
 * ignore the id.
 */
public class NotificationChannels {

    public static final int TYPE_PUSH = 1;
    public static final int TYPE_PLAYER = 2;
    public static final int TYPE_DOWNLOAD = 3;

    public static final String CHANNEL_PUSH = "channel_push";
    public static final String CHANNEL_PLAYER = "channel_player";
    public static final String CHANNEL_DOWNLOAD = "channel_download";

    public static String getChannelId(int type) {
        String id;
        String name;
        int importance;
        switch (type) {
            case TYPE_PLAYER:
                id = CHANNEL_PLAYER;
                name = "播放";
                importance = NotificationManager.IMPORTANCE_LOW;
                break;
            case TYPE_DOWNLOAD:
                id = CHANNEL_DOWNLOAD;
                name = "下载";
                importance = NotificationManager.IMPORTANCE_LOW;
                break;
            default:
                id = CHANNEL_PUSH;
                name = "推送消息";
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) APP.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(id) == null) {
                NotificationChannel channel = new NotificationChannel(id, name, importance);
                if (importance == NotificationManager.IMPORTANCE_LOW) {
                    channel.setSound(null, null);
                }
                manager.createNotificationChannel(channel);
            }
        }
        return id;
    }
}
