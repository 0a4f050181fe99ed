/*
 * Shows the splash view and holds navigation until a set of bit-flagged steps is done, then opens
 * the next screen once. onCreate either exits early (a launcher tap on an existing task, or an
 * already-initialized app receiving a supported intent) or installs the SplashAdView and records
 * in stepFlags the steps to wait for. onAttachedToWindow and a restart in onStart call
 * showPrivacyOrStart, which keeps showing the privacy dialog until its bit is ready and then calls
 * startInitTask. startInitTask creates the SplashAd with the handler and runs a worker thread that
 * rebuilds launchIntent and does one-time setup. All handler messages run through dispatchMessage
 * on the UI thread: 22 updates the ready bits and may hand the ad to the view, and 15 navigates.
 * The context overrides push the application's Resources and ClassLoader into this activity and
 * route service intents through IntentAliasRouter.
 */
package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.ZYToast;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.splash.SplashAd;
import app.download3.PluginAutoDownloader;
import font.FontNameCodec;
import guide.GuideManager;
import app.jump.IntentJumper;
import download.list.DownloadListLoader;
import local.shelf.LocalBookImporter;
import account.AccountTaskBase;
import app.reader.NightModeHelper;
import app.main.NpsDialogHelper;
import app.launch.OnlineNavigator;
import app.permission.PermissionUtils;
import plugin.DictClassLoader;
import privacy.PrivacyDialogHelper;
import app.reader.util.ActivityRecoverState;
import app.reader.util.DbFileStore;
import app.reader.util.FontManager;
import app.intent.IntentAliasRouter;
import splash.SplashAdView;
import statusbar.StatusBarHelper;
import app.util.InfoBarMetrics;
import app.util.StringUtil;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Set;

/**
 * 开屏欢迎页面。
 *
 * 后台初始化任务见 {@link WelcomeActivity#startInitTask()}。
 */
public class WelcomeActivity extends Activity {

    public static final String KEY_NEED_START_BOOKSHELF = "needStartBookShelf";
    /**
     * Static, so it is shared by every instance: onPause sets it to true and onResume sets it back
     * to false.
     */
    public static boolean isPaused;

    /**
     * Each flag is a separate bit, so the flags can be OR-ed into readyFlags and stepFlags and
     * tested with masks.
     */
    public static final int FLAG_INIT_DONE = 0x01;
    public static final int FLAG_LAUNCH_READY = 0x02;
    public static final int FLAG_VIEW_READY = 0x04;
    public static final int FLAG_PRIVACY_DONE = 0x08;

    // readyFlags：已完成的步骤；stepFlags：需要等待的步骤
    public int readyFlags = 0;
    /**
     * stepFlags gets VIEW_READY in onCreate, PRIVACY_DONE there only when the dialog is needed,
     * and LAUNCH_READY in startInitTask, so it ends up as 0x06 or 0x0E.
     */
    public int stepFlags = 0;

    /**
     * Created with no explicit Looper while the activity is being built, so SplashAd, the splash
     * view and the worker thread all have their messages run on this thread through
     * dispatchMessage.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            WelcomeActivity.this.dispatchMessage(msg);
        }
    };

    /**
     * Starts as the intent that opened the activity. The worker in startInitTask replaces it with
     * an intent for the resolved class that carries the original data and extras, and message 15
     * starts that intent.
     */
    public Intent launchIntent;
    public SplashAd initTask;
    /**
     * wasStopped is true from onStop until the next onStart and blocks navigation in message 15.
     * navigated makes message 15 act at most once.
     */
    public boolean wasStopped;
    public boolean navigated;
    public SplashAdView splashView;
    /**
     * Holds the application Resources last pushed into the contexts; getTheme compares against it
     * to detect a change.
     */
    public Resources cachedResources = null;
    /**
     * The mClassLoader field lookup runs once, and it still counts as done when the lookup
     * returned null.
     */
    public boolean classLoaderResolved = false;
    public Field classLoaderField = null;

    /**
     * Clears the global only while it still points here, so an activity that registered itself
     * later is not unset.
     */
    private void clearCurrActivity() {
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
    }

