package push;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;

import app.reader.util.BadgeUtil;
import note.NoteUtils;

/**
 * Push work done once the shelf is on screen after a start.
 */
public class PushHelper {

    public static final String KEY_PUSH_CHANNEL = "push_report_channel";

    /**
     * The app is open: the launcher badge of unread pushes is cleared and the push switches are
     * reported.
     */
    public static void onAppStart2(Context context) {
        BadgeUtil.setBadgeCount(context, 0);
        NoteUtils.getInstance().reportPushStatus(context);
    }

    /**
     * The device is reported again when the app's channel differs from the one last reported.
     */
    public static void onChannelChanged(Context context, String channel) {
        String reported = SPHelper.getInstance().getString(KEY_PUSH_CHANNEL, "");
        if (channel == null || TextUtils.equals(channel, reported)) {
            return;
        }
        SPHelper.getInstance().setString(KEY_PUSH_CHANNEL, channel);
        UmengPushAgent.resetAndReport();
    }
}
