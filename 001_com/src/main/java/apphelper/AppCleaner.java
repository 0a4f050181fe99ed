package apphelper;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Clears the notifications the app left in the status bar: at start those of a process that is
 * gone, at exit its own.
 */
public class AppCleaner {

    public static void clean(Context context) {
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
