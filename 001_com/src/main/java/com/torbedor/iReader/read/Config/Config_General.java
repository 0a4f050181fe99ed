/*
 * Holds the app-wide general settings and their persistence in the "GeneralSetting"
 * shared-preferences file. load() builds a fresh instance whose fields are read from that file,
 * with a default for each key that is missing. Each change or enable/disable method first updates
 * its in-memory field, then writes it back under its own key via Util.setSetting. Some of these
 * methods also queue a TaskMgr feature task or notify other components. reset() empties the file
 * but leaves the fields of this object untouched.
 */
package com.torbedor.iReader.read.Config;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.tools.Util;

import app.util.StorageUtils;

public class Config_General
{
    /**
     * Name of the shared-preferences file used both by load() and by the preferences field.
     */
    public final static String DEFAULT_FILE = "GeneralSetting";
    public String  mAppLockPassword;
    public String  mBackupPath;
    public String  mBookShlefClassList;
    public String  mBookShlefCurrClass;
    public String  mLastBrowseDir;
    public String  mReadCurrStyle;
    public String  mReaderSkin;
    public int     mFileBrowserFilterType;
    public int     mFileBrowserSortType;
    public int     mRecentListFilterType;
    public int     mRecentListSortType;
    public int     mRestInterval;
    public int     mScreenBrightnessStep;
    public int     mScreenOrientation;
    public boolean mAutoDownloadFont;
    public boolean mAutoNightSwitch;
    public boolean mDisableAnimation;
    public boolean mDisableBookShelfCoverFlow;
    public boolean mDisableCover;
    public boolean mDisableOnlineCover;
    public boolean mEnableAppLock;
    public boolean mEnableDebugDrawLineArea;
    public boolean mEnableDebugDrawMarginArea;
    public boolean mEnableDebugDrawRenderArea;
    public boolean mEnableDebugDrawSectArea;
    public boolean mEnableNight;
    public boolean mEnableMsgBanner;
    public boolean mEnablePush;
    public boolean mEnablePushCalendar;
    public boolean mEnableShowOptionMenu;
    public boolean mIsShowUpdateInfo;
    public boolean mMaxReadMode;
    public boolean mReadNightMode;

    /**
     * Opened when the object is built. All change methods write through this handle, while load()
     * reads through a separate lookup of the same file.
     */
    public SharedPreferences preferences = APP.getAppContext().getSharedPreferences(Config_General.DEFAULT_FILE, APP.getPreferenceMode());

