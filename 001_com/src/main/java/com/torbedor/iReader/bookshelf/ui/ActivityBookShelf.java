/*
 * Hosts the main bookshelf screen. onCreate builds a root layout in code, starts the main tab
 * fragment inside it through the cover fragment manager, and wires up the play-state listener and
 * home-key receiver that onDestroy later releases. Incoming intents may end the process, open a
 * web fragment or switch tabs through navigateTo. A static weak reference keeps one live instance
 * by finishing any older one. Handler work goes to the top fragment's handler when there is one,
 * and back presses reach fragments first, before the two-press exit logic runs.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.BroadcastReceiver.HomeKeyEventReceiver;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;

import app.alarm.AlarmChannelManager;
import app.download.DownloadAttCache;
import exit.ExitHelper;
import host.ContentHost;
import hotfix.HotfixManager;
import app.jump.IntentJumper;
import app.main.AppServiceHandler;
import app.main.MainTabs;
import push.PushHelper;
import readlog.ReadLogListener;
import app.reader.util.ActivityRecoverState;
import statusbar.StatusBarHelper;
import task.PendingTaskRunner;
import app.util.StringUtil;
import app.voice3.VoiceNotifier;

import java.lang.ref.WeakReference;

public class ActivityBookShelf extends ActivityBase implements ContentHost{
    public View statusBarView;
    public MainTabFragment mainTabFragment;
    public NightAnimateMainTabFrameLayout rootLayout;
    public BroadcastReceiver homeKeyReceiver;
    public PlayStateListener playStateListener;
    /**
     * Counts back presses that fell through to the exit logic; exitRunnable sets it back to 0
     * after one second, and every pause also resets it.
     */
    public int backPressCount;
    /**
     * Makes the push setup in onPostResume run once per instance, while the rest of that delayed
     * task runs on every resume.
     */
    public boolean postResumeDone = false;
    public Runnable exitRunnable;
    public static boolean isShowing = false;
    /**
     * Weak reference to the newest shelf instance. onCreate finishes any older instance it still
     * points at, and onDestroy clears it only when it points at the instance being destroyed.
     */
    public static WeakReference<ActivityBase> activityRef;

    /**
     * Play-state callback registered with PluginRely in onCreate; every hook is empty except
     * onPlayerStateChanged.
     */
    public class PlayStateListener implements PluginRely.OnPlayStateChangedListener {
        public PlayStateListener() {
            super();
        }

        public void cancel(int what, int extra) {
        }

        public void loadFeeTasker(Bundle bundle) {
        }

        public void loadPlayTasker(int what, int extra) {
        }

        public void loadPlayTaskerFinish(Bundle bundle) {
        }

        public void onBufferingProgressChanged(Bundle bundle, int progress) {
        }

        public void onMediaError(int what, int extra, Exception e) {
        }

        public void onMediaParepared(Bundle bundle, int state) {
        }

        public void onPlayPositionChanged(Bundle bundle, int position) {
        }

        public void onPlayerStateChanged(Bundle bundle, int state) {
            // Only state 3 with a non-null bundle is handled. The album type and book id are saved
            // to temp preferences, and the floating play view is added when it is missing or has
            // no parent.
            if(state == 3 && bundle != null) {
                int albumType = bundle.getInt("mType");
                int bookId = bundle.getInt("mBookId");
                SPHelperTemp.getInstance().setInt("SP_TING_LAST_ALBUM_TYPE", albumType);
                SPHelperTemp.getInstance().setInt("SP_TING_LAST_TASK_BOOKID", bookId);
                if(ActivityBookShelf.this.mPlayFloatView == null || ActivityBookShelf.this.mPlayFloatView.getParent() == null) {
                    ActivityBookShelf.this.addFloatView(false);
                }
            }
        }
    }

    public ActivityBookShelf() {
        super();
        // The runnable only zeroes the back-press counter; posting it with a delay opens a
        // one-second window for the second press.
        this.exitRunnable = new Runnable() {
            public void run() {
                ActivityBookShelf.this.backPressCount = 0;
            }
        };
        this.homeKeyReceiver = new HomeKeyEventReceiver();
    }

    private void addPlayStateCallback() {
        this.playStateListener = new PlayStateListener();
        PluginRely.addPlayStateCallback(this.playStateListener);
    }

    private void convertToOpaque() {
        Util.convertActivityFromTranslucent(this);
    }

    /**
     * The first press shows the exit toast and schedules the counter reset 1000 ms later. A second
     * press before that reset cancels it, exits the app and clears the ExitHelper listener and
     * callback. Example: presses at 0 ms and 600 ms exit; presses at 0 ms and 1500 ms only show
     * the toast twice.
     */
    private void handleBackExit() {
        ++this.backPressCount;
        if(this.backPressCount == 1) {
            APP.showToast(R.string.app_exist);
            this.getHandler().postDelayed(this.exitRunnable, 1000);
            return;
        }
        this.getHandler().removeCallbacks(this.exitRunnable);
        APP.onAppExit();
        ExitHelper.getInstance().setListener(null);
        ExitHelper.getInstance().setCallback(null);
    }

    /**
     * Stores the current version under the task key, then picks the alarm channel flag from the
     * oldUsrAndFirstShow bits and from whether the stored iReader_version matches the current
     * version. With both low bits set the flag is "N". On a version mismatch, a good initial login
     * stores 1 and gives "Y"; otherwise it gives "N". On a match, flags of 0 or with bit 0 set
     * give "N", while values such as 2 skip initChannel. enable is called in every case.
     */
    private void handleVersionUpgrade() {
        if(!SPHelper.getInstance().getString("iReader_version_task_use", "").equals(Device.APP_UPDATE_VERSION)) {
            SPHelper.getInstance().setString("iReader_version_task_use", Device.APP_UPDATE_VERSION);
        }
        boolean nativeVersionLast = false;
        int firstShowFlags = 0;
        if(SPHelper.getInstance().getString("iReader_version", "").equals(Device.APP_UPDATE_VERSION)) {
            nativeVersionLast = true;
        }

        firstShowFlags = SPHelperTemp.getInstance().getInt("oldUsrAndFirstShow", 0);
        int lowBits = firstShowFlags & 3;
        if(lowBits == 3) {
            AlarmChannelManager.getInstance().initChannel(this.getApplicationContext(), new AppServiceHandler(), "N");
        }
        else {
            if(!nativeVersionLast) {
                if(Account.getInstance().isInitialLoginOk()) {
                    SPHelperTemp.getInstance().setInt("oldUsrAndFirstShow", 1);
                    AlarmChannelManager.getInstance().initChannel(this.getApplicationContext(), new AppServiceHandler(), "Y");
                }
                else {
                    AlarmChannelManager.getInstance().initChannel(this.getApplicationContext(), new AppServiceHandler(), "N");
                }
            }
            else if(firstShowFlags == 0) {
                AlarmChannelManager.getInstance().initChannel(this.getApplicationContext(), new AppServiceHandler(), "N");
            }
            else if(lowBits == 3) {
                AlarmChannelManager.getInstance().initChannel(this.getApplicationContext(), new AppServiceHandler(), "N");
            }
            else if((firstShowFlags & 1) == 1) {
                AlarmChannelManager.getInstance().initChannel(this.getApplicationContext(), new AppServiceHandler(), "N");
            }
        }

        AlarmChannelManager.getInstance().enable();
    }

    private void initView() {
        LOG.time("ActivityBookshelf initView");
        this.mainTabFragment = new MainTabFragment();
        // navigateToWithExtras does nothing until mainTabFragment is set here.
        this.getCoverFragmentManager().startFragment(this.mainTabFragment, this.rootLayout);
        // The run counter moves from 0 to 1 and from 1 to 2, and stays unchanged at 2 or above, so
        // it saturates at 2.
        int runCount = SPHelper.getInstance().getInt(CONSTANT.IREADER_RUN_TIMES, 0);
        if(runCount == 1) {
            SPHelper.getInstance().setInt(CONSTANT.IREADER_RUN_TIMES, 2);
        }
        else if(runCount == 0) {
            SPHelper.getInstance().setInt(CONSTANT.IREADER_RUN_TIMES, 1);
        }
        this.handleVersionUpgrade();
    }

    public boolean isEnableGuesture() {
        return false;
    }

    public void navigateTo(int tabIndex) {
        this.navigateToWithExtras(tabIndex, null);
    }

    /**
     * Ignores indexes outside the tab list from MainTabs.buildTabs, such as -1, and calls made
     * before the main tab fragment exists. Extras go to the fragment's handler as message 920041,
     * sent after selectTab has been called.
     */
    public void navigateToWithExtras(int tabIndex, Bundle extras) {
        if(tabIndex >= 0 && tabIndex < MainTabs.buildTabs().size() && this.mainTabFragment != null) {
            this.mainTabFragment.selectTab(tabIndex);
            if(extras != null) {
                Message msg = Message.obtain();
                msg.what = 920041;
                msg.obj = extras;
                this.mainTabFragment.getHandler().sendMessage(msg);
            }
        }
    }

    private void onCreateExtra() {
    }

    /**
     * A logged-in account with no phone number is logged out here, before the views are built.
     */
    private void refreshAccountIfNeeded() {
        if(PluginRely.isLoginSuccess()) {
            if(StringUtil.isEmpty(Account.getInstance().getPhone())) {
                Account.getInstance().logout();
            }
        }
    }

    /**
     * Listens for the system close-dialogs broadcast, which the home key also sends; a
     * registration failure is only printed.
     */
    private void registerHomeKeyReceiver() {
        try {
            IntentFilter filter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            this.registerReceiver(this.homeKeyReceiver, filter);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check lets onDestroy run after an onCreate that returned early on isExit without
     * registering the listener.
     */
    private void releasePlayStateCallback() {
        if(this.playStateListener != null) {
            PluginRely.removePlayStateCallback(this.playStateListener);
            this.playStateListener = null;
        }
    }

    /**
     * Unregistering a receiver that was never registered throws, as happens after the early isExit
     * return in onCreate; the exception is caught and printed.
     */
    private void unregisterHomeKeyReceiver() {
        try {
            this.unregisterReceiver(this.homeKeyReceiver);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void updateStatusBar(int curtab) {
        if(this.statusBarView == null) {
            return;
        }
        // Does nothing until a status bar view has been assigned; the background always comes from
        // the current theme.
        this.statusBarView.setBackgroundDrawable(ThemeUtil.getStatusBarBackground());
    }

    @Override
    public ViewGroup getContentView() {
        return this.rootLayout;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // mControl gets the key first; the event reaches the default dispatch only when mControl
        // is null or does not consume it.
        return this.mControl == null || !this.mControl.dispathKey(event) ? super.dispatchKeyEvent(event) : true;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    public CoverFragmentManager getCoverFragmentManager() {
        return this.mFragmentManager;
    }

    /**
     * Returns the top fragment's handler whenever a fragment is on top, so delayed posts such as
     * exitRunnable go there. Otherwise it falls back to the activity's own handler.
     */
    public Handler getHandler() {
        if(this.getCoverFragmentManager() == null || this.getCoverFragmentManager().getTopFragment() == null) {
            return super.getHandler();
        }
        return this.getCoverFragmentManager().getTopFragment().getHandler();
    }

    /**
     * Message 910029 carries a Boolean that starts the night-mode shadow animation; every other
     * message goes to the base handler.
     */
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        if(msg.what != 910029) {
            handled = false;
        }
        else {
            // night mode switch animation
            this.getNightShadowView().startNightAnim(((Boolean) msg.obj).booleanValue());
        }

        if(handled) {
            return handled;
        }
        return super.handleMessage(msg);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The download attachment cache is saved on every back press. Fragments get the press first,
     * and the exit logic runs only when none of them consumes it.
     */
    public void onBackPressed() {
        DownloadAttCache.getInstance().saveCache();
        if(this.getCoverFragmentManager() == null || !this.getCoverFragmentManager().onBackPress()) {
            this.handleBackExit();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        LOG.E("LOG", "onActivityCreate " + this);
        LOG.time("ActivityBookshelf onCreate");
        super.onCreate(savedInstanceState);
        // Launches flagged fromActivityWeb convert the window to opaque right away.
        if(this.getIntent().getBooleanExtra("fromActivityWeb", false)) {
            this.convertToOpaque();
        }

        ActivityBookShelf.isShowing = true;
        LOG.time("ActivityBookshelf NightAnimateMainTabFrameLayout1");
        this.rootLayout = new NightAnimateMainTabFrameLayout(this);
        this.rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LOG.time("ActivityBookshelf NightAnimateMainTabFrameLayout2");
        this.setContentView(this.rootLayout);
        LOG.time("ActivityBookshelf setContentView");
        // The welcome screen is closed 20 ms after the root layout reports a complete draw, so it
        // stays up until the shelf has drawn.
        this.rootLayout.setOnCompleteDrawListener(new NightAnimateMainTabFrameLayout.OnCompleteDrawListener() {
            public void onCompleteDraw() {
                ActivityBookShelf.this.rootLayout.postDelayed(new Runnable() {
                    public void run() {
                        ActivityBookShelf.this.closeWelcomeActivity();
                    }
                }, 20);
            }
        });
        APP.isStartBookShelf = true;
        Intent intent = this.getIntent();
        // The open event carries the account auth query and the device URL, joined by "&".
        StringBuilder openParams = new StringBuilder().append(Account.getInstance().getAuthQueryForMode()).append("&");
        BEvent.event("open", openParams.append(Device.getUrl()).toString());
        // An isExit launch finishes at once and kills the process on the next handler turn. It
        // returns before views, listeners and receivers are set up.
        if(intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("isExit")) {
            this.finish();
            this.getHandler().post(new Runnable() {
                public void run() {
                    APP.killProcessWhenExit();
                }
            });
            return;
        }
        // 1024 is the window fullscreen flag; clearing it lets the status bar show.
        this.getWindow().clearFlags(1024);
        this.refreshAccountIfNeeded();
        this.initView();
        this.onCreateExtra();
        // Finishes any older shelf instance still held so that only this one stays alive, then
        // takes over the static reference.
        if(activityRef != null && activityRef.get() != null && activityRef.get() != this) {
            activityRef.get().finish();
        }

        activityRef = new WeakReference<>(this);
        LOG.time("ActivityBookshelf onCreate end");
        ActivityWeb.onBookShelfCreated();
        this.addPlayStateCallback();
        this.registerHomeKeyReceiver();
    }

    public void onDestroy() {
        VoiceNotifier.getInstance().dismiss();
        super.onDestroy();
        // Clears the reference only while it still points here, so a newer instance that was
        // created first is not dropped.
        if(activityRef != null && activityRef.get() == this) {
            activityRef = null;
        }
        this.releasePlayStateCallback();
        this.unregisterHomeKeyReceiver();
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        // The held intent and mHasNewIntent are updated before the intent is acted on.
        this.mHasNewIntent = true;
        if(intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            if(extras.getBoolean("isExit")) {
                this.finish();
                this.getHandler().post(new Runnable() {
                    public void run() {
                        APP.killProcessWhenExit();
                    }
                });
                return;
            }

            // isOnline opens a web fragment, built from the extras, on top of the current stack.
            if(extras.getBoolean("isOnline", false)) {
                this.getCoverFragmentManager().startFragment(WebFragment.newInstance(extras));
            }
        }

        StatusBarHelper.updateStatusBarMode(this, true);
        this.closeWelcomeActivity();
        APP.setCurrActivity(this);
        IntentJumper.handleIntent(this, intent);
        if(intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            // Without changeMode, a navPosition of 0 or more clears the fragment stack and
            // switches tab. clearTop animates when either clearTopWithoutAnimation or
            // actionLoginAfterBottomNavi is set.
            if(!extras.getBoolean("changeMode", false)) {
                int navPosition = extras.getInt("navPosition", -1);
                if(navPosition > -1) {
                    boolean clearTop = extras.getBoolean("clearTopWithoutAnimation", false);
                    boolean actionLoginBottom = extras.getBoolean("actionLoginAfterBottomNavi", false);
                    boolean animation = false;
                    if(!clearTop && !actionLoginBottom) {
                        animation = false;
                    }
                    else {
                        animation = true;
                    }
                    this.getCoverFragmentManager().clearTop(animation);
                    // More than one extra means something besides navPosition came along, so the
                    // whole bundle is forwarded. A bundle holding only navPosition=2 just selects
                    // tab 2.
                    if(extras.size() > 1) {
                        this.navigateToWithExtras(navPosition, extras);
                    }
                    else {
                        this.navigateTo(navPosition);
                    }
                    // Login starts after the tab switch when actionLoginAfterBottomNavi is set.
                    if(actionLoginBottom) {
                        PluginRely.login(this);
                    }
                }
            }
            else {
                // A changeMode intent clears the stack with animation and resets the tabs.
                this.getCoverFragmentManager().clearTop(true);
                this.mainTabFragment.resetTabs();
            }
        }
    }

    public void onNightChanged() {
        super.onNightChanged();
        StatusBarHelper.updateStatusBarMode(this, true);
        // Any Throwable while repainting the night shadow view is swallowed.
        try {
            View view = (View)this.getNightShadowView();
            if(view != null) {
                view.invalidate();
            }
        }
        catch(Throwable e) {
        }
    }

    /**
     * Pausing converts the window to opaque and drops any pending exit window, so a press before
     * the pause and one after the resume never combine into an exit.
     */
    public void onPause() {
        super.onPause();
        this.convertToOpaque();
        this.backPressCount = 0;
        this.getHandler().removeCallbacks(this.exitRunnable);
    }

    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Null saved state means a fresh creation rather than a restore. A clipboard jump is tried
        // first, the launch intent is handled only if no jump took place, and then the app is
        // marked as started.
        if(savedInstanceState == null) {
            if(!IntentJumper.checkClipboardJump(this)) {
                IntentJumper.handleIntent(this, this.getIntent());
            }

            SPHelper.getInstance().setBoolean("HAS_STARTED_APP", true);
        }

        // The read-log event fires two seconds after creation, on the handler current at that
        // moment.
        this.getHandler().postDelayed(new Runnable() {
            public void run() {
                ReadLogListener.onEvent("\u542f\u52a8APP");
            }
        }, 2000);
        ActivityRecoverState.restoreRecoverState();
    }

    public void onPostResume() {
        super.onPostResume();
        // Runs 800 ms after each resume on mHandler. Push startup and channel reporting happen
        // once per instance, while pending tasks and hotfixes are checked every time.
        this.mHandler.postDelayed(new Runnable() {
            public void run() {
                if(!ActivityBookShelf.this.postResumeDone) {
                    PushHelper.onAppStart2(ActivityBookShelf.this);
                    PushHelper.onChannelChanged(ActivityBookShelf.this, Device.channel);
                    ActivityBookShelf.this.postResumeDone = true;
                }

                PendingTaskRunner.getInstance().run(APP.getAppContext());
                HotfixManager.applyPendingHotfix();
            }
        }, 800);
    }

    public void onResume() {
        super.onResume();
        // The screen filter service starts on each resume while the protect-eyes reading option is
        // on.
        if(ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            ScreenFilterService.start(this);
        }

        this.alertSdcard();
    }

    public void onThemeChanged(boolean change) {
        super.onThemeChanged(change);
        this.updateStatusBar(MainTabs.currentTab);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Publishes this activity to PluginRely only when no live shelf activity is registered there,
     * so an existing live one is kept.
     */
    public void setCurrAcvitity() {
        super.setCurrAcvitity();
        WeakReference<ActivityBookShelf> activity = PluginRely.sActivityBookshelf;
        if(activity == null || activity.get() == null) {
            PluginRely.sActivityBookshelf = new WeakReference<>(this);
        }
    }

    /**
     * Each launch converts the window to opaque first; startActivityForResult does the same.
     */
    public void startActivity(Intent intent) {
        this.convertToOpaque();
        super.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        this.convertToOpaque();
        super.startActivityForResult(intent, requestCode);
    }
}
