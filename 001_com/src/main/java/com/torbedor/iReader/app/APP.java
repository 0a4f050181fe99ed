/*
 * Holds the app's process-wide static state and the start-up, shutdown and UI-messaging helpers
 * that the rest of the program calls without an instance. The Application callbacks
 * onApplicationAttachBaseContext and onApplicationCreated set the context and the privacy-gated
 * services first. Then init or initAPPOnWelcome run initAPP for storage, databases, account hooks
 * and theme, and initOnThread sets up receivers, plugins, fonts, downloads and network-backed
 * work; the isInitialized, isInitializing and isThreadInitStarted flags guard both steps. Most UI
 * helpers never touch views: they find the current activity's Handler through getCurrHandler and
 * post numbered messages (2 for toasts, 3 and 4 for the progress dialog, 3100 to 3103 for dialogs)
 * for that activity to handle. onAppExit tears this state down and then either kills the process
 * or routes back to the bookshelf with an exit flag.
 */
package com.torbedor.iReader.app;

import app.plugin.PluginInfo;

import account.ImSessionManager;
import account.StringPairCallback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.extend.swipeRefreshLayout.ZYSwipeRefreshLayout;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.AbsListView;

import androidx.annotation.RequiresApi;

import com.apm.insight.ExitType;
import com.apm.insight.MonitorCrash;
import com.bun.miitmdid.core.JLibrary;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.iReaderFree.R;
import com.taobao.accs.data.MsgDistributeService;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.message.UmengDownloadResourceService;
import com.umeng.message.UmengMessageCallbackHandlerService;
import com.torbedor.aac.net.AacCache;
import com.torbedor.iReader.BroadcastReceiver.ScreenFitlerReceiver;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.Jni;
import com.torbedor.iReader.JNI.aac;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.manage.LocalBroadcastManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.softUpdate.HotfixInstallReceiver;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.ServiceDownloadNC;
import com.torbedor.iReader.globalDialog.GlobalDialogMgr;
import com.torbedor.iReader.module.idriver.im.CommonImConnectionListener;
import com.torbedor.iReader.module.idriver.im.IIMClient;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.IMProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.ui.fragment.TTSPlayerFragment;
import com.torbedor.iReader.service.ScreenFilterService;
import download.list.PluginDownloadHandler;
import com.torbedor.iReader.service.SubscribeService;
import com.torbedor.iReader.service.SyncIntentService;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.theme.AbsTheme;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.base.ThemeFragmentActivity;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.iReader.ui.extension.dialog.ListenerDialogEvent;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.net.ConnectivityChangeReceiver;
import com.torbedor.read.iReader.wxapi.WXEntryActivity;
import com.torbedor.read.iReader.wxapi.WXPayEntryActivity;

import monitor.MonitorConfigParser;
import monitor.MonitorQueue;

import net.jalvovia.DnsCache;
import net.jalvovia.FileStatusData;
import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;
import http.ServerDate;

import app.splash.SplashAd;

import cache.CacheCleaner;

import privacy.PrivacyDialogHelper;

import app.reader.util.ActivityRecoverState;
import app.reader.util.ActivityTracker;
import apphelper.AppCleaner;
import app.reader.util.ConfigPoller;
import app.reader.util.DbFileStore;
import app.reader.util.FontManager;
import app.reader.util.ProcessNameUtil;
import app.reader.util.ThreadPostTask;
import app.reader.util.UserUrlCache;

import tts2.TtsManager;

import skintheme.SkinTheme;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import app.presenter.ReadOrderPresenter;

import app.log2.FileLogger;

import drm.path.SimpleCallback;

import voice.VoiceCallback;
import voicecontrol.VoiceController;

import book.BookManager;

import app.db.TableInitializer;
import app.db.TaskManager;

import pay.PayManager;

import scheduler.TaskScheduler;

import app.main.AppServiceHandler;
import maintask.MainTaskManager;
import app.main.ShortcutHelper;

import org.android.agoo.accs.AgooService;
import org.json.JSONObject;

import app.bookshelf2.BookshelfSync;
import app.bookshelf2.ReadBookIds;

import app.observable.TtsUtils;

import event.EventTracker;

import fontload.FontLoader;

import app.chapter.ChapterUpdateManager;

import config.ConfigManager;

import push.PushManager;
import push.UmengPushAgent;

import app.backup.HistoryManager;
import app.backup.ReadRecordStore;

import dns.DnsParser;

import app.plugin.dict.PluginBase;
import pluginbase.SkinHelper;

import app.util.InfoBarMetrics;
import app.util.StorageUtils;
import app.util.StringUtil;

import app.page.PluginUpdater;

import app.voice3.VoiceNotifier;
import app.voice3.VoicePlayer;

import resource.ResourceManager;

import scroll.DisplayUtil;
import scroll.PauseOnScrollListener;

import com.torbedor.iReader.read.Tts.NewTTSService;

import app.alarm.AlarmChannelManager;

import app.dallavo.IdeaDatabase;
import app.dallavo.IdeaStatTable;
import app.dallavo.IdeaTable;

/**
 * APP选项配置类
 */

public class APP {

    /**
     * 线上状态
     */
    public static final int BOOK_STATUS_FREE = 0;
    /**
     * 待下载状态
     */
    public static final int BOOK_STATUS_APPENDING = 1;
    /**
     * 已下载状态
     */
    public static final int BOOK_STATUS_APPENDED = 2;
    /**
     * 本地书籍
     */
    public static final int BOOK_STATUS_OPEN = 3;

    /**
     * 重新下载的书籍
     */
    public static BookItem reDownloadBookItem;

    /**
     * Monitor that initFont holds while it checks and sets fontInitFlags, so concurrent callers
     * cannot both run the font scan.
     */
    public static Object lock = new Object();
    /**
     * Bit that initFont ORs into fontInitFlags after its first scan; later calls test it with a
     * mask and return at once.
     */
    public static final int FLAG_FONT_INITED = 1;

    /**
     * 皮肤版本号
     */
    public static final String THEME_VERSION = "3";
    /**
     * SharedPreferences key under which onApplicationCreated keeps the last seen
     * Device.APP_UPDATE_VERSION; it is rewritten only when the stored value differs.
     */
    public static final String VERSION_2 = "apk_version";

    public static SkinHelper skinHelper = new SkinHelper();
    /**
     * The same receiver instances are registered in initOnThread and unregistered in onAppExit, so
     * they are kept in static fields to unregister exactly what was registered.
     */
    public static ConnectivityChangeReceiver connectivityReceiver = new ConnectivityChangeReceiver();
    public static HotfixInstallReceiver hotfixReceiver = new HotfixInstallReceiver();

    // 在运行中，判断App是否处于后台
    public volatile static boolean sIsFontground = false;
    /**
     * Set by initAPPData and initAPPOnWelcome once initAPP has returned; onAppExit and setIsInit
     * clear it, and onAppExit's WelcomeActivity branch reads it through isInited.
     */
    public static boolean isInitialized = false;
    public static boolean isPluginInited = false;
    /**
     * True only while initAPP is running; the guards in initAPPData and initAPPOnWelcome return
     * early while it is set, so a second caller does not start a parallel init.
     */
    public static boolean isInitializing = false;
    /**
     * 初始化的线程是否可以开，只开一个
     **/
    public static boolean isThreadInitStarted = false;
    /**
     * Written only through setInitThreadFinished: init's worker thread sets it to false before
     * initAPPData and to true after, and onAppExit resets it.
     */
    public static boolean isInitThreadFinished = false;

    public static boolean isStartBookShelf;
    public static Context mAppContext;
    public static boolean mNeedRefreshReadTime;

    /**
     * Anchor for most helpers here (dialogs, toasts, startActivity, bindService, getMetrics); it
     * is set through setCurrActivity, and every user checks it for null first, turning its call
     * into a no-op when it is null.
     */
    @SuppressLint("StaticFieldLeak") public static Activity currActivity = null;
    @SuppressLint("StaticFieldLeak") public static AbsTheme mITheme;
    @SuppressLint("StaticFieldLeak") public static WebView sharedWebView;
    public static boolean isOnlineBack = false;
    public static Handler mBookShelfHandler = null;
    public static int mOnlineCurrURLIndex = 0;
    public static int mSplash = 1000;
    public static boolean isInitPush = true;

    /**
     * -100 is a sentinel meaning the mode has not been looked up yet; getPreferenceMode replaces
     * it on first call and returns the cached value afterwards.
     */
    public static int preferenceMode = -100;

    /**
     * 当前打开的书籍ID，用于判断点击
     **/
    public static String currBookId;
    /**
     * 当前打开的书状态，用于判断点击
     **/
    public static int currBookStatus = 0;
    public static boolean isReadyFlag = false;

    @SuppressLint("StaticFieldLeak") public static Activity welcomeActivity = null;
    public static final String SLIDE_TIME_LIMIT_KEY = "SLIDE_TIME_LIMIT";
    public static boolean appIsLock = false;
    public static ScreenFitlerReceiver receiver;
    /**
     * Created and registered in initOnThread only when the app-lock setting is on; onAppExit
     * unregisters it when it is not null.
     */
    public static ScreenFitlerReceiver screenFitlerReceiver;
    public static boolean isWeixinOpen = false;

