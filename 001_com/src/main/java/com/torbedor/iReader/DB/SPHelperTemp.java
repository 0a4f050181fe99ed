/*
 * Keeps a second group of settings in its own SharedPreferences file, apart from SPHelper's, so
 * the same key string names a different stored value in each. One instance is created on the first
 * getInstance() call and opens the file through the application at construction. Each typed getter
 * reads straight from the file. Each setter stages its value on one shared editor and commits it
 * synchronously, and both kinds run under the instance lock. There is no memory cache and no
 * change notification; the constants name the keys callers pass in.
 */
package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.reject.VersionCode;

public class SPHelperTemp {

    /**
     * prefs and editor are filled together and never reset, so after the first open every call
     * reuses the same editor.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    /**
     * Left null until getInstance() first runs.
     */
    public static SPHelperTemp INSTANCE;

    public static final String SHAREPREFERENCES_NAME = "com.torbedor.iReader.SharedPreferences.temp";
    public static final String KEY_LOGIN_NOT_FIRST = "loginNotFirst"; // 是否第一次登录
    public static final String KEY_LOGIN_LAST_TYPE = "loginLastType"; // 最后一次登录用户的类别
    public static final String KEY_LOGIN_THIRD_UNBIND_GUIDE_PRE = "loginThirdUnbindGuidPre"; // 第三方登录解绑引导
    public static final String KEY_USERNEW_GUIDE_DIALOG_SHOWN = "userNewGuideDialogShown";
    public static final String KEY_USERNEW_GUIDE_DIALOG_DATA = "userNewGuideDialogData";
    public static final String KEY_USERNEW_WELFARE_DIALOG_SHOWN = "userNewWelfareDialogShown";
    public static final String KEY_USEROLD_WELFARE_DIALOG_DATA = "userOldWelfareDialogData";
    public static final String KEY_USERNEW_WELFARE_DIALOG_DATA = "userNewWelfareDialogData";
    public static final String KEY_USERNEW_WELFARE_DIALOG_DISABLE = "userNewWelfareDialogDisable";
    public static final String KEY_BUBBLE_VIEW_CLICK_PRE = "bubbleViewClickPre_";
    public static final String KEY_AUTO_READ_REMIND_NUM = "KEY_AUTO_READ_REMIND_NUM";
    public static final String KEY_BOOK_NEWS_OPEN = "KEY_BOOK_NEWS_OPEN"; // 书资讯开关
    @VersionCode(20400)
    public static final String KEY_BOOK_NEWS_COMPANY_OPEN = "KEY_BOOK_NEWS_COMPANY_OPEN"; // 书资讯公司互斥开关
    @VersionCode(20500)
    public static final String KEY_BOOK_NEWS_CAN_POST = "KEY_BOOK_NEWS_CAN_POST"; // 是否可以上传评论元数据
    public static final String BOOK_NEWS_INVITE_CODE_HIDE = "BOOK_NEWS_INVITE_CODE_HIDE";
    public static final String KEY_LOCAL_BOOK_NEWS = "KEY_LOCAL_BOOK_NEWS";

    @VersionCode(20810)
    public static final String KEY_TEENAGER_MODE_FLAG = "KEY_TEENAGER_MODE_FLAG";//青少年模式开关标识
    public static final String KEY_PRIVACY_DIALOG_LAST_SHOW_TIMESTAMP = "KEY_PRIVACY_DIALOG_LAST_SHOW_TIMESTAMP";//隐私声明框上次显示时间戳
    public static final String KEY_BOOK_STORE_DIALOG = "KEY_BOOK_STORE_DIALOG";//书城弹窗提醒关闭

    public static final String KEY_OPENED_READ_PAGE = "KEY_OPENED_READ_PAGE"; // 是否已经打开过阅读页面
    public static final String KEY_SHOW_TTS_ENTRANCE = "KEY_SHOW_tts_ENTRANCE"; //听书入口显示
    public static final String KEY_SILENT_UPLOADER_TIME_COUNT_PRE = "KEY_SILENT_UPLOADER_TIME_COUNT_PRE"; //静默上传数据次数
    public static final String KEY_AD_HANDLE_TIMEOUT = "adHandleTimeout"; // 广告处理超时时间
    public static final String KEY_AD_DAY_STANDARD = "adDayStandard";

    public static final String KEY_FIRST_BUY_DIALOG_NEED = "firstBuyDialogNeed"; // 首购弹框
    public static final String KEY_FIRST_BUY_DIALOG_DONE = "firstBuyDialogDone"; // 首购弹框

