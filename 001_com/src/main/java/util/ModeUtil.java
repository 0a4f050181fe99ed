package util;

import com.torbedor.iReader.app.manage.TeenagerModeManager;

/**
 * App-wide mode checks.
 */
public class ModeUtil {

    /**
     * Limited mode is the teenager mode, in which notes cannot be made public.
     */
    public static boolean isLimitedMode() {
        return TeenagerModeManager.getInstance().isTeenagerMode();
    }
}