    public static boolean is2Web = true;
    public static boolean mIsWifiDownload = false;
    public static boolean mIsWifiPlay = false;
    public static String mSlideHorLinePosition = "";
    public static boolean mIsInSevenDay = false;

    /**
     * Bit set for one-time font initialisation; only FLAG_FONT_INITED is used here, always under
     * lock.
     */
    public static int fontInitFlags = 0;

    public static boolean enableScrollToLeft = true;
    public static boolean enableScrollToRight = true;
    public static boolean isSwitchingUser = false;

    public static boolean mIsNocketStartAppPushSuccess = false;
    /**
     * Tracks whether pauseWebViewTimers has run without a matching resumeWebViewTimers, so each of
     * those calls acts only once per state change.
     */
    public static boolean webViewTimersPaused = false;

    public static boolean isMultiWindowModeInit = false;
    public static boolean isInMultiWindowMode = false;
    public static boolean isInMultiWindowBottom = false;
    public static boolean isScreenPortrait = true;

    /**
     * 获取userName
     */
    public static String getUserName2() {
        return Account.getInstance().getUserName();
    }

    /**
     * Marks the app as locked and, when the app is in the foreground on an ActivityBase screen,
     * opens AppLockActivity over it; other activities only get the flag set.
     */
    public static Runnable appLockRunnable = new Runnable() {

        @Override
        public void run() {
            appIsLock = true;
            if (Util.isAppOnForeground() && APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                Intent intent = new Intent(APP.getCurrActivity(), AppLockActivity.class);
                APP.getCurrActivity().startActivity(intent);
            }
        }
    };
    /**
     * 60 * 1000 = 60000 ms, the delay addAppLockRunnable waits before locking.
     */
    public final static long ONE_MINUTE_MS = 60 * 1000;

    /**
     * Removes any pending lock task before posting a new one, so each call restarts a single
     * one-minute countdown; calling it every minute or less keeps pushing the lock back.
     */
    public static void addAppLockRunnable() {
        if (IreaderApplication.getInstance().getMainHandler() != null) {
            IreaderApplication.getInstance().getMainHandler().removeCallbacks(appLockRunnable);
            IreaderApplication.getInstance().getMainHandler().postDelayed(appLockRunnable, ONE_MINUTE_MS);
        }
    }

    /**
     * Same single-pending rule as addAppLockRunnable, but posts the lock task with no delay, so it
     * runs on the next main-loop turn.
     */
    public static void addAppLockScreenRunnable() {
        if (IreaderApplication.getInstance().getMainHandler() != null) {
            IreaderApplication.getInstance().getMainHandler().removeCallbacks(appLockRunnable);
            IreaderApplication.getInstance().getMainHandler().post(appLockRunnable);
        }
    }

    /**
     * Cancels a pending lock countdown; it does nothing when the application has no main handler
     * yet.
     */
    public static void removeAppLockRunnable() {
        if (IreaderApplication.getInstance().getMainHandler() != null) {
            IreaderApplication.getInstance().getMainHandler().removeCallbacks(appLockRunnable);
        }
    }