    /**
     * 加载配置文件
     */
    public static final Config_General load()
    {
        Config_General config = new Config_General();
        SharedPreferences prefs = APP.getAppContext().getSharedPreferences(Config_General.DEFAULT_FILE, APP.getPreferenceMode());

        config.mRecentListSortType = Util.getIntValue(prefs, "RecentListSortType", 0);
        config.mRecentListFilterType = Util.getIntValue(prefs, "RecentListFilterType", 0);
        config.mFileBrowserSortType = Util.getIntValue(prefs, "FileBrowserSortType", 0);
        config.mFileBrowserFilterType = Util.getIntValue(prefs, "FileBrowserFilterType", 8);
        config.mScreenOrientation = Util.getIntValue(prefs, "ScreenOrientation", 2);
        config.mBackupPath = Util.getStrValue(prefs, "BackupPath", StorageUtils.getStorageDir());
        config.mLastBrowseDir = Util.getStrValue(prefs, "LastBrowseDir", "/");
        config.mEnableDebugDrawRenderArea = prefs.getBoolean("EnableDrawRenderArea", false);
        config.mEnableDebugDrawMarginArea = prefs.getBoolean("EnableDrawMarginArea", false);
        config.mEnableDebugDrawSectArea = prefs.getBoolean("EnableDrawSectArea", false);
        config.mEnableDebugDrawLineArea = prefs.getBoolean("EnableDrawLineArea", false);
        config.mDisableAnimation = prefs.getBoolean("DisableAntimation", true);
        config.mDisableCover = prefs.getBoolean("DisableShelfCover", false);
        config.mDisableBookShelfCoverFlow = prefs.getBoolean("DisableCoverFlow", false);
        // The stored key name differs from the field name. Keep this key in sync with
        // disableOnlineCover(), which writes the same key.
        config.mDisableOnlineCover = prefs.getBoolean("OnlineShowImage", false);
        config.mReaderSkin = Util.getStrValue(prefs, "ReaderTheme", ITheme.DEFAULT_SKIN_NAME);
        config.mBookShlefClassList = Util.getStrValue(prefs, "BookShlefClassList", "[{className:全部图书,classType:0}]");
        config.mBookShlefCurrClass = Util.getStrValue(prefs, "BookShlefClassName", "全部图书");
        config.mAutoNightSwitch = prefs.getBoolean("AutoNightMode", false);
        config.mEnableNight = prefs.getBoolean("EnableNight", false);
        config.mReadNightMode = prefs.getBoolean("KEY_READ_NIGHT", false);
        config.mReadCurrStyle = Util.getStrValue(prefs, "ReadStyleRec", "theme_read_white");

        // An unknown style falls back only in memory. Example: a stored "theme_bg4" is not in
        // ConfigMgr.themeNames, so the field becomes "theme_read_white" while the file still holds
        // "theme_bg4" until changeReadStyleRec() writes it.
        if (ConfigMgr.isValidedThemes(config.mReadCurrStyle) == false)
        {
            config.mReadCurrStyle = "theme_read_white";
        }

        config.mEnablePush = prefs.getBoolean("EnablePush", true);
        config.mEnablePushCalendar = prefs.getBoolean("EnableCalendarPush", true);
        config.mEnableMsgBanner= prefs.getBoolean("EnableMsgBanner", true);
        config.mEnableAppLock = prefs.getBoolean("EnableAppLock", false);
        // Null when no password has been saved. Unlike most strings here, it has no non-null
        // default.
        config.mAppLockPassword = prefs.getString("AppLockPassword", null);
        config.mAutoDownloadFont = prefs.getBoolean("atuo_download_font", true);
        
        return config;
    }

    /**
     * Persists the new password, then queues feature task 14. The same value is set whether or not
     * it differs from the current one.
     */
    public void changeAppLockPassword(String mAppLockPassword)
    {
        this.mAppLockPassword = mAppLockPassword;
        Util.setSetting(this.preferences, "AppLockPassword", this.mAppLockPassword);
        TaskMgr.getInstance().addFeatureTask(14);
    }

    public void changeAppLockSwitch(boolean enable)
    {
        this.mEnableAppLock = enable;
        Util.setSetting(this.preferences, "EnableAppLock", this.mEnableAppLock);
    }

    public void changeAutoDownloadFontSwitch(boolean enable)
    {
        this.mAutoDownloadFont = enable;
        Util.setSetting(this.preferences, "atuo_download_font", this.mAutoDownloadFont);
    }

    public void changeBookShelfClassList(String list)
    {
        this.mBookShlefClassList = list;
        Util.setSetting(this.preferences, "BookShlefClassList", this.mBookShlefClassList);
    }

    public void changeBookShelfCurrClass(String clazz)
    {
        this.mBookShlefCurrClass = clazz;
        Util.setSetting(this.preferences, "BookShlefClassName", this.mBookShlefCurrClass);
    }

    public void changeMsgBanner(boolean enable)
    {
        this.mEnableMsgBanner = enable;
        Util.setSetting(this.preferences, "EnableMsgBanner", this.mEnableMsgBanner);
    }

    /**
     * The previous value is kept so that listeners are notified only on an actual change. Example:
     * calling with true while already true still persists and queues task 9, but sends no
     * night-change notification.
     */
    public void changeNight(boolean enable)
    {
        boolean last = this.mEnableNight;
        this.mEnableNight = enable;
        Util.setSetting(this.preferences, "EnableNight", this.mEnableNight);
        TaskMgr.getInstance().addFeatureTask(9);
        if (last != enable) {
            GlobalObserver.getInstance().notifyNightChange();
        }
    }

