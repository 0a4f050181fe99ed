package app.reader.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Number on the launcher icon (unread pushes). The count is kept under KEY_BADGE_COUNT and sent to
 * launchers that take the common badge broadcast; others ignore it.
 */
public class BadgeUtil {

    public static final String KEY_BADGE_COUNT = "app_badge_count";
    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static void setBadgeCount(Context context, int count) {
        int badge = Math.max(0, count);
        SPHelper.getInstance().setInt(KEY_BADGE_COUNT, badge);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch == null ? null : launch.getComponent();
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", badge);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
