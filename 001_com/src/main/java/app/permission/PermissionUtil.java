package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Storage permission check for plugins.
 */
public class PermissionUtil {

    /**
     * True when the app may write to external storage: below Android M, with the write
     * permission granted to activity, or with all-files access.
     */
    public static boolean canWrite(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return activity.checkSelfPermission(PermissionUtils.WRITE_STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED
                || PermissionUtils.isExternalStorageManager();
    }
}