    /**
     * Registered with Account in initAPP; it resets per-user caches and downloads on every account
     * change and runs login or switch work only for a signed-in new user.
     */
    public static IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            // Always allows the change to proceed.
            return true;
        }

        @Override
        public boolean onAfterAccountChange(String oldUserName, String newUserName) {
            // Any non-empty new user name clears the token-less cache entries, including when the
            // name is the same as the old one.
            if (!TextUtils.isEmpty(newUserName)) {
                AacCache.instance().clearNoToken();
            }
            //更新用户下载资源key
            if (!StringUtil.isEmpty(newUserName) && Account.getInstance().isLoggedIn()) {
                ZyEditorHelper.updateCurUsrAsset();
            }

            // 清理缓存中的章节价格
            if (ReadOrderPresenter.readOrderCache != null) {
                ReadOrderPresenter.readOrderCache.clear();
            }
            BatchDownloaderManager.instance().stopAllDownloads();

            // Re-login as the same non-empty user stops here: per-user caches are already reset
            // above, and push, notes and shelf ids stay as they are.
            if (!TextUtils.isEmpty(oldUserName) && oldUserName.equals(newUserName)) {
                return true;
            }

            // No new user means a logout. Push is not rebound and shelf data is not refetched
            // here.
            if (TextUtils.isEmpty(newUserName)) {
                // logout
                return true;
            }

            // From here on a new user is set, so this is a login or a switch. Push is told about
            // the change in both cases.
            PushManager.getInstance().updateUser();
            // Without a signed-in account the switch-specific cleanup below is skipped.
            if (!Account.getInstance().isLoggedIn())
                return true;

            // 换号登陆.
            SPHelperTemp.getInstance().setBoolean("is_show_notebook", false);
            // Pending automatic orders belong to the previous account, so they are cancelled
            // before the new account's shelf ids are fetched and the public notes are deleted.
            PluginRely.cancelAllAutoOrder();
            //获取书架书籍id
            ReadBookIds.fetchBookIds();
            //删除公共笔记
            DBAdapter.getInstance().deletePublicNote();

            return true;
        }
    };

    public static StringPairCallback avatarChangeCallback = new StringPairCallback() {
        @Override
        public void onPair(String oldAvatarUrl, String newAvatarUrl) {
            try {
                // The local file path comes from the new URL, and the preference tag embeds its
                // MD5, so each avatar path keeps its own last-modified stamp.
                final String filename = PATH.getUsrHeadPicPath(newAvatarUrl);
                final String tmpFilename = filename + ".tmp";
                final String tag = "KEY_AVATAR_MODIFIED" + MD5.getMD5(filename);
                String lastTimestamp = SPHelper.getInstance().getString(tag, null);

                HttpRequest2 request = new HttpRequest2();
                request.setEventListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpRequest req, int event, Object param) {
                        switch (event) {
                            // Event 7 moves the finished temp file over the real avatar, saves the
                            // server's lastModified for the next conditional request and asks the
                            // current handler to refresh with message 220.
                            case 7:
                                try {
                                    FileStatusData data = (FileStatusData) param;
                                    FILE.rename(tmpFilename, filename);
                                    SPHelper.getInstance().setString(tag, data.lastModified);
                                    Handler handler = APP.getCurrHandler();
                                    if (handler != null)
                                        handler.sendEmptyMessage(220); // 刷新头像
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // Event 0 removes the partial temp file so that a failed download
                            // never replaces the existing avatar.
                            case 0:
                                FILE.delete(tmpFilename);
                                break;
                            default:
                                break;
                        }
                    }
                });
                // The saved stamp is sent only when the avatar file still exists; if the file was
                // deleted, null forces a full download even though a stamp is stored.
                request.downloadIfModified(newAvatarUrl, tmpFilename, FILE.isExist(filename) ? lastTimestamp : null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Passed to DRMHelper in initOnThread: on success both native time holders take the server
     * JSON and Util gets core's timestamp; on failure both fall back to device time in seconds,
     * for example 1700000000123 ms becomes 1700000000.
     */
    public static SimpleCallback timeSyncCallback = new SimpleCallback() {
        @Override
        public void onSuccess(String json) {
            core.setMemTime(json);
            aac.setMemTime(json);
            Util.setServerTime(core.getTimeStamp());
        }

        @Override
        public void onError(String error) {
            // 离线登陆
            core.setPhoneCurtTime(System.currentTimeMillis() / 1000);
            aac.setPhoneCurtTime(System.currentTimeMillis() / 1000);
        }
    };

    /**
     * 崩溃监控
     */
    public static MonitorCrash monitorCrash;

    /**
     * 初始化崩溃监控参数及信息
     */
    public static void initMonitorCrash() {
        // autoStart(false) means init only prepares the monitor; monitorCrashStart must be called
        // afterwards, and onApplicationCreated does that only once privacy consent is given.
        MonitorCrash.Config config = MonitorCrash.Config.app("YOUR_APM_APP_ID")
                .token("YOUR_APM_TOKEN")
                .exitType(ExitType.EXCEPTION)
                .enableApmPlusLog(true)
                .autoStart(false)
                .build();
        monitorCrash = MonitorCrash.init(mAppContext, config);

    }

    public static MonitorQueue monitorQueueHandler;

    /**
     * Despite its name this only initialises the monitor; starting it is left to
     * monitorCrashStart.
     */
    public static void initMonitorCrashAndStart() {
        initMonitorCrash();
    }

    /**
     * Binds through the current activity, so the binding is tied to that activity's lifecycle;
     * with no current activity the request is silently dropped.
     */
    public static void bindService(Intent service, ServiceConnection conn, int flags) {
        if (currActivity != null)
            currActivity.bindService(service, conn, flags);
    }

    public static Context getContext() {
        return mAppContext;
    }

    /**
     * Returns false only when book_id is the tracked current book and its status is anything other
     * than BOOK_STATUS_FREE; e.g. currBookId "42" with status 1 blocks "42", while "43" is always
     * allowed. book_id must not be null because equals is called on it.
     */
    public static boolean canBookAppend(String book_id) {

        return !(book_id.equals(currBookId) && currBookStatus != BOOK_STATUS_FREE);
    }

    /**
     * 获取ACase播放的书籍 不能点击
     **/
    public static boolean canBookOpen(String book_id) {
        // Blocks opening only for the tracked book in status 1 (APPENDING) or 3 (OPEN); statuses 0
        // and 2 stay openable. For example, "42" with status 2 returns true, and "42" with status
        // 3 returns false.
        if (book_id.equals(currBookId) && (APP.currBookStatus != BOOK_STATUS_FREE && APP.currBookStatus != BOOK_STATUS_APPENDED)) {
            return false;
        } else {
            return true;
        }
    }

    public static void cancelProgressDialog() {
        if (currActivity != null && currActivity instanceof ActivityBase) {
            ((ActivityBase) currActivity).cancelProgressDialog();
        }
    }

    /**
     * Resets to an empty id rather than null, so canBookAppend and canBookOpen keep comparing
     * against a real string.
     */
    public static void clearBookStatus() {
        currBookId = "";
        currBookStatus = 0;
    }

    public static void initDnsConfigAndCache() {
        initDnsConfig();
    }

    public static void startMonitor() {
        startMonitorQueue();
    }

    /**
     * All four conditions must hold: the per-user preference, the global switch, the configured
     * time window and the ad proxy switch. The window and the proxy are only checked when both
     * preferences are true.
     */
    public static boolean enableThirdAd(String uId) {
        boolean userEnableThird = SPHelper.getInstance().getBoolean("USER_SUPPORT_AD" + uId, false);
        boolean enableThird = SPHelper.getInstance().getBoolean("thirdAdSwitch", false);

        boolean inThirdTime = false;
        // Starts true so that a failure to create or query the ad proxy leaves the decision to the
        // other three conditions.
        boolean adSwitch = true;
        LOG.E("splash", "userEnableThird " + userEnableThird + " enableThird " + enableThird);
        if (userEnableThird && enableThird) {
            String timeStr = SPHelperTemp.getInstance().getString("7.7thirdAdShowTime", "");
            inThirdTime = DATE.inThirdAdTime(timeStr);
            LOG.E("splash", "inthirdTime " + inThirdTime);
            try {
                AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
                adSwitch = adProxy.isSwitchOn();
                LOG.D("ad2", "enableThirdAd adSwitch: " + adSwitch);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return userEnableThird && enableThird && inThirdTime && adSwitch;
    }

    /**
     * Returns its argument so callers can set and test the flag in one expression.
     */
    public static boolean setInitThreadFinished(boolean finished) {
        isInitThreadFinished = finished;
        return finished;
    }

    /**
     * Creates each installed plugin by id and runs onAppInit on those that extend PluginBase; a
     * null map from PluginManager means nothing is done.
     */
    public static void initInstalledPlugins() {
        ConcurrentHashMap<String, PluginInfo> installedPluginInfos = PluginManager.getInstalledPlugin();
        if (installedPluginInfos != null) {
            for (String installedPluginId : installedPluginInfos.keySet()) {
                AbsPlugin plugin = PluginFactory.createPlugin(installedPluginId);
                if (plugin instanceof PluginBase) {
                    ((PluginBase) plugin).onAppInit();
                }
            }
        }
    }

    public static Context getAppContext() {
        return IreaderApplication.getInstance();
    }

    public static Activity getCurrActivity() {
        return currActivity;
    }

    /**
     * Prefers the current activity's own handler (ActivityBase or WelcomeActivity) and otherwise
     * the application's main handler; the message helpers below depend on this, so they drop their
     * message only when the main handler is null too.
     */
    public synchronized static Handler getCurrHandler() {
        if (currActivity != null) {
            if (currActivity instanceof ActivityBase)
                return ((ActivityBase) currActivity).getHandler();
            else if (currActivity instanceof WelcomeActivity)
                return ((WelcomeActivity) currActivity).getHandler();
            else
                return IreaderApplication.getInstance().getMainHandler();
        } else
            return IreaderApplication.getInstance().getMainHandler();
    }

    public static boolean getEnableScrollToLeft() {
        return enableScrollToLeft;
    }

    public static boolean getEnableScrollToRigh() {
        return enableScrollToRight;
    }

    /**
     * Theme activities return their own inflater; any other context uses LayoutInflater.from, and
     * a null context falls back to the application.
     */
    public static LayoutInflater getLayoutInflater(Context context) {
        if (context instanceof ThemeFragmentActivity) {
            return ((ThemeFragmentActivity) context).getLayoutInflater();
        } else if (context != null) {
            return LayoutInflater.from(context);
        } else {
            return LayoutInflater.from(IreaderApplication.getInstance());
        }
    }

    /**
     * Leaves dm unchanged when no activity is current, so callers must pre-fill or tolerate
     * default values.
     */
    public static void getMetrics(DisplayMetrics dm) {
        if (currActivity != null)
            currActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

    }


    public static MonitorQueue getMonitorQueueHandler() {
        return monitorQueueHandler;
    }


    /**
     * Counts entries named cpu followed by exactly one digit; a device listing cpu0 to cpu7 gives
     * 8, while cpu10 or cpufreq never match. If the directory cannot be listed, listFiles returns
     * null, the length access throws, and 1 is returned.
     */
    public static int getNumCores() {
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            return files.length;
        } catch (Exception e) {
            // Default to return 1 core
            return 1;
        }
    }

    public static int getOnlineCurrIndex() {
        return mOnlineCurrURLIndex;
    }


    /**
     * The marker value 1 in dir_temp_version makes the cache clean run once per install data; if
     * cleaning throws, the marker is not written and the next launch tries again.
     */
    public static void clearTempDirOnUpgrade() {
        try {
            int tempDirVersion = SPHelper.getInstance().getInt("dir_temp_version", 0);
            if (tempDirVersion != 1) {
                CacheCleaner cleaner = new CacheCleaner();
                cleaner.clean(PATH.getCacheDir(), false);
                SPHelper.getInstance().setInt("dir_temp_version", 1);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public static String getPackageName() {
        return getAppContext().getPackageName();
    }

    /**
     * Reads Context.MODE_MULTI_PROCESS by reflection and caches it in preferenceMode; if the field
     * or its value cannot be read, MODE_PRIVATE is cached instead.
     */
    public static int getPreferenceMode() {
        if (preferenceMode != -100) {
            return preferenceMode;
        }
        try {
            Field filed = Context.class.getField("MODE_MULTI_PROCESS");
            preferenceMode = filed.getInt(null);
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
            preferenceMode = Context.MODE_PRIVATE;
        }

        return preferenceMode;
    }

    /**
     * 获取 processName.
     *
     * @return
     */
    public static String getProcessName() {
        // Scans every running process for this pid and returns its name; it returns an empty
        // string when the manager is missing, no entry matches or the lookup throws.
        String processName = "";
        try {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            if (mActivityManager == null) {
                return processName;
            }
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    processName = appProcess.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return processName;
    }

    public static BookItem getReDownloadBookItem() {
        return reDownloadBookItem;
    }

    public static Resources getResources() {
        return IreaderApplication.getInstance().getResources();
    }

    public static SkinHelper getSkinHelper() {
        return skinHelper;
    }

    public static String getString(int id) {
        return getResources().getString(id);
    }

    /**
     * With no application context the process is killed outright rather than returning a theme
     * from a process that was never initialised; otherwise it returns mITheme as set by initTheme.
     */
    public static ITheme getTheme() {
        if (mAppContext == null)
            android.os.Process.killProcess(android.os.Process.myPid());

        return mITheme;
    }

    public static WindowControl getWindowControl() {
        if (currActivity != null && currActivity instanceof ActivityBase)
            return ((ActivityBase) currActivity).getWindowControl();
        return null;
    }


    /**
     * Maps footer event types onto ListenerDialogEvent arguments: type 11 gives button 1, flag
     * true, button type 0; type 12 gives button 1, flag false, type 1; any other type gives button
     * 2, flag false, type 1. A null listener ignores every event.
     */
    public static IDefaultFooterListener toFooterListener(final ListenerDialogEvent l) {
        return new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object obj) {
                if (l == null)
                    return;
                boolean flag = false;
                int btId = 2;
                int buttonType = 1;
                switch (type) {
                    case 11:
                        btId = 1;
                        flag = true;
                        buttonType = 0;
                        break;
                    case 12:
                        btId = 1;
                        break;
                    default:
                        break;
                }
                l.onEvent(btId, flag, obj, buttonType);
            }
        };
    }


    /**
     * Message 4 is the same one that the timed showProgressDialog posts when its timeout expires.
     */
    public static void hideProgressDialog() {
        if (currActivity != null)
            APP.sendEmptyMessage(4);
    }

    /**
     * Runs initAPPData on a new thread and returns true at once; when it finishes, message 1 goes
     * to whatever handler getCurrHandler finds at that moment. Each call starts a fresh thread,
     * and the guards in initAPPData keep repeats from re-initialising.
     */
    public static boolean init() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                setInitThreadFinished(false);
                initAPPData();
                setInitThreadFinished(true);
                APP.sendEmptyMessage(1);
            }
        }.start();
        return true;
    }

    /**
     * Order matters: PATH.init and PathConfigurator settle the storage paths before SPHelper,
     * SPHelperTemp and DBAdapter are initialised, and those stores are ready before the tables,
     * the account callbacks and the theme that read them.
     */
    public static void initAPP() {
        StorageUtils.checkSdMounted(false);
        LOG.I("LOG", "-------initAPPData---------" + android.os.Process.myPid());
        VolleyLoader.getInstance().init(PATH.getCacheDir(), "lru");


        Device.reloadChannel();

        PATH.init();
        // The shared-preferences path is overridden only when the reflective ContextWrapper method
        // was found; the database path is always attempted.
        if (PathConfigurator.isSharedPrefsAvailable())
            PathConfigurator.initSharedPrefsPath(mAppContext);
        PathConfigurator.initDatabasePath(mAppContext);

        initSignature();//获取签名
        SPHelper.getInstance().init();
        SPHelperTemp.getInstance().init();
        ResourceManager.getInstance().init(mAppContext);
        initSevenDayFlag();

        DBAdapter.getInstance().init();

        TaskManager.getInstance().init();
        IdeaDatabase.getInstance().init();
        // The flag is written before the highlight table update, so the update runs at most once
        // per install data even if it throws.
        if (!SPHelperTemp.getInstance().getBoolean("UPDATE_TABLE_HIGHLIGHT", false)) {
            SPHelperTemp.getInstance().setBoolean("UPDATE_TABLE_HIGHLIGHT", true);
            DBAdapter.getInstance().updateHighLightTable();
        }
        // The account and avatar callbacks are attached here, after the databases are ready,
        // because both write to storage when they run.
        Account.getInstance().addAccountChangeCallback(accountChangeCallback);
        Account.getInstance().setChangeListener(avatarChangeCallback);
        BookManager.getInstance().init();
        PayManager.getInstance().init();

        // 皮肤
        initTheme();

        clearTempDirOnUpgrade();
        MainTaskManager.getInstance().init();
        MainTaskManager.getInstance().start();
        MainTaskManager.getInstance().stop();
        MainTaskManager.getInstance().refresh();

        TableInitializer.doNothing();
        TableInitializer.createBatchDownloadTable();
        TableInitializer.createEditorEmotTable();
        TableInitializer.createEditorPackTable();
        TableInitializer.createIdeaTable();
        TableInitializer.createPercentIdeaTable();

        TableInitializer.createReadChapterTimeTable();
        TableInitializer.createReadCountTable();
        TableInitializer.createReadTimeTable();

        ReadRecordStore.getInstance().load();
        // Restores the server date length saved in SPHelperTemp; 0 when nothing was stored.
        ServerDate.serverDateLen = SPHelperTemp.getInstance().getLong("ServerDateLen", 0);


        // The lock state starts from the app-lock setting on every init.
        appIsLock = ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock;
        is2Web = true;
        core.enablePublishEdition();

        //获取书架书籍id
        ReadBookIds.fetchBookIds();

    }

    /**
     * Full init: returns at once if init is done, already running, or the privacy helper is not
     * ready; otherwise it runs initAPP and then initOnThread before it sets isInitialized.
     */
    public static void initAPPData() {
        if (isInitialized || isInitializing || !PrivacyDialogHelper.isInitialized2()) {
            return;
        }

        isInitializing = true;
        initAPP();
        initOnThread();
        isInitializing = false;

        isInitialized = true;
    }

    /**
     * Same guard as initAPPData but runs only initAPP. Once this succeeds, isInitialized is true,
     * so a later initAPPData returns at its guard and initOnThread is not reached through it.
     */
    public static void initAPPOnWelcome() {
        if (isInitialized || isInitializing || !PrivacyDialogHelper.isInitialized2()) {
            return;
        }

        isInitializing = true;
        initAPP();//初始化数据库
        isInitializing = false;
        isInitialized = true;
    }

    /**
     * The flag check and set happen inside the lock, so a second caller waits and then returns
     * without rescanning the font directory.
     */
    public static void initFont() {
        synchronized (lock) {
            if ((fontInitFlags & FLAG_FONT_INITED) == FLAG_FONT_INITED) {
                return;
            }

            FontManager.getInstance().scanFontDir();
            TypefaceManager.getInstance().refreshFonts(new File(PATH.getFontDir()));

            fontInitFlags |= FLAG_FONT_INITED;
        }
    }

    /**
     * Copies the bundled zy.skin asset into the white skin folder once; if the file already
     * exists, nothing is copied and the finally block still runs.
     */
    public static void initInnerSkin() {

        InputStream is = null;
        FileOutputStream fos = null;
        try {
            File skinDir = FILE.createDirWithFile(PATH.getSkinDir() + ITheme.WHITE_SKIN_NAME + "/");
            File skinFile = new File(skinDir.getAbsolutePath() + "/zy.skin");
            // Existence alone counts as done, so a truncated copy left by an earlier failed run is
            // not rewritten.
            if (skinFile.exists())
                return;
            is = IreaderApplication.getInstance().getAssets().open("zy.skin");

            fos = new FileOutputStream(skinFile, false);
            byte[] buffer = new byte[2048];
            int count = 0;
            // read returns -1 at end of stream, so the loop stops there; 2048-byte chunks are
            // written as read.
            while ((count = is.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(is);
            Util.close(fos);
        }
    }

    /**
     * One-shot guard via isThreadInitStarted, which nothing in this class resets, so a later call
     * in the same process returns at once even after onAppExit. The body starts receivers,
     * downloads, plugins, fonts, services and network fetches, and posts the player and IM setup
     * to the UI thread.
     */
    public static void initOnThread() {

        if (isThreadInitStarted)
            return;

        isThreadInitStarted = true;

        // The remote configuration is fetched only after the user has agreed to the privacy terms.
        if (PrivacyDialogHelper.isAgreed())
            ConfigManager.getInstance().fetch(); // 协议同意之后，获取配置表

        TaskScheduler.getInstance().start();
        initBookShelfFlags();
        FileDownloadManager.getInstance();
        // The screen on and off receiver exists only when app lock is enabled, because its job is
        // to feed the lock state.
        if (getAppContext() != null && ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock) {
            screenFitlerReceiver = new ScreenFitlerReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            getAppContext().registerReceiver(screenFitlerReceiver, filter);
        }


        VolleyLoader.getInstance().switchSkinName(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        PluginManager.preLoadDexFile();
        registerNetworkChangeReceiver(connectivityReceiver);
        registerHotfixInstallReceiver(hotfixReceiver);
        AppCleaner.clean(getAppContext());
        ShortcutHelper.getInstance().addShortcut(getAppContext());
        SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", "");
        SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", 0);

        PushManager.getInstance().cancelNotification(-1000);

        ChapterUpdateManager.getInstance().setIncludeTingBooks(true);
        ChapterUpdateManager.getInstance().checkChapterUpdates();

        // The audio player may only come into being on the main thread (VoiceManager's guard), and
        // this method runs on WelcomeActivity's worker thread, so its setup is posted there.
        PluginRely.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VoiceController.getInstance().init();
                VoiceController.getInstance().setListener(new VoiceCallback());
            }
        });
        GlobalDialogMgr.getInstance().fetchDialogData();//弹窗配置初始化

        initPlugin();

        initFont();
        FileDownloadManager.getInstance();
        getAppContext().startService(PluginDownloadHandler.createServiceIntent(getAppContext()));

        Account.getInstance().verifySession();

        ConfigMgr.getInstance().getReadConfig();

        try {
            Intent intent = new Intent(getAppContext(), SyncIntentService.class);
            getAppContext().startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // 删除已经无用的表
        DBAdapter.getInstance().execSQL("drop table if exists " + IdeaTable.getInstance().getTableName());
        DBAdapter.getInstance().execSQL("drop table if exists " + IdeaStatTable.getInstance().getTableName());

        if (FILE.isExist(PATH.getDumpChapFootDBPath())) {
            FILE.delete(PATH.getDumpChapFootDBPath());
        }

        try {
            AppServiceHandler appServiceHandler = new AppServiceHandler();
            appServiceHandler.initLogger(null);
        } catch (Throwable e) {
            LOG.e("onCrashCollection:", e);
        }

        initInstalledPlugins();

        PluginUpdater.getInstance().requestUpdateList();

        ((PluginBase) PluginFactory.createPlugin("plugin_dict2")).preload();

        BookshelfSync.loadCloudCache();

        BatchDownloaderManager.instance().init();
        InfoBarMetrics.init();
        DRMHelper drmHelper = new DRMHelper();
        drmHelper.setListener(timeSyncCallback);
        drmHelper.requestTimeStamp(true);

        ConfigPoller.getInstance().fetchNow();

        // IM client setup and login happen on the UI thread; login runs only when IM is supported,
        // while fetchImInfo runs in either case.
        PluginRely.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (PluginRely.isIMSupport()) {
                    IMProxy imProxy = ProxyFactory.createProxy(IMProxy.class);
                    if (imProxy != null) {
                        IIMClient imClient = imProxy.getIMClient();
                        if (imClient != null) {
                            imClient.init(APP.getAppContext(), new CommonImConnectionListener());
                        }
                    }

                    ImSessionManager.getInstance().login(Account.getInstance().getImInfo().userName, Account.getInstance().getImInfo().password);
                }
                ImSessionManager.getInstance().fetchImInfo();

            }
        });

        PluginUtil.movePluginDir("plugin_tts");
    }

    /**
     * Installs the initial plugins once per process; isPluginInited is set after installation, so
     * an install that throws leaves it false and a later call retries.
     */
    public static void initPlugin() {
        if (isPluginInited)
            return;

        PluginManager.installInitPlugins();
        isPluginInited = true;
    }

    /**
     * Falls back to the default skin when the configured skin folder is missing or the stored
     * version is below 6800, then builds mITheme; any throwable leaves mITheme as it was.
     */
    public static void initTheme() {
        try {
            String skinPath = ConfigMgr.getInstance().getGeneralConfig().mReaderSkin;

            // The default skin is exempt from the folder check, so it never triggers a reset to
            // itself.
            if (!FILE.isDirExist(PATH.getSkinDir() + skinPath) && !skinPath.equals(ITheme.DEFAULT_SKIN_NAME)) {
                ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(ITheme.DEFAULT_SKIN_NAME);
            }

            // A missing key yields "0", which parses to 0 and, being below 6800, resets the skin;
            // the stored file is consulted only when the saved value is an empty string.
            String lastVersion = SPHelper.getInstance().getString("iReader_version", "0");
            if (StringUtil.isEmpty(lastVersion) && DbFileStore.fileExists(2)) {
                lastVersion = DbFileStore.readFile(2);
                if (!StringUtil.isEmpty(lastVersion)) {
                    SPHelper.getInstance().setString("iReader_version", lastVersion);
                }
            }
            try {
                // For example "6712" keeps the current skin and "6500" resets it; a non-numeric
                // value throws, is swallowed, and leaves the skin as it is.
                int versionCode = Integer.parseInt(lastVersion);
                if (versionCode < 6800) {
                    ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(ITheme.DEFAULT_SKIN_NAME);
                }
            } catch (Exception e) {

            }

            // The theme is always built with the default name; the configured skin is applied
            // through initVersion.
            mITheme = new SkinTheme(ITheme.DEFAULT_SKIN_NAME, mAppContext);
            mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the single shared WebView; all failures, including the data-directory call, are
     * swallowed.
     */
    public static void initWebViewThread() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = getProcessName();
                String packageName = getPackageName();
                // From Android P a WebView data directory cannot be used by more than one process,
                // so a secondary process gets its own suffix; it must be set before the first
                // WebView is created, which is why this comes before the constructor below.
                if (!packageName.equals(processName)) {
                    // 如果不是主进程，为webview创建一个独特的数据目录
                    WebView.setDataDirectorySuffix(processName);
                }
            }
            if (sharedWebView == null) {
                sharedWebView = new WebView(APP.getAppContext());
            }
        } catch (Throwable e) {

        }
    }

    public static boolean isInitThreadFinish() {
        return isInitThreadFinished;
    }


    public static boolean isInited() {
        return isInitialized;
    }

    /**
     * 判断当前进程是否是主进程.
     *
     * @return
     */
    public static boolean isMainProcess(Context context) {
        return ProcessNameUtil.isMainProcess(context);
    }

    public static boolean isReadingPage() {
        if (getCurrActivity() instanceof ActivityBase) {
            return ((ActivityBase) getCurrActivity()).isReadingPage();
        }
        return false;
    }

    public static boolean isSwitchUser() {
        return isSwitchingUser;
    }

    /**
     * Checks whether the given activity is on top of the task stack, using getRunningTasks(1) and
     * a name match, and then cross-checks with ActivityTracker.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static boolean isTopActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = null;
        try {
            ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                runningTaskInfos = manager.getRunningTasks(1);
            }

            if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
                ComponentName cn = runningTaskInfos.get(0).topActivity;
                if (cn != null) {
                    // The check is a substring match of the simple name in the full top class
                    // name, so a class whose name contains the given simple name also counts.
                    boolean isTop = cn.getClassName().contains(activity.getClass().getSimpleName());
                    if (isTop) {
                        // 在前台时，需要再判断一下当前的Activity是不是自己创建的Activity还是WXEntryActivity
                        Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
                        // When the tracked activity is one of the two wxapi entry activities, the
                        // name match alone decides; otherwise only the same instance counts as on
                        // top, which rejects an older instance of the same class.
                        if (currentActivity != null && !(currentActivity instanceof WXEntryActivity) && !(currentActivity instanceof WXPayEntryActivity)) {
                            isTop = (activity == currentActivity);
                        }
                    }

                    return isTop;
                }
            }
        } catch (Exception ex) {
            LOG.E("ActivityManager", "isTopActivity error " + ex.getMessage());
        }

        return false;
    }

    /**
     * Loads the stored DNS map into DnsCache; a missing setting is the empty string, which the
     * JSONObject constructor rejects, so that case is only logged.
     */
    public static void initDnsConfig() {
        try {
            String dnsStr = SPHelper.getInstance().getString("dns_config", "");
            // An empty but valid JSON object parses to an empty map, which is logged and still
            // pushed to DnsCache, replacing whatever was cached before.
            JSONObject object = new JSONObject(dnsStr);
            ConcurrentHashMap<String, List<InetAddress>> map = DnsParser.parse(object, false);
            if (map != null) {
                if (map.isEmpty()) {
                    LOG.I("http", "dns config empty:" + dnsStr);
                }
                DnsCache.update(map);
            } else {
                LOG.I("http", "dns config is null:" + dnsStr);
            }
        } catch (Throwable e) {
            LOG.I("http", "set dns Config fail:" + e.getMessage());
        }
    }

    /**
     * Stops the app's known services, then kills its own pid; with a main handler the kill is
     * delayed 100 ms so the stop requests can be posted first, otherwise it happens at once.
     */
    public static final void killProcessWhenExit() {
        AppCleaner.clean(mAppContext);
        ScreenFilterService.stop(mAppContext);
        getAppContext().stopService(new Intent(getAppContext(), NewTTSService.class));
        getAppContext().stopService(new Intent(getAppContext(), SyncIntentService.class));
        getAppContext().stopService(new Intent(getAppContext(), ServiceDownloadNC.class));
        getAppContext().stopService(new Intent(getAppContext(), MsgDistributeService.class));
        getAppContext().stopService(new Intent(getAppContext(), AgooService.class));
        getAppContext().stopService(new Intent(getAppContext(), UmengMessageCallbackHandlerService.class));
        getAppContext().stopService(new Intent(getAppContext(), UmengDownloadResourceService.class));
        getAppContext().stopService(new Intent(getAppContext(), SubscribeService.class));
        getAppContext().stopService(new Intent(getAppContext(), VoiceService.class));

        IreaderApplication application = IreaderApplication.getInstance();
        if (application != null && application.getMainHandler() != null) {
            application.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 100);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


    /**
     * 启动监控管道
     */
    public static void startMonitorQueue() {
        // The queue is always created and started; only the error monitor in LOG depends on the
        // config file existing and parsing to true.
        boolean enableMonitor = false;
        if (FILE.isExist("/sdcard/monitor.conf")) {
            String config = FILE.read("/sdcard/monitor.conf");
            if (!TextUtils.isEmpty(config)) {
                MonitorConfigParser parser = new MonitorConfigParser();
                enableMonitor = parser.parse(config);
            }
        }

        monitorQueueHandler = new MonitorQueue();
        monitorQueueHandler.start();

        if (enableMonitor) {
            LOG.enableErrMonitor();
        }
    }

    /**
     * 获取签名并存入 Jni.ac
     */
    public static void initSignature() {
        // Stores the first signing certificate of this package in Jni.ac; failures leave the
        // previous value in place.
        PackageManager pm = mAppContext.getPackageManager();
        try {
            Jni.ac = pm.getPackageInfo(mAppContext.getApplicationInfo().packageName, PackageManager.GET_SIGNATURES).signatures[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启崩溃监控
     */
    public static void monitorCrashStart() {
        // No-op until initMonitorCrash has run.
        if (monitorCrash != null) {
            monitorCrash.start();
        }
    }

    /**
     * 7天标志位
     */
    public static void initSevenDayFlag() {
        long nowDate = System.currentTimeMillis();
        long oldDate = SPHelperTemp.getInstance().getLong(SLIDE_TIME_LIMIT_KEY, nowDate);
        // A missing record makes getLong return nowDate, so days is 0, the time is saved and the
        // flag is true. A record from 3 days ago gives 259200000 ms, which is below 604800000, so
        // true; 8 days gives false; a record in the future (clock turned back) gives false.
        long days = nowDate - oldDate;
        // 首次没有记录时，写入当前时间
        if (days > 7 * 24 * 60 * 60 * 1000 || nowDate < oldDate) {
            mIsInSevenDay = false;
        } else {
            if (oldDate == nowDate) {
                SPHelperTemp.getInstance().setLong(SLIDE_TIME_LIMIT_KEY, nowDate);
                mIsInSevenDay = true;
            } else {
                mIsInSevenDay = true;
            }
        }
    }

    /**
     * 关闭音频的播放
     */
    public static void stopMediaPlayback() {
        // TTS is released only while playing, and its fragment reference is cleared with it; the
        // voice player is stopped only in status 3, and the close-float broadcast is always sent.
        try {
            if (TtsManager.getInstance() != null && TtsManager.isPlaying()) {
                TtsManager.releaseInstance();
                TTSPlayerFragment.instance = null;
            }
            if (VoicePlayer.getInstance() != null && VoicePlayer.getInstance().getStatus() == 3) {
                VoicePlayer.getInstance().stop();
            }
            TtsUtils.sendCloseFloatBroadcast(true);
        } catch (Exception e) {
            LOG.e(e);
        }

    }

    /***
     * 退出app
     */
    public static final void onAppExit() {
        onAppExit(false);
    }

    /**
     * The crash handler and PluginManager are set up from attachBaseContext, before
     * onApplicationCreated runs.
     */
    public static void onApplicationAttachBaseContext(Application app) {
        CrashHandler.getInstance().init(app, false);
        PluginManager.init(app);
    }

    /**
     * Loads the saved privacy consent first, because the analytics, push and device-id setup below
     * run only when consent was given.
     */
    public static void onApplicationCreated(Application application) {
        PrivacyDialogHelper.loadAgreedState();
        ZYSwipeRefreshLayout.setRefreshStyle(3);

        // Activity tracking runs only in the main process, so secondary processes leave the
        // tracker empty.
        if (isMainProcess(application)) {
            ActivityTracker.getInstance().startTracking(IreaderApplication.getInstance());
        }

        try {
            ViewConfiguration.get(application);
        } catch (Throwable throwable) {
            LOG.e(throwable);
        }

        APP.setmAppContext(application);
        Account.getInstance().init(APP.getAppContext());
        EventTracker.setDebugMode(false);

        if (PrivacyDialogHelper.isAgreed()) {
            EventTracker.init(application);
            UmengPushAgent.onApplicationCreate(mAppContext);
            // The device-id library is initialised on every manufacturer except Samsung.
            if (!Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                JLibrary.InitEntry(mAppContext);
            }
        }

        // The background task starts the crash reporters only with consent, loads DNS and the
        // monitor queue, records the app version and configures AacCache, all without blocking the
        // main thread.
        new ThreadPostTask(new Runnable() {
            @Override
            public void run() {
                // 初始化崩溃监控
                initMonitorCrashAndStart();
                // 同意隐私政策后初始化崩溃上报
                if (PrivacyDialogHelper.isAgreed()) {
                    CrashReport.initCrashReport(APP.getContext(), "YOUR_BUGLY_APP_ID", false);
                    APP.monitorCrashStart();
                }

                initDnsConfigAndCache();
                startMonitor();

                LOG.setDebuggable(false);

                // The version key is written only when the stored value differs, ignoring case.
                String oldVerName = SPHelper.getInstance().getString(VERSION_2, null);
                if (!Device.APP_UPDATE_VERSION.equalsIgnoreCase(oldVerName)) {
                    SPHelper.getInstance().setString(VERSION_2, Device.APP_UPDATE_VERSION);
                }

                UmengPushAgent.startPush(APP.getContext());

                AacCache.instance().init(new AacCache.Config.Builder()
                        .setCacheDir(PATH.getWorkDir())  //缓存文件路径
                        .setCacheSize(5)        //缓存大小
                        .setCacheMode(1)   //缓存模式
                        .setPackageName(APP.getPackageName())    //包名
                        .build());

                FileLogger.setEnabled(false);
            }
        }).post();
    }

    /**
     * Posts a non-empty message and reports the result by toast: event 0 or a null body means
     * failure; event 5 with any case of "ok" in the body, for example "OK" or "{\"r\":\"ok\"}",
     * means success.
     */
    public static void onFeedBackAndAskBook(String url, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        HttpRequest2 httpRequest = new HttpRequest2();
        httpRequest.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object param) {
                switch (eventType) {
                    case 0:
                        APP.showToast(R.string.feedback_false);
                        break;
                    case 5:
                        String result = null;
                        if (param == null) {
                            APP.showToast(R.string.feedback_false);
                        } else {
                            result = (String) param;
                            if (result != null && result.toLowerCase().indexOf("ok") >= 0) {
                                APP.showToast(R.string.feedback_ok);
                            } else {
                                APP.showToast(R.string.feedback_false);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        try {
            // UTF-8 is always available on the JVM, so the empty catch is never reached in
            // practice.
            url = URL.appendURLParam(url);
            httpRequest.postBytesForString(url, msg.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
    }

    public static boolean openURLByBrowser(String url) {
        try {
            if (url.startsWith("HTTPS://")) {
                url = url.replaceFirst("HTTPS://", "https://");
            } else if (url.startsWith("HTTP://")) {
                url = url.replaceFirst("HTTP://", "http://");
            }

            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            // On MIUI the stock browser package is pinned only when it can resolve the intent;
            // otherwise the system chooses as usual.
            if (Util.isMIUI()) {
                Intent temp = new Intent(it);
                temp.setPackage("com.android.browser");
                if (null != getCurrActivity().getPackageManager().resolveActivity(temp, 0)) {
                    it = temp;
                }
            }
            if (currActivity != null) {
                currActivity.startActivity(it);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Chooses font loading from the stored update flag: 0x11 does nothing, 0x10 only init, 0x1
     * only load(true), and 0 both. Any other value does nothing, and a read failure counts as 0.
     */
    public static void initBookShelfFlags() {
        int flag = 0;

        try {
            flag = SPHelperTemp.getInstance().getInt(BookSHUtil.updateResultKey, 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (flag == 0x11) {
            // 不做处理
        } else if (flag == 0x10) {
            FontLoader.getInstance().init();
        } else if (flag == 0x1) {
            FontLoader.getInstance().load(true);
        } else if (flag == 0) {
            FontLoader.getInstance().init();
            FontLoader.getInstance().load(true);
        }

    }

    /**
     * Pausing WebView timers affects every WebView in the process, so the flag keeps the pause and
     * resume paired.
     */
    public static void pauseWebViewTimers() {
        if (APP.sharedWebView != null && !webViewTimersPaused) {
            APP.sharedWebView.pauseTimers();
            webViewTimersPaused = true;
        }
    }

    /**
     * Registered with the app's LocalBroadcastManager for the hotfix install result action only;
     * onAppExit unregisters the same instance.
     */
    public static void registerHotfixInstallReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.registerReceiver(receiver, HotfixInstallReceiver.installResultAction);
    }

    /**
     * Uses the application context, so the receiver outlives any activity until unregisterReceiver
     * is called; registration errors are only printed.
     */
    public static void registerNetworkChangeReceiver(BroadcastReceiver receiver) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mAppContext.registerReceiver(receiver, intentFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Like the send helpers, this runs against whatever handler getCurrHandler finds now, so it
     * cannot cancel messages queued on another activity's handler.
     */
    public static void removeMessage(int what) {
        if (getCurrHandler() != null) {
            getCurrHandler().removeMessages(what);
        }
    }

    public static void resumeWebViewTimers() {
        if (APP.sharedWebView != null && webViewTimersPaused) {
            APP.sharedWebView.resumeTimers();
            webViewTimersPaused = false;
        }
    }

    public static void sendEmptyMessage(int what) {
        if (getCurrHandler() != null) {
            getCurrHandler().sendEmptyMessage(what);
        }
    }

    public static void sendMessage(android.os.Message msg) {
        if (getCurrHandler() != null)
            getCurrHandler().sendMessage(msg);
    }

    /**
     * The message is taken from the current handler at call time and delivered to it after
     * delayTime ms, even if another activity becomes current in the meantime.
     */
    public static void sendMessageDelay(int what, Object obj, long delayTime) {
        if (getCurrHandler() != null) {
            Message msg = getCurrHandler().obtainMessage();
            msg.what = what;
            msg.obj = obj;
            getCurrHandler().sendMessageDelayed(msg, delayTime);
        }
    }

    /**
     * From Android Q an activity becomes current only if isTopActivity confirms it or it is
     * WelcomeActivity; below Q every call replaces currActivity, including with null.
     */
    public static synchronized void setCurrActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (isTopActivity(activity) || activity instanceof WelcomeActivity) {
                currActivity = activity;
            }
        } else {
            currActivity = activity;
        }
    }

    public static void setCurrBook(String book_id, int status) {
        currBookId = book_id;
        APP.currBookStatus = status;
    }

    public static void setEnableGestrueScroll(boolean enable) {
        setEnableScrollToLeft(enable);
        setEnableScrollToRight(enable);
    }

    public static void setEnableScrollToLeft(boolean enable) {
        enableScrollToLeft = enable;
    }

    public static void setEnableScrollToRight(boolean enable) {
        enableScrollToRight = enable;
    }

    public static void setIsInit(boolean init) {
        isInitialized = init;
    }

    public static void setOnlineCurrIndex(int index) {
        mOnlineCurrURLIndex = index;
    }

    /**
     * 根据滑动模式为列表设置滚动时暂停加载图片的监听
     *
     * @param view
     * @param l
     */
    public static void setPauseOnScrollListener(AbsListView view, AbsListView.OnScrollListener l) {
        // A null view is rejected before any listener is built.
        if (view == null)
            throw new IllegalArgumentException("view 不能为空");

        AbsListView.OnScrollListener listener = null;
        int scrollMode = DisplayUtil.getScrollMode(getAppContext());

        // Scroll modes map to the two flags as 3 (false,false), 2 (false,true) and 1 (true,true);
        // any other mode sets a null listener, which also drops the caller's l.
        if (scrollMode == 3) {
            listener = new PauseOnScrollListener(VolleyLoader.getInstance().getImageLoader(), false, false, l);
        } else if (scrollMode == 2) {
            listener = new PauseOnScrollListener(VolleyLoader.getInstance().getImageLoader(), false, true, l);
        } else if (scrollMode == 1) {
            listener = new PauseOnScrollListener(VolleyLoader.getInstance().getImageLoader(), true, true, l);
        }

        view.setOnScrollListener(listener);
    }

    public static void setReDownloadBookItem(BookItem bookItem) {
        reDownloadBookItem = bookItem;
    }

    public static void setSwitchUser(boolean is) {
        isSwitchingUser = is;
    }

    public static void setmAppContext(Context context) {
        mAppContext = context;
    }

    /**
     * Attaches the listener to an ActivityBase before posting message 3100 with an empty title and
     * msg, so the handler finds the listener when it builds the dialog.
     */
    public static void showDialog(String msg, IDefaultFooterListener l, Object obj) {
        if (currActivity != null && currActivity instanceof ActivityBase) {
            ((ActivityBase) currActivity).setDialogEventListener(l, obj);
        }
        sendMessage(3100, new String[]{"", msg});
    }

    /**
     * Message 3102 carries a {title, msg} pair; on non-ActivityBase screens the message is sent
     * without a listener.
     */
    public static void showDialog_Cancel(String titel, String msg, IDefaultFooterListener l, Object obj) {
        if (currActivity != null && currActivity instanceof ActivityBase) {
            ((ActivityBase) currActivity).setDialogEventListener(l, obj);
        }
        sendMessage(3102, new String[]{titel, msg});
    }


    public static void showDialog_OK(String titel, String msg, ListenerDialogEvent l, Object obj) {
        showDialog_OK_new(titel, msg, toFooterListener(l), obj);
    }

    /**
     * Message 3101 with {title, msg}; showDialog_OK reaches here after adapting its
     * ListenerDialogEvent through toFooterListener.
     */
    public static void showDialog_OK_new(String title, String msg, IDefaultFooterListener l, Object obj) {
        if (currActivity != null && currActivity instanceof ActivityBase) {
            ((ActivityBase) currActivity).setDialogEventListener(l, obj);
        }
        sendMessage(3101, new String[]{title, msg});
    }

    public static void showDialog_custom(String titel, String msg, int icon, IDefaultFooterListener l, boolean isFixSize, Object obj) {
        if (currActivity != null && currActivity instanceof ActivityBase) {
            ((ActivityBase) currActivity).setDialogEventListener(l, obj);
        }
        String[] m = new String[]{titel, msg};
        Message ms = getCurrHandler().obtainMessage();
        ms.what = 3103;
        ms.arg1 = icon;
        // arg2 is the inverse of the boolean: isFixSize true gives 0, false gives 1.
        ms.arg2 = 1 ^ (isFixSize ? 1 : 0);
        ms.obj = m;
        sendMessage(ms);
    }

    /**
     * Only ActivityBase receives the cancel listener and obj; message 3 with msg is still sent for
     * other current activities.
     */
    public static void showProgressDialog(String msg, ProgressDialogListener l, Object obj) {
        if (currActivity != null) {
            if (currActivity instanceof ActivityBase) {
                ((ActivityBase) currActivity).setDialogListener(l, obj);
            }
            sendMessage(3, msg);
        }
    }

    /**
     * Resolves the resource to text first, then goes through the String overload as message 2.
     */
    public static void showToast(int id) {
        showToast(APP.getString(id));

    }

    public static void showToast(String str) {
        sendMessage(2, str);
    }

    /**
     * Spanned text uses message 20 instead of 2, so styled toasts stay apart from plain ones.
     */
    public static void showToast(Spanned str) {
        sendMessage(20, str);
    }

    /**
     * Silently ignored when no activity is current; the intent is started from that activity's
     * context.
     */
    public static void startActivity(Intent intent) {
        if (currActivity != null)
            currActivity.startActivity(intent);
    }

    public static void startActivityForResult(Intent intent, int requestCode) {
        if (currActivity != null)
            currActivity.startActivityForResult(intent, requestCode);
    }

    public static void unbindService(ServiceConnection conn) {
        if (currActivity != null)
            currActivity.unbindService(conn);
    }

    /**
     * Unregistering a receiver that was never registered throws; the exception is printed and
     * ignored.
     */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            mAppContext.unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 带默认值的getString
     *
     * @param txt  “@string/”开头的资源名
     * @param hint 无法从txt获取字符串时返回的默认值
     * @return
     */
    public static String getString(String txt, String hint) {

        // Returns hint unless txt is non-null, starts with "@string/", resolves to a non-zero
        // string id and loads; for example null or "hello" both give hint.
        String ret = hint;
        do {
            if (txt == null)
                break;

            String prefix = "@string/";
            if (!txt.startsWith(prefix))
                break;

            // The whole txt, prefix included, is passed to getIdentifier with type "string" and
            // the app package; an id of 0 means no match.
            int id = APP.getResources().getIdentifier(txt, "string", getAppContext().getPackageName());
            if (id == 0)//not found
                break;

            try {
                ret = APP.getResources().getString(id);
            } catch (IndexOutOfBoundsException e) {
                //hide
            }
        } while (false);

        return ret;
    }

    public static void watch(Object obj) {


    }

    /**
     * Releases media, receivers, caches and records in a fixed order, then either kills the
     * process or returns to the bookshelf with an exit flag; the init flags are reset in every
     * branch.
     */
    public final static void onAppExit(boolean killProcessOnly) {
        ActivityRecoverState.clearRecoverState();
        stopMediaPlayback();
        // Records the exit time in SPHelperTemp under sp_home_key.
        SPHelperTemp.getInstance().setLong("sp_home_key", System.currentTimeMillis());

        // Both receivers registered in initOnThread are released here, before the branch that may
        // kill the process.
        unregisterReceiver(connectivityReceiver);
        LocalBroadcastManager.unregisterReceiver(hotfixReceiver);
        VoiceController.getInstance().release();
        VoiceController.getInstance().stop();

        NotificationManager notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(777);

        VoiceNotifier.getInstance().dismiss();
        VolleyLoader.getInstance().onAppExit();//释放图片缓存
        BookManager.getInstance().release();
        Account.getInstance().release();
        HistoryManager.getInstance().trimHistory();
        ReadRecordStore.getInstance().save();
        EventTracker.setState(0);
        AlarmChannelManager.getInstance().disable();

        APP.setOnlineCurrIndex(0);

        SplashAd.cleanOldAdFiles();
        UserUrlCache.clearCache();//清除用户内容缓存
        isStartBookShelf = false;
        try {
            if (getAppContext() != null && screenFitlerReceiver != null) {
                getAppContext().unregisterReceiver(screenFitlerReceiver);
            }
        } catch (Exception e) {
        }
        // With no current activity, or when only a kill is requested, downloads are told to quit,
        // the init flags are reset and the process is killed.
        if (getCurrActivity() == null || killProcessOnly) {
            FileDownloadManager.getInstance().onQuit(mAppContext);
            isInitialized = false;
            isInitializing = false;
            setInitThreadFinished(false);
            killProcessWhenExit();
        } else {
            // The bookshelf, or a WelcomeActivity before init has finished, ends the app:
            // downloads stop, the activity finishes and the kill is posted so the finish can be
            // handled first.
            if (getCurrActivity() instanceof ActivityBookShelf || (getCurrActivity() instanceof WelcomeActivity && !isInited())) {
                BatchDownloaderManager.instance().exit();
                FileDownloadManager.getInstance().onQuit(mAppContext);
                try {
                    getCurrActivity().finish();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        killProcessWhenExit();
                    }
                });
            } else {
                // From any other screen the app routes back to the bookshelf with CLEAR_TOP and
                // isExit=true, leaving the process alive.
                Intent intent = new Intent(getCurrActivity(), ActivityBookShelf.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle data = new Bundle();
                data.putBoolean("isExit", true);
                intent.putExtras(data);

                startActivity(intent);
            }
            // Reset here too so that a later init call runs again after returning to the
            // bookshelf.
            isInitialized = false;
            isInitializing = false;
            setInitThreadFinished(false);
        }
    }

    /**
     * 延时发送Message
     *
     * @param delayTime
     */
    public static void sendEmptyMessage(int what, long delayTime) {
        // Sent to the handler current at call time after delayTime ms; dropped if no handler
        // exists.
        if (getCurrHandler() != null) {
            getCurrHandler().sendEmptyMessageDelayed(what, delayTime);
        }
    }

    public static void sendMessage(int what, Object obj) {
        if (getCurrHandler() != null) {
            Message msg = getCurrHandler().obtainMessage();
            msg.what = what;
            msg.obj = obj;
            getCurrHandler().sendMessage(msg);
        }
    }

    public static void showDebugToast(final String str) {
    }

    /**
     * Message 3103 with an empty title and icon in arg1; arg2 is not set. A fresh Message is built
     * when no handler exists, but sendMessage then drops it.
     */
    public static void showDialog(String msg, int icon, IDefaultFooterListener l, Object obj) {
        if (currActivity != null && currActivity instanceof ActivityBase) {
            ((ActivityBase) currActivity).setDialogEventListener(l, obj);
        }
        Message ms;

        String[] m = new String[]{"", msg};
        if (getCurrHandler() != null) {
            ms = getCurrHandler().obtainMessage();
        } else {
            ms = new Message();
        }
        ms.what = 3103;
        ms.arg1 = icon;
        ms.obj = m;
        sendMessage(ms);
    }

    /**
     * @param msg
     * @param T   显示超时时间（单位秒）
     * @param l
     */
    public static void showProgressDialog(String msg, final int T, ProgressDialogListener l) {
        // Shows message 3 and, on an ActivityBase, posts message 4 after T seconds (T * 1000L, so
        // 5 gives 5000 ms) through the current handler, the same message hideProgressDialog sends.
        // Other activities get no timeout.
        if (currActivity != null) {
            if (currActivity instanceof ActivityBase) {
                ((ActivityBase) currActivity).setDialogListener(l, null);
                Handler handler = ((ActivityBase) currActivity).getHandler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendEmptyMessage(4);
                    }
                }, T * 1000L);
            }
            sendMessage(3, msg);
        }
    }

    /**
     * 控制dialog 的带事件的取消按钮是否显示
     *
     * @param titel
     * @param msg
     * @param icon
     * @param l
     * @param cancelFlag
     * @param obj
     * @param keyListener
     */
    public static void showDialog_custom(String titel,
                                         String msg,
                                         int icon,
                                         IDefaultFooterListener l,
                                         boolean cancelFlag,
                                         Object obj,
                                         DialogInterface.OnKeyListener keyListener) {
        // Like the shorter showDialog_custom, but also passes keyListener to the ActivityBase;
        // arg2 is 0 when cancelFlag is true and 1 when false.
        if (currActivity != null && currActivity instanceof ActivityBase) {
            ((ActivityBase) currActivity).setDialogEventListener(l, obj, keyListener);
        }
        String[] m = new String[]{titel, msg};
        Message ms = getCurrHandler().obtainMessage();
        ms.what = 3103;
        ms.arg1 = icon;
        ms.arg2 = 1 ^ (cancelFlag ? 1 : 0);
        ms.obj = m;
        sendMessage(ms);
    }

    /**
     * The bundle is attached with setData, so handlers read it through getData, separate from obj.
     */
    public static void sendMessage(int what, Object obj, Bundle bundle) {
        if (getCurrHandler() != null) {
            Message msg = getCurrHandler().obtainMessage();
            msg.what = what;
            msg.obj = obj;
            msg.setData(bundle);
            getCurrHandler().sendMessage(msg);
        }
    }

    /**
     * Targets the given activity's handler rather than the current one, so the dialog shows on
     * that activity even if another became current.
     */
    public static void showProgressDialog(Activity activity, String msg, ProgressDialogListener l, Object obj) {
        if (activity != null) {
            if (activity instanceof ActivityBase) {
                ((ActivityBase) activity).setDialogListener(l, obj);
            }
            sendMessage(activity, 3, msg);
        }
    }

    public static void showProgressDialog(Activity activity, String msg, ProgressDialogListener l) {
        if (activity != null) {
            if (activity instanceof ActivityBase) {
                ((ActivityBase) activity).setDialogListener(l, null);
            }
            sendMessage(activity, 3, msg);
        }
    }

    /**
     * Carries two ints instead of an object, for handlers that read arg1 and arg2.
     */
    public static void sendMessage(int what, int arg1, int arg2) {
        if (getCurrHandler() != null) {
            Message msg = getCurrHandler().obtainMessage();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            getCurrHandler().sendMessage(msg);
        }
    }

    public static void showDialog(String title, String msg, int icon, IDefaultFooterListener l, Object obj) {
        if (currActivity != null && currActivity instanceof ActivityBase) {
            ((ActivityBase) currActivity).setDialogEventListener(l, obj);
        }
        Message ms;

        String[] m = new String[]{title, msg};
        if (getCurrHandler() != null) {
            ms = getCurrHandler().obtainMessage();
        } else {
            ms = new Message();
        }
        ms.what = 3103;
        ms.arg1 = icon;
        ms.obj = m;
        sendMessage(ms);
    }

    public static void showDialog_custom(String titel, String msg, int icon, ListenerDialogEvent l, boolean cancelFlag, Object obj) {
        showDialog_custom(titel, msg, icon, toFooterListener(l), cancelFlag, obj);
    }

    public static void showDialog_custom(String titel, String msg, int icon, ListenerDialogEvent l, boolean cancelFlag, Object obj, DialogInterface.OnKeyListener keyListener) {
        showDialog_custom(titel, msg, icon, toFooterListener(l), cancelFlag, obj, keyListener);
    }

    public static void showProgressDialog(String msg) {
        if (currActivity != null) {
            sendMessage(3, msg);
        }
    }

    public static void showDialog(String title, String msg, int icon, ListenerDialogEvent l, Object obj) {
        showDialog(title, msg, icon, toFooterListener(l), obj);
    }

    public static void sendMessageDelay(Message msg, long delayTime) {
        if (getCurrHandler() != null) {
            getCurrHandler().sendMessageDelayed(msg, delayTime);
        }
    }

    /**
     * Same choice as getCurrHandler() but for an explicit activity; null or other activity types
     * fall back to the application main handler.
     */
    public static Handler getCurrHandler(Activity ctx) {
        if (ctx != null) {
            if (ctx instanceof ActivityBase)
                return ((ActivityBase) ctx).getHandler();
            else if (ctx instanceof WelcomeActivity)
                return ((WelcomeActivity) ctx).getHandler();
            else
                return IreaderApplication.getInstance().getMainHandler();
        } else
            return IreaderApplication.getInstance().getMainHandler();
    }

    /**
     * Resolves the handler three times; each lookup depends only on ctx, so all three give the
     * same handler.
     */
    public static void sendMessage(Activity ctx, int what, Object obj) {
        if (getCurrHandler(ctx) != null) {
            Message msg = getCurrHandler(ctx).obtainMessage();
            msg.what = what;
            msg.obj = obj;
            getCurrHandler(ctx).sendMessage(msg);
        }
    }

    public static void showProgressDialog(String msg, ProgressDialogListener l) {
        if (currActivity != null) {
            if (currActivity instanceof ActivityBase) {
                ((ActivityBase) currActivity).setDialogListener(l, null);
            }
            sendMessage(3, msg);
        }
    }

    public static void setPauseOnScrollListener(AbsListView listView) {
        setPauseOnScrollListener(listView, null);
    }

    public static void showDialog(String title, String msg, IDefaultFooterListener l, Object obj) {
        if (currActivity != null && currActivity instanceof ActivityBase) {
            ((ActivityBase) currActivity).setDialogEventListener(l, obj);
        }

        sendMessage(3100, new String[]{title, msg});
    }

    /**
     * Callback that the dialog listeners receive along with the obj passed to showProgressDialog,
     * for when the progress dialog is cancelled.
     */
    public static interface ProgressDialogListener {
        public abstract void onCancel(Object obj);
    }

    /**
     * Points PATH at the platform's own shared-preferences and database folders, looked up at
     * runtime; each path is taken only when its folder exists and is writable.
     */
    public static class PathConfigurator {
        public static Method sharedPrefsMethod;


        /**
         * Takes the folder that would hold iReader.db; a null file, a missing parent or a
         * non-writable folder leaves PATH.databse_path unchanged.
         */
        public static void initDatabasePath(Context context) {
            File f = context.getDatabasePath("iReader.db");
            if (f == null)// in case this break db
                return;

            f = f.getParentFile();
            if (f == null || !f.isDirectory() || !f.canWrite())
                return;

            PATH.databse_path = f.getAbsolutePath();
            // A trailing slash is added so callers can append file names directly, for example
            // ".../databases" becomes ".../databases/".
            if (!PATH.databse_path.endsWith("/"))
                PATH.databse_path += "/";
        }

        // 反射获取 ContextWrapper.getSharedPrefsFile
        public static boolean isSharedPrefsAvailable() {
            // The reflective lookup result is cached in sharedPrefsMethod, so later calls skip it;
            // each failure type is printed and false is returned.
            if (sharedPrefsMethod != null) {
                return true;
            }
            try {
                Class<?> wrapper = Class.forName("android.content.ContextWrapper");
                sharedPrefsMethod = wrapper.getMethod("getSharedPrefsFile", String.class);
                return true;
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }

        public static void initSharedPrefsPath(Context context) {
            if (sharedPrefsMethod == null)
                return;

            File file = null;
            try {
                // Asks for the file of a preferences name "A" only to learn its folder; the name
                // itself is not used afterwards.
                file = (File) sharedPrefsMethod.invoke(context, "A");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (file == null)
                return;

            file = file.getParentFile();
            // The same writable-folder and trailing-slash rules as initDatabasePath apply to
            // PATH.shared_Prefs.
            if (file == null || !file.isDirectory() || !file.canWrite())
                return;

            PATH.shared_Prefs = file.getAbsolutePath();
            if (!PATH.shared_Prefs.endsWith("/"))
                PATH.shared_Prefs += "/";
        }
    }
}