    /**
     * Returns true at once if the target font already exists. Otherwise it clears any old temp
     * file, copies the asset into the cache directory and then renames it into the font directory,
     * so the final name is never a half-written copy. It returns false if the copy reports -1 or
     * anything throws. The font is registered with TypefaceManager and FontManager only when
     * FontManager lacks the name read from the file.
     */
    private boolean copyFontAsset(String assetName, String tempName, String targetName, int type) {
        String fontPath = PATH.getFontDir() + targetName;
        String tempPath = PATH.getCacheDir() + tempName;
        if (FILE.isExist(fontPath)) {
            return true;
        }
        try {
            FILE.delete(tempPath);
            InputStream inputStream = getResources().getAssets().open(assetName);
            if (FILE.copy(inputStream, tempPath) == -1) {
                return false;
            }
            FILE.rename(tempPath, fontPath);
            String fontName = new FontNameCodec().readFontName(fontPath);
            if (!FontManager.getInstance().hasFont(fontName)) {
                TypefaceManager.getInstance().addNewFont(fontPath);
                FontManager.getInstance().putFontOfType(fontName, fontPath, type);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 所有需要等待的步骤都完成后，把开屏广告交给视图。
     */
    private void notifyIfReady() {
        // Masking with stepFlags ignores extra ready bits. Example: stepFlags 0x06 with readyFlags
        // 0x0C gives 0x04, which is not 0x06, so it waits; once message 22 with true arrives,
        // readyFlags is 0x0E, the mask gives 0x06 and the ad is handed over.
        if ((readyFlags & stepFlags) == stepFlags) {
            splashView.setAd(initTask);
        }
    }

    /**
     * The saved version comes from preferences; if that is empty, it comes from the GUIDE_TYPE
     * file, and a non-empty value is copied back into preferences.
     */
    private Class resolveStartupClass() {
        String savedVersion = SPHelper.getInstance().getString("iReader_version", "");
        if (StringUtil.isEmpty(savedVersion)) {
            if (DbFileStore.fileExists(DbFileStore.GUIDE_TYPE)) {
                savedVersion = DbFileStore.readFile(DbFileStore.GUIDE_TYPE);
                if (!StringUtil.isEmpty(savedVersion)) {
                    SPHelper.getInstance().setString("iReader_version", savedVersion);
                }
            }
        }

        // A null version counts as unchanged, but an empty one counts as changed because it does
        // not equal APP_UPDATE_VERSION.
        boolean versionUnchanged = (savedVersion == null || savedVersion.equals(Device.APP_UPDATE_VERSION));
        LOG.I("WelcomeActivity", "handleUserGuide hasShowGuide:" + versionUnchanged);
        // After an update, a supported launch intent only records the new version and shows no
        // guide, so the intent is not interrupted.
        if (!versionUnchanged && IntentJumper.isSupportedIntent(launchIntent)) {
            LOG.I("WelcomeActivity", "handleUserGuide BSUtil.isFromPushOrUri");
            SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
            DbFileStore.writeToFile(DbFileStore.GUIDE_TYPE, Device.APP_UPDATE_VERSION);
        } else if (!versionUnchanged) {
            // Every other changed-version path clears the recover state, records the version in
            // both stores and shows a guide. The default guide is used when the initial login is
            // not OK; otherwise the version guide is used.
            ActivityRecoverState.clearRecoverState();
            if (!Account.getInstance().isInitialLoginOk()) {
                SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
                DbFileStore.writeToFile(DbFileStore.GUIDE_TYPE, Device.APP_UPDATE_VERSION);
                GuideManager.showDefaultGuide();
            } else {
                SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
                DbFileStore.writeToFile(DbFileStore.GUIDE_TYPE, Device.APP_UPDATE_VERSION);
                // Reads back the version written two lines above.
                GuideManager.showGuideForVersion(SPHelper.getInstance().getString("iReader_version", ""));
                SPHelperTemp.getInstance().setBoolean("KEY_INSTALL_CUR_VERSION", false);
            }
        }

        // Whichever branch ran, the result is always ActivityBookShelf.
        Class resolved = ActivityBookShelf.class;
        LOG.I("WelcomeActivity", "handleUserGuide result:" + String.valueOf(resolved));
        return resolved;
    }

    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 15:
                // onStop also removes pending 15 messages. Together with navigated, this means
                // repeated 15 messages (for example a skip and the end of the ad) start only one
                // activity.
                if (!wasStopped && !navigated) {
                    navigated = true;
                    Object target = msg.obj;
                    // Only a non-empty String obj counts as a target page; null, an empty string
                    // or any other type falls back to launchIntent.
                    boolean hasTarget = target != null && (target instanceof String) && !"".equals(target);
                    if (hasTarget) {
                        OnlineNavigator.openPageOrWeb(WelcomeActivity.this, String.valueOf(msg.obj), true, false, 0);
                    } else {
                        ActivityRecoverState.clearIfIntentData(launchIntent);
                        startActivity(launchIntent);
                        overridePendingTransition(R.anim.anim_none, R.anim.anim_none);
                    }
                    // Finishing waits 1000 ms on the application's main handler and happens only
                    // while APP.welcomeActivity is set; setting it to null afterwards stops a
                    // second queued run from finishing again.
                    IreaderApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (APP.welcomeActivity != null) {
                                finish();
                                APP.welcomeActivity = null;
                            }
                        }
                    }, 1000);
                }
                break;
            case 2:
                // The obj is cast directly, so the sender must put a String in it.
                ZYToast.Toast((String) msg.obj);
                break;
            case 22:
                Object isAgree = msg.obj;
                // Only a Boolean true marks launch-ready; any other obj, such as the null sent by
                // the worker's posted runnable, just rechecks the gate.
                if (isAgree != null && (isAgree instanceof Boolean) && (Boolean) isAgree) {
                    readyFlags |= FLAG_LAUNCH_READY;
                }
                notifyIfReady();
                break;
        }
    }

    private void startInitTask() {
        // Later calls (after the privacy dialog, or from onStart after a stop) never start a
        // second SplashAd. If the view already has a skip pending, they navigate right away
        // instead.
        if (initTask != null) {
            if (splashView != null && splashView.skipPending) {
                handler.sendEmptyMessage(15);
            }
            return;
        }
        SPHelper spHelper = SPHelper.getInstance();
        // HAS_STARTED_APP is true exactly when a non-empty version was already saved, that is,
        // before resolveStartupClass writes it on this launch.
        spHelper.setBoolean("HAS_STARTED_APP", !TextUtils.isEmpty(spHelper.getString("iReader_version", "")));
        initTask = new SplashAd(handler);
        // Added to the waited steps before start(), so the gate cannot pass until a message 22
        // carrying true arrives.
        stepFlags |= FLAG_LAUNCH_READY;
        initTask.start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                APP.initAPPOnWelcome();
                Class resolvedActivity = resolveStartupClass();
                Uri launchData = null;
                Bundle launchExtras = null;
                if (launchIntent != null) {
                    launchData = launchIntent.getData();
                    launchExtras = launchIntent.getExtras();
                }
                // The incoming data and extras are copied into an intent for the resolved class.
                launchIntent = new Intent(WelcomeActivity.this, resolvedActivity);
                if (launchData != null) {
                    launchIntent.setData(launchData);
                }
                if (launchExtras != null) {
                    launchIntent.putExtras(launchExtras);
                }
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task
                // and removes the activities above it.
                launchIntent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The view bit is set on the UI thread before the recheck is posted. Both go to the
                // front of the queue so they run ahead of anything already queued.
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        readyFlags |= FLAG_VIEW_READY;
                        Message gate = Message.obtain();
                        gate.what = 22;
                        handler.sendMessageAtFrontOfQueue(gate);
                    }
                });

                LOG.time("welcome start Bookshelf");
                // The rest of this run happens at the lowest thread priority.
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                try {
                    Thread.yield();
                } catch (Throwable ignored) {
                }

                // A pushId extra is parsed as an int and used to cancel the notification with that
                // id.
                if (launchExtras != null && launchExtras.containsKey("pushId")) {
                    int notificationId = Integer.parseInt(launchExtras.getString("pushId"));
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nm.cancel(notificationId);
                }

                AccountTaskBase.onLoginSucceeded();
                // The flags are set whatever copyFontAsset returns, so each font is attempted once
                // per stored flag.
                if (!SPHelperTemp.getInstance().getBoolean("KEY_UZIP_FZYH", false)) {
                    copyFontAsset("FZYouH.ttf", "FZYouH", "FZYouH.ttf", 0);
                    SPHelperTemp.getInstance().setBoolean("KEY_UZIP_FZYH", true);
                }
                if (!SPHelperTemp.getInstance().getBoolean("KEY_UZIP_NotoSerif", false)) {
                    copyFontAsset("Noto Serif.ttf", "Noto Serif", "Noto Serif.ftf", 1);
                    SPHelperTemp.getInstance().setBoolean("KEY_UZIP_NotoSerif", true);
                }
                APP.initOnThread();

                NpsDialogHelper.getInstance().tryShowNps();
                PluginAutoDownloader.startAutoDownload();
                PluginAutoDownloader.scheduleFontDownload();

                Util.isMIUI();
                Util.isFlyme();

                // Runs after the font copies and APP.initOnThread on the same worker, in this
                // order.
                setupSegDict();

                loadDownloadListOnStart();
            }
        }).start();
    }

    /**
     * An existing dictionary is used as it is. Otherwise it is copied from assets, and the path is
     * passed to core only if the copy produced the file; if not, no dictionary path is set.
     */
    private void setupSegDict() {
        String dictTargetPath = PATH.getSegDictPath();
        if (FILE.isExist(dictTargetPath)) {
            LOG.D("dict2", "setDictPath1 dictTargetPath: " + dictTargetPath);
            core.setDictPath(dictTargetPath);
            return;
        }
        FILE.copyAssets("seg_dict.xdb", dictTargetPath);
        if (FILE.isExist(dictTargetPath)) {
            LOG.D("dict2", "setDictPath2 dictTargetPath: " + dictTargetPath);
            core.setDictPath(dictTargetPath);
        }
    }

    /**
     * Only acts when the calling intent has data. A file URI uses its path, a content URI is
     * copied into the sdcard cache, and two fallback parsers are tried when that path is empty.
     * Only a PDF is opened here: it starts the bookshelf and finishes, then returns true. Any
     * other file returns false, so onCreate hands the intent to IntentJumper.
     */
    private boolean handleFileIntent() {
        boolean handled = false;
        Intent callingIntent = getIntent();
        if (callingIntent != null && getIntent().getDataString() != null) {
            Uri fileUri = getIntent().getData();
            Bundle fileExtras = getIntent().getExtras();
            if (fileUri != null) {
                String filePath = "";
                if ("file".equalsIgnoreCase(fileUri.getScheme())) {
                    filePath = fileUri.getPath();
                } else if ("content".equalsIgnoreCase(fileUri.getScheme())) {
                    filePath = Util.parseAndCopyUriFile(this, fileUri, PATH.getSdcardCache());
                }
                if (TextUtils.isEmpty(filePath)) {
                    filePath = Util.parseUriFile(this, fileUri);
                    if (TextUtils.isEmpty(filePath)) {
                        filePath = Util.parseUriByFileProviderRoot(fileUri);
                    }
                }
                if (LocalBookImporter.isPdf(filePath)) {
                    // When launchIntent is set, its data and extras take the place of the calling
                    // intent's.
                    if (launchIntent != null) {
                        fileUri = launchIntent.getData();
                        fileExtras = launchIntent.getExtras();
                    }
                    launchIntent = new Intent(WelcomeActivity.this, ActivityBookShelf.class);
                    if (fileUri != null) {
                        launchIntent.setData(fileUri);
                    }
                    if (fileExtras != null) {
                        launchIntent.putExtras(fileExtras);
                    }
                    launchIntent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(launchIntent);
                    overridePendingTransition(R.anim.anim_none, R.anim.anim_none);
                    finish();
                    handled = true;
                }
            }
        }
        return handled;
    }

    private boolean isLauncherIntent(Intent intent) {
        // A null intent gives an empty action and so returns false. A true result needs both
        // ACTION_MAIN and CATEGORY_LAUNCHER.
        String action = intent == null ? "" : intent.getAction();
        Set<String> categories = intent == null ? null : intent.getCategories();
        return !StringUtil.isEmpty(action)
                && action.equals(Intent.ACTION_MAIN)
                && categories != null
                && categories.contains(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * True only when onCreate marked the privacy step as required and the dialog has not completed
     * it yet.
     */
    private boolean needsPrivacyDialog() {
        return (stepFlags & FLAG_PRIVACY_DONE) == FLAG_PRIVACY_DONE
                && (readyFlags & FLAG_PRIVACY_DONE) != FLAG_PRIVACY_DONE;
    }

    private void initMenuHeights() {
        try {
            // The static heights are filled once, while the head height is still 0; any exception
            // is printed and the fields keep their values.
            if (IMenu.MENU_HEAD_HEI == 0) {
                IMenu.MENU_HEAD_HEI = Util.getStatusBarHeight();
                IMenu.MENU_FOOT_HEI = Util.getBottomStatusHeight(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPrivacyOrStart() {
        if (needsPrivacyDialog()) {
            // Init does not start while the dialog is open. Any answer marks privacy done; a type
            // of 11 is passed as true. The recursive call then finds no dialog needed and goes on
            // to startInitTask.
            PrivacyDialogHelper.showPrivacyDialog(this, new IDefaultFooterListener() {
                @Override
                public void onEvent(int type, Object data) {
                    PrivacyDialogHelper.applyPrivacyChoice(11 == type);
                    readyFlags |= FLAG_PRIVACY_DONE;
                    showPrivacyOrStart();
                }
            });
            return;
        }
        startInitTask();
    }

    private void loadDownloadListOnStart() {
        new DownloadListLoader(null).loadDownloadList(10);
    }

    /**
     * Sets both the generic current-activity pointer and the welcome pointer that message 15
     * checks before finishing.
     */
    private void setCurrentActivity() {
        APP.setCurrActivity(this);
        APP.welcomeActivity = this;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Before super attaches the base context, its outer context is pointed at this activity,
        // and the application's Resources are written into the mResources fields of both the base
        // context and this activity. The same object is cached for getTheme.
        Util.setField(newBase, "mOuterContext", this);
        Util.setFieldAllClass(newBase, "mResources", IreaderApplication.getInstance().getResources());
        Util.setFieldAllClass(this, "mResources", IreaderApplication.getInstance().getResources());
        cachedResources = IreaderApplication.getInstance().getResources();
        super.attachBaseContext(newBase);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        // bindService, startService and stopService all pass the intent through
        // IntentAliasRouter.resolveAliasIntent before the platform sees it.
        return super.bindService(IntentAliasRouter.resolveAliasIntent(this, intent), conn, flags);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is reported as handled and never passed on, so back cannot leave the
        // splash; other keys are dispatched normally.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }

    @Override
    public Context getApplicationContext() {
        return IreaderApplication.getInstance();
    }

    // 让基础 Context 的 mClassLoader 始终指向应用的 ClassLoader
    @Override
    public ClassLoader getClassLoader() {
        // After the one-time lookup, each call replaces the base context's mClassLoader when it is
        // non-null and differs from the application's. Failures are ignored, and the application's
        // loader is returned in every case.
        if (!classLoaderResolved) {
            classLoaderField = Util.getFieldInClass(getBaseContext().getClass(), "mClassLoader");
            classLoaderResolved = true;
        }
        if (classLoaderField != null) {
            try {
                Object current = classLoaderField.get(getBaseContext());
                if (current != null && current != IreaderApplication.getInstance().getClassLoader()) {
                    classLoaderField.set(getBaseContext(), IreaderApplication.getInstance().getClassLoader());
                }
            } catch (Throwable ignored) {
            }
        }
        return IreaderApplication.getInstance().getClassLoader();
    }

    @Override
    public Resources getResources() {
        // Whenever super returns a different Resources object, the application's Resources are
        // written back into both contexts. The application's Resources are returned in every case.
        Resources appResources = IreaderApplication.getInstance().getResources();
        if (super.getResources() != appResources) {
            Util.setFieldAllClass(getBaseContext(), "mResources", appResources);
            Util.setFieldAllClass(this, "mResources", appResources);
        }
        if (getClassLoader().getClass() == DictClassLoader.class) {
            appResources.getClass();
        }
        return appResources;
    }

    @Override
    public Object getSystemService(String name) {
        // The layout inflater gets its mContext field set to this activity before it is returned;
        // other services pass straight through.
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            LayoutInflater inflater = (LayoutInflater) super.getSystemService(name);
            inflater.cloneInContext(this);
            Util.setField(inflater, "mContext", this);
            return inflater;
        }
        return super.getSystemService(name);
    }

    @Override
    public Resources.Theme getTheme() {
        // Synchronized so that concurrent callers do not swap resources at the same time. When the
        // application Resources differ from the cached ones, they are installed and the mTheme
        // fields are set to null, so super.getTheme builds a new theme from the new Resources. A
        // null Resources leaves everything as it is.
        synchronized (this) {
            Resources appResources = IreaderApplication.getInstance().getResources();
            if (appResources != null && cachedResources != appResources) {
                cachedResources = appResources;
                Util.setFieldAllClass(getBaseContext(), "mResources", appResources);
                Util.setFieldAllClass(getBaseContext(), "mTheme", null);
                Util.setFieldAllClass(this, "mResources", appResources);
                Util.setField(this, "mTheme", null);
            }
            return super.getTheme();
        }
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An intent handled by the "already started" shortcut in onCreate has no splash to start.
        if (splashView != null) {
            showPrivacyOrStart();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the first window uses it.
        setTheme(R.style.welcome_style_onCreate);
        super.onCreate(savedInstanceState);
        // A launcher tap that only brought an existing task to the front finishes at once and
        // leaves that task as it was.
        if (getIntent() != null
                && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0
                && isLauncherIntent(getIntent())) {
            finish();
            return;
        }
        // When the app is already initialized, a supported intent skips the splash. splashView
        // stays null, so onAttachedToWindow starts nothing.
        if (APP.isInited() && IntentJumper.isSupportedIntent(getIntent())) {
            boolean processed = handleFileIntent();
            if (processed) {
                return;
            }
            IntentJumper.handleIntent(this, getIntent());
            finish();
            return;
        }
        setCurrentActivity();
        splashView = new SplashAdView(this, handler);
        setContentView(splashView);
        wasStopped = false;
        launchIntent = getIntent();

        StatusBarHelper.updateStatusBarMode(this, true);
        // The view step is always waited for; the privacy step is waited for only when the dialog
        // must be shown.
        stepFlags |= FLAG_VIEW_READY;
        if (PrivacyDialogHelper.shouldShowPrivacyDialog()) {
            stepFlags |= FLAG_PRIVACY_DONE;
        }
        InfoBarMetrics.attachTo(getWindow(), splashView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearCurrActivity();
    }

    @Override
    public void onPause() {
        LOG.E("splash", "welcome onPause");
        isPaused = true;
        initMenuHeights();
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        NightModeHelper.reset();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        setCurrentActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        setCurrentActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        setCurrentActivity();
        // Runs only on a return after onStop. With no ungranted permissions the start flow is
        // resumed; otherwise the rationale dialog is shown, unless the privacy dialog is still
        // pending.
        if (wasStopped) {
            wasStopped = false;
            String[] denied = PermissionUtils.getUngrantedPermissions(PermissionUtils.NO_PERMISSIONS);
            if (denied == null || denied.length == 0) {
                showPrivacyOrStart();
            } else if (!needsPrivacyDialog()) {
                PermissionUtils.showPermissionRationaleDialog(denied, null);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        wasStopped = true;
        // Drops any queued navigation so the next screen is not started while this activity is in
        // the background.
        handler.removeMessages(15);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // getNavigationBarColor exists from API 21, so older versions skip recording the window's
        // color as the default.
        if (hasFocus && Build.VERSION.SDK_INT >= 21) {
            SystemBarUtil.setDefaultNavigationBarColor(getWindow().getNavigationBarColor());
        }
    }

    public boolean isWasStopped() {
        return wasStopped;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Before starting, broadcasts a "startActivity" action through ActionManager. It carries
        // the intent's extras and whether the intent names an explicit component.
        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtras(intent);
        boolean hasComponent = intent.getComponent() != null;
        broadcastIntent.putExtra("hasComponent", hasComponent);
        broadcastIntent.setAction("startActivity");
        ActionManager.sendBroadcast(broadcastIntent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public ComponentName startService(Intent intent) {
        return super.startService(IntentAliasRouter.resolveAliasIntent(this, intent));
    }

    @Override
    public boolean stopService(Intent intent) {
        return super.stopService(IntentAliasRouter.resolveAliasIntent(this, intent));
    }
}
