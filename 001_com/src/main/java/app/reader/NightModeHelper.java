/*
 * Holds snackbar settings for night mode and reports whether the device's local hour counts as
 * night.
 */
package app.reader;

import com.torbedor.iReader.tools.LOG;

import java.util.Calendar;

/**
 * 夜间模式帮助类
 * 
 */
public class NightModeHelper {
    public static final int SNACKBAR_SHOW_TYPE = 1;
    public static final String NIGHT_MODE_SNACKBAR_KEY = "night_mode_snackbar_key";
    public static boolean sShowSnackbar = true;

    public static void reset() {
    }

    /**
     * 判断当前时间是否是夜间
     * 
     * @return
     */
    public static boolean isNightTime() {
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY is local time from 0 to 23, so 6:59 counts as night and 7:00 as day.
        int currHour = calendar.get(Calendar.HOUR_OF_DAY);
        LOG.I("isNightTime", "isNightTime hour:" + currHour);
        // 当前时间不早于十点或者早于七点即为夜间
        return currHour >= 22 || currHour < 7;
    }

}