    public static final String KEY_SHELF_ALL_BOOK = "KEY_SHELF_ALL_BOOK"; // 控制书架是否显示所有书籍
    public static final String KEY_SHELF_SHOW_PROGRESS = "KEY_SHELF_SHOW_PROGRESS"; //控制书架是否显示进度
    public static final String KEY_FUNC_BOOKSHELFALL_FOLDER_NEED = "funcBookshelfAllFolderNeed"; // 书架中所有作品汇总到文件夹
    public static final String KEY_FUNC_BOOKSHELFALL_FOLDER_DONE = "funcBookshelfAllFolderDone"; // 书架中所有作品汇总到文件夹

    public static final String KEY_UPLOADED_BOOKSHELF_IDS = "KEY_UPLOADED_BOOKSHELF_IDS"; // 上传过书架书籍的id

    /** NPS 弹框 */
    public static final String KEY_TIME_INTERVAL_FOR_SHOW_DIALOG_NPS = "timeIntervalForShowDialogNps"; // 弹框间隔
    public static final String KEY_TIME_FOR_SHOW_DIALOG_NPS = "timeForShowDialogNps"; // 弹框时间戳
    public static final String KEY_CAN_SHOW_DIALOG_NPS = "canShowDialogNps"; // 能否弹框


    public static final String KEY_MESSAGE_TIME = "message_time";

    /**
     * APP版本号
     */
    public static final String KEY_INSTALL_CUR_VERSION = "KEY_INSTALL_CUR_VERSION";
    //OAID唯一标识
    public static final String KEY_OAID = "KEY_OAID";

    public static final String KEY_FONT_SHOW_LIST = "KEY_FONT_SHOW_LIST";//字体显示表
    
    public static final String KEY_CALENDAR_TIME_SHOWN = "calendarTimeShown";
    
    public static final String KEY_NOTIFICATION_SWITCH_OBVIOUS_SHOWN = "notificationSwitchObviousShown"; // 消息开关明显显示界面是否显示
    
    public static final String KEY_PRIVACY_DIALOG_CONFIRM = "privacyDialogConfirm"; //隐私弹框确认
    
    /**
     * Creates the instance on the first call and returns that same object on every call after it.
     */
    public static SPHelperTemp getInstance() {
        if (INSTANCE == null)
            INSTANCE = new SPHelperTemp();
        return INSTANCE;
    }

    public SPHelperTemp() {
        init();
    }

    @SuppressLint("CommitPrefEdits")
    private void openPrefs(Context context) {
        // Only opens the file when prefs is still null. Since the constructor already calls
        // ensurePrefs, init(Context) normally finds the file open and does nothing.
        if (prefs == null) {
            prefs = context.getSharedPreferences(SHAREPREFERENCES_NAME, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    /**
     * Called at the start of every getter and setter, and it reaches the file through the
     * application instance rather than a passed Context.
     */
    @SuppressLint("CommitPrefEdits")
    private void ensurePrefs() {
        if (prefs == null) {
            prefs = IreaderApplication.getInstance().getSharedPreferences(SHAREPREFERENCES_NAME, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    public synchronized boolean getBoolean(String key, boolean default_value) {
        ensurePrefs();
        prefs.getBoolean(key, default_value);
        return prefs.getBoolean(key, default_value);
    }

    public synchronized float getFloat(String key, float default_value) {
        ensurePrefs();
        return prefs.getFloat(key, default_value);
    }

    public synchronized int getInt(String key, int default_value) {
        ensurePrefs();
        return prefs.getInt(key, default_value);
    }

    public synchronized long getLong(String key, long default_value) {
        ensurePrefs();
        return prefs.getLong(key, default_value);
    }

    /**
     * Returns the same SharedPreferences object the getters read, so values written through it or
     * through this class end up in the same file; reading it does not take the instance lock.
     */
    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    public synchronized String getString(String key, String default_value) {
        ensurePrefs();
        return prefs.getString(key, default_value);
    }

    public void init() {
        ensurePrefs();
    }

    /**
     * Each setter commits on the calling thread and drops the boolean that commit() returns, so
     * callers get no success flag.
     */
    public synchronized void seFloat(String key, float value) {
        ensurePrefs();
        editor.putFloat(key, value);
        editor.commit();
    }

    public synchronized void setBoolean(String key, boolean value) {
        ensurePrefs();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public synchronized void setInt(String key, int value) {
        ensurePrefs();
        editor.putInt(key, value);
        editor.commit();
    }

    public synchronized void setLong(String key, long value) {
        ensurePrefs();
        editor.putLong(key, value);
        editor.commit();
    }

    public synchronized void setString(String key, String value) {
        ensurePrefs();
        editor.putString(key, value);
        // Any exception from commit is caught and dropped here, so setString does not throw from
        // the write; the other setters have no such catch.
        try {
            editor.commit();
        } catch (Exception e) {
        }
    }

    public void init(final Context context) {
        openPrefs(context);
    }

}
