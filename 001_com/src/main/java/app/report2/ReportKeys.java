/*
 * Holds report configuration and data key names as string constants, and builds time-based ids and
 * underscore-joined keys.
 */
package app.report2;

import android.annotation.SuppressLint;

import java.util.Calendar;
import java.util.Random;

public class ReportKeys {

    public static final String uploadUrlKey    = "uploadUrl";
    public static final String messageSizeKey  = "messageSize";
    public static final String reserveDaysKey  = "reserveDays";
    public static final String networkTypeKey  = "networkType";
    public static final String uploadTimeKey   = "uploadTime";

    public static final String masterKey       = "master";
    public static final String slaveKey        = "slave";
    public static final String dataPointsKey   = "dataPoints";
    public static final String staticDataKey  = "staticData";
    public static final String logsDataKey     = "logsData";

    private static final Random RANDOM = new Random();

    /**
     * Returns 18 digits: a two-digit year, then month, day, hour, minute and second, each
     * zero-padded to two digits, then six random digits. Example: second 5 gives 05 and random 42
     * gives 000042.
     */
    @SuppressLint("DefaultLocale")
    public static String generateId() {
        Calendar calendar = Calendar.getInstance();
        int year    = calendar.get(Calendar.YEAR) % 100;
        int month   = calendar.get(Calendar.MONTH) + 1;
        int day     = calendar.get(Calendar.DAY_OF_MONTH);
        int hour    = calendar.get(Calendar.HOUR_OF_DAY);
        int minute  = calendar.get(Calendar.MINUTE);
        int second  = calendar.get(Calendar.SECOND);
        // Drawn from a shared generator, bounded to 1000000 to fill the six-digit
        // tail.
        int random  = RANDOM.nextInt(1000000);
        return String.format("%02d%02d%02d%02d%02d%02d%06d", year, month, day, hour, minute, second, random);
    }

    /**
     * No underscore goes between str1 and spl1: joinThree of a, b and c gives ab_c.
     */
    public static String joinThree(String str1, String spl1, String str2) {
        return str1 + spl1 + "_" + str2;
    }

    /**
     * Same as joinThree with _spl2 appended: a, b, c and d give ab_c_d.
     */
    public static String joinFour(String str1, String spl1, String str2, String spl2) {
        return str1 + spl1 + "_" + str2 + "_" + spl2;
    }
}