    public void changePush(boolean enable)
    {
        this.mEnablePush = enable;
        Util.setSetting(this.preferences, "EnablePush", this.mEnablePush);
    }

    public void changePushCalendar(boolean enable)
    {
        this.mEnablePushCalendar = enable;
        Util.setSetting(this.preferences, "EnableCalendarPush", this.mEnablePushCalendar);
    }

    /**
     * Persists the flag and queues feature task 9 like changeNight(), but sends no GlobalObserver
     * notification.
     */
    public void changeReadNight(boolean enable)
    {
        boolean last = this.mReadNightMode;
        this.mReadNightMode = enable;
        Util.setSetting(this.preferences, "KEY_READ_NIGHT", this.mReadNightMode);
        TaskMgr.getInstance().addFeatureTask(9);
    }

    public void changeReadStyleRec(String style)
    {
        this.mReadCurrStyle = style;
        Util.setSetting(this.preferences, "ReadStyleRec", this.mReadCurrStyle);
    }

    /**
     * The skin loader is switched before the name is persisted, so the new skin applies even if
     * the write lags.
     */
    public void changeReaderSkinTo(String name)
    {
        this.mReaderSkin = name;
        VolleyLoader.getInstance().switchSkinName(this.mReaderSkin);
        Util.setSetting(this.preferences, "ReaderTheme", this.mReaderSkin);
    }

    public void changeRecentListSortTypeTo(int type)
    {
        this.mRecentListSortType = type;
        Util.setSetting(this.preferences, "RecentListSortType", this.mRecentListSortType);
    }

    public void disableAnimation(boolean disable)
    {
        this.mDisableAnimation = disable;
        Util.setSetting(this.preferences, "DisableAntimation", this.mDisableAnimation);
    }

    public void disableBookShelfCoverFlow(boolean disable)
    {
        this.mDisableBookShelfCoverFlow = disable;
        Util.setSetting(this.preferences, "DisableCoverFlow", this.mDisableBookShelfCoverFlow);
    }

    public void disableOnlineCover(boolean disable)
    {
        this.mDisableOnlineCover = disable;
        Util.setSetting(this.preferences, "OnlineShowImage", this.mDisableOnlineCover);
    }

    public void enableAutoNightMode(boolean enable)
    {
        this.mAutoNightSwitch = enable;
        Util.setSetting(this.preferences, "AutoNightMode", this.mAutoNightSwitch);
    }

    public void enableDebugDrawLineArea(boolean enable)
    {
        this.mEnableDebugDrawLineArea = enable;
        Util.setSetting(this.preferences, "EnableDrawLineArea", this.mEnableDebugDrawLineArea);
    }

    public void enableDebugDrawMarginArea(boolean enable)
    {
        this.mEnableDebugDrawMarginArea = enable;
        Util.setSetting(this.preferences, "EnableDrawMarginArea", this.mEnableDebugDrawMarginArea);
    }

    public void enableDebugDrawRenderArea(boolean enable)
    {
        this.mEnableDebugDrawRenderArea = enable;
        Util.setSetting(this.preferences, "EnableDrawRenderArea", this.mEnableDebugDrawRenderArea);
    }

    public void enableDebugDrawSectArea(boolean enable)
    {
        this.mEnableDebugDrawSectArea = enable;
        Util.setSetting(this.preferences, "EnableDrawSectArea", this.mEnableDebugDrawSectArea);
    }

    /**
     * 是否开启夜间模式
     */
    public boolean isReadNightMode()
    {
        // True only while the reading page is showing, so the saved flag alone does not turn night
        // mode on elsewhere in the app.
        return mReadNightMode && APP.isReadingPage();
    }

    /**
     * commit() writes synchronously and empties the whole file. The fields keep their values until
     * load() builds a new instance, which would then fall back to the defaults.
     */
    @SuppressLint("ApplySharedPref")
    public void reset()
    {
        preferences.edit().clear().commit();
    }
}
