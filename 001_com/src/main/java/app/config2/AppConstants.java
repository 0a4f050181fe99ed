package app.config2;

/**
 * 应用常量类
 * 集中管理应用中使用的各种常量值
 */
public class AppConstants {
    /** 零值常量 */
    public static final int ZERO = 0;
    /** 一秒的毫秒数 */
    public static final long ONE_SECOND = 1000L;
    /** 一分钟的毫秒数 */
    public static final long ONE_MINUTE = 1000L * 60;
    /** 一小时的毫秒数 */
    public static final long ONE_HOUR = 1000L * 60 * 60;
    /** 一天的毫秒数 */
    public static final long ONE_DAY = 1000L * 60 * 60 * 24;
    /** 半天的毫秒数 */
    public static final long HALF_DAY = 1000L * 60 * 60 * 12;
    /** 15分钟的毫秒数 */
    public static final long FIFTEEN_MINUTES = 1000L * 60 * 15;
    /** 半小时的毫秒数 */
    public static final long HALF_HOUR = 1000L * 60 * 30;
    /** 4分钟的毫秒数 */
    public static final long FOUR_MINUTES = 1000L * 60 * 4;
    /** 5分钟的毫秒数 */
    public static final long FIVE_MINUTES = 1000L * 60 * 5;
    /** 10分钟的毫秒数 */
    public static final long TEN_MINUTES = 1000L * 60 * 10;

    /** 半小时 */
    public static final long HALF_HOUR_ALT = 1000 * 60 * 30;

    /** 两小时 */
    public static final long TWO_HOURS = 2 * 60 * 60 * 1000;

    /** 半小时 */
    public static final long HALF_HOUR_SECOND = 1000 * 60 * 30;

    /** 五分钟 */
    public static final long FIVE_MINUTES_ALT = 1000 * 60 * 5;

    /** 10秒 */
    public static final long TEN_SECONDS = 10 * 1000;

    /** 5秒 */
    public static final long FIVE_SECONDS = 5 * 1000;

    /** 300毫秒 */
    public static final long THREE_HUNDRED_MILLIS = 300L;

    /** 10分钟 */
    public static final long TEN_MINUTES_ALT = 1000 * 60 * 10;


    /** 长整型零值 */
    public static final Long ZERO_LONG = 0L;


    /**
     * 错误码常量
     * 定义各种错误情况的错误码
     */
    public interface ErrorCodes {
        /** 错误码1 */
        int ERROR_1 = -1;
        /** 错误码2 */
        int ERROR_2 = -2;
        /** 错误码3 */
        int ERROR_3 = -3;
        /** 错误码4 */
        int ERROR_4 = -4;
        /** 错误码5 */
        int ERROR_5 = -5;
        /** 错误码6 */
        int ERROR_6 = -6;
        /** 错误码7 */
        int ERROR_7 = -7;
        /** 错误码8 */
        int ERROR_8 = -8;
        /** 错误码9 */
        int ERROR_9 = -9;
        /** 错误码10 */
        int ERROR_10 = -10;
        /** 错误码11 */
        int ERROR_11 = -11;
        /** 错误码12 */
        int ERROR_12 = -12;

        /** 错误码13 */
        int ERROR_13 = -13;
        /** 错误码14 */
        int ERROR_14 = -14;
        /** 错误码15 */
        int ERROR_15 = -15;
        /** 错误码16 */
        int ERROR_16 = -16;

        /** 错误码17 */
        int ERROR_17 = -17;
    }

    /**
     * Push SDK配置相关常量
     * 定义与Push SDK配置相关的键和值
     */
    public interface PushSdkConfig {
        /** Push SDK限制键 */
        String PUSH_SDK_LIMIT_KEY = "pushSdkLimit100";
        /** Push SDK代码 */
        String PUSH_SDK_CODE = "57913";
    }
}
