/*
 * A base for the app's activities: it hands lifecycle calls, key and touch events, back presses
 * and activity results first to a CoverFragmentManager, and sends explicit activity starts through
 * PageRouter and service intents through IntentAliasRouter. It keeps app-wide state in APP up to
 * date: the current activity, portrait and multi-window flags, the app lock runnable and a pending
 * re-download book. It also swaps in the application's Resources and ClassLoader, and manages
 * progress and alert dialogs, a night shadow overlay, a floating play view and a keep-screen-on
 * timer. onCreate registers the night observer, the play receiver and, for reading pages, a layout
 * listener. onDestroy undoes each of these, while onResume and onPause add and remove the float
 * view. Subclasses customise the behaviour by overriding hooks such as getBottomView, getTopView,
 * isReadingPage and isSupportNight.
 */
package com.torbedor.iReader.app.ui;

import app.reader.notes.BookSession;
import app.util.NavigationBarUtil;
import app.util.StorageUtils;
import app.intent.IntentAliasRouter;
import app.main.MainTabs;
import app.reader.NightModeHelper;
import app.valvivio.OnlineDownloadManager;
import app.page.PageRouter;
import app.permission.PermissionUtils;
import app.observable.PlayFloatManager;
import privacy.PrivacyDialogHelper;
import statusbar.StatusBarHelper;
import app.toolbar.ToolbarHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Plug.ILifeCycle;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.listener.NightAnimationInterface;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.ui.view.PlayFloatView;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.theme.base.ThemeFragmentActivity;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The many boolean hooks below return fixed defaults. Subclasses override them to opt out of night
 * overlays, gestures, translucent bars or the lock-screen redirect, so any change to a default
 * affects every activity that does not override it.
 */
public abstract class ActivityBase extends ThemeFragmentActivity implements CoverFragmentManager.CoverFragmentManagerDelegate, GlobalObserver.NightChangeObserver, Handler.Callback, IToolbar {
    public static final String TAG = "ActivityBase";

    /**
     * This helper is built with this activity as all three arguments, so messages reach
     * handleMessage and then onHandleMessage. getHandler falls back to its handler when no top
     * fragment has one, and onDestroy calls its onDestroy.
     */
    public HandlerMessageHelper<ActivityBase> mHandlerMessageHelper = new HandlerMessageHelper<ActivityBase>(this, this, this);
    public ProgressDialogHelper mProgressDialogHelper;
    public AlertDialogController mAlertDialog;
    public ListDialogHelper mListDialogHelper;
    /**
     * In the shown code this is only ever cleared, in onResume, and is logged there beside the
     * activity.
     */
    public boolean mHasNewIntent = false;
    public Object mDialogParam;
    /**
     * Set to true in onStop, and reset to false in onStart and again in onDestroy. isStoped
     * returns it.
     */
    public boolean mIsStoped;
    /**
     * This is static, so one timestamp is shared by all instances. It is rewritten with the
     * wall-clock time in onCreate, onResume, onPause and onStop, so it holds the last of these
     * steps taken by any activity.
     */
    public static long mCurrentTime = 0;
    /**
     * Created at field-init time with this as the delegate. getCoverFragmentManager returns it, so
     * the null checks on that getter always pass for this class.
     */
    public CoverFragmentManager mFragmentManager = new CoverFragmentManager(this);
    public WindowControl mControl;
    public Handler mHandler;
    /**
     * Read from the launch extra "startShelef" in onCreate. When it is true, onPostCreate turns
     * off gestures, and finish opens ActivityBookShelf before closing and then clears the flag.
     */
    public boolean isNeedStartBookShelf;
    public ILifeCycle mLifeCycle;
    /**
     * When true, both restScreenOn and mOffScreenRunnable return early, so the keep-screen-on flag
     * is left as it is.
     */
    public boolean mForceScreenOn;
    /**
     * Milliseconds that restScreenOn subtracts from the configured light-up time before it
     * schedules the screen-off runnable.
     */
    public int mScreenTimeOut;
    /**
     * Tracks whether FLAG_KEEP_SCREEN_ON was last added (setScreenOn) or cleared (offScreenOn), so
     * restScreenOn adds the flag only when it is not already set.
     */
    public boolean mIsScreenOn;
    public boolean mSetWriteSetting;
    /**
     * Computed once in onPostCreate. onNightChanged checks it before it creates or recolours the
     * night overlay.
     */
    public boolean mIsSupportNight;
    public NightAnimationInterface mNightShadowView;
    public boolean mIsDisableExitAnim;
    /**
     * Intent extra key. Its boolean value is copied into mIsDisableExitAnim during onCreate, and
     * defaults to false when the extra is absent.
     */
    public static final String DISABLE_EXIT_ANIM = "disable_exit_anim";
    /**
     * 2 h × 60 min × 60 s × 1000 ms = 7,200,000 ms.
     */
    public static final long SHOW_AD_INTERVAL = 2 * 60 * 60 * 1000;
    public ZYToolbar mToolbar;

    /**
     * Used as the button listener for the storage dialogs in alertSdcard: whichever button is
     * pressed, the app exits through APP.onAppExit.
     */
    public IDefaultFooterListener mExitListener = new IDefaultFooterListener() {
        @Override
        public void onEvent(int which, Object obj) {
            APP.onAppExit();
        }

    };

    /**
     * Both fields are set only when isReadingPage is true. onDestroy removes the layout listener
     * from this same observer, but only if it is still alive.
     */
    public ViewTreeObserver mViewTreeObserver;
    public ViewGroup mDecorView;
    /**
     * 30 × 1000 = 30,000 ms. dealWithRefreshReadTime compares the time since mStartOpenBookTime
     * against this value.
     */
    public static final long READ_REFRESH_INTERVAL = 30 * 1000;
    public long mStartOpenBookTime;

    @Override
    public void attachBaseContext(Context newBase) {
        Util.setField(newBase, "mOuterContext", this);

        Util.setFieldAllClass(newBase, "mResources", IreaderApplication.getInstance()
                .getResources());
        Util.setFieldAllClass(this, "mResources", IreaderApplication.getInstance().getResources());
        mMyResources = IreaderApplication.getInstance().getResources();
        super.attachBaseContext(newBase);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        service = IntentAliasRouter.resolveAliasIntent(this, service);
        return super.bindService(service, conn, flags);
    }


    /**
     * A hook that the layout listener calls after each pass, once the bottom and top views have
     * been shifted. The default does nothing.
     */
    public void onGlobalLayoutChanged(View decorView) {
    }

    /**
     * Runs on every global layout pass for reading pages, and once from onResume for all pages. It
     * returns at once when mDecorView is null, which is the case whenever isReadingPage returned
     * false in onCreate. It shifts subclass-supplied views off the navigation bar and below the
     * status bar.
     */
    public ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            View decorView = mDecorView;
            if (decorView == null)
                return;

            ArrayList<View> bottomViews = getBottomView();
            // Bottom views are adjusted only when a navigationBarBackground view exists in the
            // decor. Before Lollipop, they are also adjusted when Util reports a navigation bar
            // height above zero.
            if (bottomViews != null) {
                View navigationBarBg = mDecorView.findViewById(android.R.id.navigationBarBackground);
                boolean supportNavigationBarBackground = navigationBarBg != null;
                int navigationHeight = 0;
                // Fallback for devices before Lollipop that have no system background view: the
                // bar height comes from Util, and zero means there is no bar to avoid.
                if (!supportNavigationBarBackground && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    navigationHeight = Util.getNavigationBarHeight(ActivityBase.this);
                    supportNavigationBarBackground = navigationHeight > 0;
                }
                if (supportNavigationBarBackground) {
                    boolean isSupportNavigationColor = true;
                    if (navigationBarBg != null) {
                        isSupportNavigationColor = true;
                    } else {
                        isSupportNavigationColor = NavigationBarUtil.isSupportNavigationColor(ActivityBase.this);
                    }
                    for (int i = 0; i < bottomViews.size(); i++) {
                        View bottomView = bottomViews.get(i);
                        if (bottomView == null)
                            continue;

                        int bottomViewBottom = bottomView.getBottom();
                        int parentViewBottom = ((View) bottomView.getParent()).getBottom();
                        if (navigationBarBg != null) {
                            int navigationBarTop = navigationBarBg.getTop();
                            // The view's bottom is aligned to whichever is higher, the nav bar top
                            // or the parent's bottom. For example, with a nav bar top of 1800, a
                            // parent bottom of 1920 and a view bottom of 1920, delta is 1800 and
                            // the view moves by -120. A zero on either side skips the move.
                            int delta = Math.min(navigationBarTop, parentViewBottom);
                            if (bottomViewBottom != 0 && delta != 0)
                                bottomView.offsetTopAndBottom(delta - bottomViewBottom);
                        } else {
                            // Without a system nav-bar view, a view that sits flush with both its
                            // parent's bottom and the decor's bottom is lifted by the bar height.
                            // If nav colouring is unsupported and the view ends above its parent's
                            // bottom, it is pushed down by that height instead.
                            if (isSupportNavigationColor && (parentViewBottom == bottomViewBottom && mDecorView.getBottom() == bottomViewBottom)) {
                                bottomView.offsetTopAndBottom(-navigationHeight);
                            } else if (!isSupportNavigationColor && parentViewBottom > bottomViewBottom) {
                                bottomView.offsetTopAndBottom(navigationHeight);
                            }
                        }
                    }
                }
            }

            // Only a visible statusBarBackground view triggers top adjustment. Each top view is
            // moved down so that its on-screen top is at least the status bar's bottom, and it is
            // never moved up. For example, with a status bottom of 72 and rect.top of 0 the offset
            // is 72, and with rect.top of 100 the offset is 0.
            View statusBarBg = mDecorView.findViewById(android.R.id.statusBarBackground);
            ArrayList<View> topViews = getTopView();
            if (statusBarBg != null && statusBarBg.getVisibility() == View.VISIBLE && topViews != null) {
                Rect rect = new Rect();
                for (int i = 0; i < topViews.size(); i++) {
                    View topView = topViews.get(i);
                    if (topView == null)
                        continue;
                    topView.getGlobalVisibleRect(rect);
                    int delta = rect.top;
                    topView.offsetTopAndBottom(Math.max(statusBarBg.getBottom(), delta) - delta);
                }
            }
            onGlobalLayoutChanged(mDecorView);
        }
    };

    /**
     * Subclasses return the views to keep clear of the navigation bar. A null return skips the
     * whole bottom-adjustment step, and null entries are skipped one by one.
     */
    public ArrayList<View> getBottomView() {
        return null;
    }

    /**
     * Subclasses return the views to keep below the status bar. A null return skips the
     * top-adjustment step.
     */
    public ArrayList<View> getTopView() {
        return null;
    }

    /**
     * Clears APP's current activity only if it still points at this instance, so an activity that
     * has already become current is not wiped out when an older one is destroyed.
     */
    private void clearCurrActivity() {
        if (APP.getCurrActivity() == this)
            APP.setCurrActivity(null);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        LOG.I(TAG, "onConfigurationChanged");
        if (getCoverFragmentManager() != null) {
            BaseFragment fragment = getCoverFragmentManager().getTopFragment();
            if (fragment != null) {
                fragment.onConfigurationChanged(newConfig);
            }
        }
        super.onConfigurationChanged(newConfig);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                APP.isInMultiWindowBottom = isInMultiWindowBottom();
            }
        }, 200);
        if (APP.isInMultiWindowMode)
            tryDismissDialog();

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_UNDEFINED:
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                APP.isScreenPortrait = false;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                APP.isScreenPortrait = true;
                break;
            default:
                break;
        }
    }

    /**
     * Adds the top fragment's event page URL to the intent as "eventPrePageUrl", so the started
     * page can learn which page it came from. With no top fragment, the intent is left as it is.
     */
    private void putEventPageUrl(Intent intent) {
        if (intent == null) {
            intent = new Intent();
        }
        BaseFragment topFragment = getCoverFragmentManager().getTopFragment();
        if (topFragment != null) {
            intent.putExtra("eventPrePageUrl", topFragment.getEventPageUrl());
        }
    }

    @Override
    public void startActivity(Intent intent) {

        Bundle bundle = null;
        String startUrl = null;

        try {
            putEventPageUrl(intent);
            if (intent.getComponent() == null || intent.getBooleanExtra("BUNDLE_KEY_SKIP_START_ACTIVITY", false)) {
                super.startActivity(intent);
                return;
            }
            startUrl = PageRouter.buildPageUrl(intent.getComponent().getClassName());
            bundle = intent.getExtras();
            boolean eventConsumed = PageRouter.openUrlFromPage(this, startUrl, bundle, -1, false);
            if (!eventConsumed) {
                super.startActivity(intent);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Bundle bundle = null;
        String startUrl = null;

        try {
            putEventPageUrl(intent);
            if (intent.getComponent() == null || intent.getBooleanExtra("BUNDLE_KEY_SKIP_START_ACTIVITY", false)) {
                super.startActivityForResult(intent, requestCode);
                return;
            }
            startUrl = PageRouter.buildPageUrl(intent.getComponent().getClassName());
            bundle = intent.getExtras();
            boolean eventConsumed = PageRouter.openUrlFromPage(this, startUrl, bundle, requestCode, false);
            if (!eventConsumed) {
                super.startActivityForResult(intent, requestCode);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @Override
    public ComponentName startService(Intent service) {
        if (service == null) {
            return null;
        }
        try {
            return super.startService(IntentAliasRouter.resolveAliasIntent(this, service));
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    @Override
    public boolean stopService(Intent service) {
        service = IntentAliasRouter.resolveAliasIntent(this, service);
        return super.stopService(service);
    }

    /**
     * The alert dialog is closed by firing its negative-button callback, so its listener runs as
     * if the user had cancelled. The list dialog helper is asked to dismiss separately.
     */
    public void tryDismissDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.callBackNegativeClick();
        }
        if (mListDialogHelper != null) {
            mListDialogHelper.tryDimissAlertDialog();
        }
    }

    public static void adjustSoftInput(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public static void hideSoftInput(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * requestWindowFeature has to be called before the activity's content view is set, otherwise
     * Android throws an exception.
     */
    public static void hideTitleBar(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Enabling sets FLAG_FULLSCREEN in the window attributes and also adds FLAG_LAYOUT_NO_LIMITS.
     * Disabling clears both, so the two flags always change together.
     */
    public static void setFullScreen(Activity activity, boolean enable) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams attr = window.getAttributes();
        if (enable) {
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(attr);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setAttributes(attr);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    public static void setScreenHorizontal(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public static void setScreenVertical(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            LayoutInflater inflater = (LayoutInflater) super.getSystemService(name);
            inflater.cloneInContext(this);
            Util.setField(inflater, "mContext", this);
            return inflater;
        }
        return super.getSystemService(name);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
    }

    @VersionCode(20000)
    public Bundle getZYRecoverData() {
        return null;
    }

    /**
     * Both fields are static, so the reflective lookup for setDrawDuringWindowsAnimating runs once
     * per process and its result, even null, is reused by every activity.
     */
    public static boolean mDrawMethodResolved = false;
    public static Method setDrawDuringAnimatingMethod = null;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!mDrawMethodResolved) {
                setDrawDuringAnimatingMethod = Util.getMethod(getWindow().getDecorView().getParent().getClass(), "setDrawDuringWindowsAnimating", boolean.class);
                mDrawMethodResolved = true;
            }
            if (setDrawDuringAnimatingMethod != null) {
                try {
                    setDrawDuringAnimatingMethod.invoke(getWindow().getDecorView().getParent(), true);
                } catch (Throwable e) {
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 进程被回收后恢复且APP未初始化时，重新启动应用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The process is killed right after the launch intent is started and this activity
            // finishes. The early return means none of the registrations below happen in that
            // case, so onDestroy's unregister calls find nothing to undo.
            if (savedInstanceState != null && !APP.isInited() && APP.getCurrActivity() == null) {
                Intent home = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (home != null) {
                    home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(home);
                    super.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return;
                }
            }
        }

        // The order matters: the handler must exist before restScreenOn or onDestroy's offScreenOn
        // branch can use it. APP data is initialised unless the saved state carries the
        // "isWelcomeActivity" flag.
        mHandler = new Handler();
        setCurrAcvitity();
        if (savedInstanceState == null || !savedInstanceState.getBoolean("isWelcomeActivity"))
            APP.initAPPData();

        GlobalObserver.getInstance().registerNightChangeObserver(this);
        mCurrentTime = System.currentTimeMillis();
        // beforeOnCreate runs after super.onCreate and after APP setup, but before the status-bar
        // padding and the reading of extras, so a subclass can change state those steps depend on.
        beforeOnCreate();

        if (isTransparentStatusBarAble()) {
            StatusBarHelper.applyStatusBarPadding(ActivityBase.this, getContentPaddingTop(), getStatusBarBgColor());
            StatusBarHelper.updateStatusBarMode(ActivityBase.this, isDarkStatus());
        }

        try {
            mIsDisableExitAnim = getIntent()
                    .getBooleanExtra(DISABLE_EXIT_ANIM, false);
        } catch (Throwable e) {
            LOG.e(e);
        }
        Bundle bundle = getIntent().getExtras();
        // Reading the "startShelef" extra may throw when the bundle cannot be unparcelled. In that
        // case the activity finishes itself instead of continuing with bad extras.
        if (bundle != null) {

            try {
                isNeedStartBookShelf = bundle.getBoolean(
                        "startShelef", false);
            } catch (Exception e) {
                finish();
            }
        }

        if (mLifeCycle != null)
            mLifeCycle.onCreate(this);

        // The layout listener is attached only for reading pages. onDestroy removes it under the
        // same isReadingPage condition, so a subclass whose isReadingPage changes answer between
        // the two calls would leave it attached.
        if (isReadingPage()) {
            mDecorView = (ViewGroup) getWindow().getDecorView();
            mViewTreeObserver = mDecorView.getViewTreeObserver();
            if (mViewTreeObserver != null) {
                mViewTreeObserver.addOnGlobalLayoutListener(mGlobalLayoutListener);
            }
        }
        // Registers the local receiver that shows or hides the play float view.
        // registerPlayReceiver unregisters any earlier receiver first, so a second call does not
        // register it twice.
        registerPlayReceiver();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initToolbar();
        if (getParent() == null) {
            mFragmentManager.onPostCreate();
            mFragmentManager.setGuestureEnable(isEnableGuesture());
        }
        if (isNeedStartBookShelf) {
            // Shelf-returning activities are made opaque and have gestures turned off, since
            // finishing them will open the shelf instead.
            Util.convertActivityFromTranslucent(this);
            setGuestureEnable(false);
        }
        mIsSupportNight = getParent() == null && isSupportNight() && !isReadingPage() && !getWindow().isFloating();
        if (mIsSupportNight) {
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            mNightShadowView = new NightShadowFrameLayout(getApplicationContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            decorView.addView((View) mNightShadowView, params);
            mFragmentManager.setNightView((View) mNightShadowView);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        APP.initAPPData();
    }

    public int getStatusBarBgColor() {
        return StatusBarHelper.getStatusBarColor();
    }

    public boolean isDarkStatus() {
        return ThemeUtil.needAddStatusCover();
    }

    /**
     * Every caller of getApplicationContext on these activities gets the IreaderApplication
     * singleton, whatever the base context would return.
     */
    @Override
    public Context getApplicationContext() {
        return IreaderApplication.getInstance();
    }

    @Override
    public void assembleToolbar() {

    }

    public int getContentPaddingTop() {
        return 0;
    }

    /**
     * This is final, so subclasses can only influence it through isSupportTranslucentBar.
     * StatusBarHelper.currentMode must also be at least 2.
     */
    public final boolean isTransparentStatusBarAble() {
        return isSupportTranslucentBar() && StatusBarHelper.currentMode >= 2;
    }

    public void beforeOnCreate() {

    }

    @Override
    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }

    @Override
    public void onResume() {
        super.onResume();
        setCurrAcvitity();
        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().onResume();
        }

        if (getParent() == null) {
            ScreenFilterService.startWithUpdate(this, true);
        }
        PATH.init();
        initBarHeights();
        isRunInBackground(true);
        checkNessaryPermisson();
        LOG.D("ad2", "onResume this: " + this.toString() + " mHasNewIntent: " + mHasNewIntent);
        if (mHasNewIntent) {
            mHasNewIntent = false;
        }
        mCurrentTime = System.currentTimeMillis();
        BaseFragment topFragment = getCoverFragmentManager().getTopFragment();
        // The re-download prompt appears only while the main tab fragment is on top and the shelf
        // tab is selected. On any other page the pending book is discarded, so it will not be
        // offered later.
        if (topFragment != null && topFragment instanceof MainTabFragment
                && MainTabs.isShelfTab()) {
            // show book re-download
            final BookItem book = APP.getReDownloadBookItem();
            if (book != null) {
                String bookName = FILE.getNameNoPostfix(book.mFile);
                APP.showDialog(APP.getString(R.string.re_download),
                        bookName + APP.getString(R.string.re_download_tip),
                        new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int position, Object object) {
                                // Position 11 is treated as confirm. A network type of -1 shows
                                // the no-network toast. Otherwise the book's record is deleted,
                                // message 10110 is sent and the book detail page opens with the
                                // book's id. On every path, including cancel, the pending book is
                                // cleared afterwards.
                                boolean confirm = position == 11;
                                if (confirm) {
                                    int netState = Device.getNetType();
                                    if (netState == -1) {
                                        APP.showToast(APP.getString(R.string.no_net));
                                    } else {
                                        BookSession.deleteBookRecord(book);
                                        APP.sendEmptyMessage(10110);

                                        String url = "ireaderpro://native/bookstore/book_detail?bookId=" + book.mBookID;
                                        PageRouter.openUrl(ActivityBase.this, url, null);
                                    }
                                }
                                APP.setReDownloadBookItem(null);
                            }
                        }, null);
            }
        } else {
            APP.setReDownloadBookItem(null);
        }

        NightModeHelper.reset();
        try {
            // The cast and invalidate are wrapped in a try so that a night view which is not a
            // View, or any drawing error, cannot break onResume.
            View nightShadow = (View) getNightShadowView();
            if (nightShadow != null) {
                nightShadow.invalidate();
            }
        } catch (Throwable e) {
        }
        if (mLifeCycle != null)
            mLifeCycle.onResume(this);
        // Running the layout listener directly re-applies the bar offsets on resume for reading
        // pages. For other pages mDecorView is null, so the call returns at once.
        if (mGlobalLayoutListener != null)
            mGlobalLayoutListener.onGlobalLayout();

        // The float view is removed in every onPause and added again here. addFloatView only
        // updates the view if it is still attached.
        addFloatView(false);
    }

    /**
     * IMenu's heights are static, so they are measured once, on the first resume in which
     * MENU_HEAD_HEI is still 0. Failures are printed and leave both at their previous values.
     */
    private void initBarHeights() {
        try {
            if (IMenu.MENU_HEAD_HEI == 0) {
                IMenu.MENU_HEAD_HEI = Util.getStatusBarHeight();
                IMenu.MENU_FOOT_HEI = Util.getBottomStatusHeight(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only top-level activities become APP's current activity, so a child activity inside a parent
     * never replaces its parent. The WindowControl is created lazily and then kept.
     */
    public void setCurrAcvitity() {
        if (getParent() == null)
            APP.setCurrActivity(this);
        setWindowControl();
    }

    /**
     * Has an effect only when app lock is enabled in the config and the app is not already locked.
     * Coming to the front cancels any pending lock runnable. Going to the back schedules one only
     * when Util.isAppOnForeground() returns false, so stopping one activity while another of the
     * app's activities is showing schedules nothing.
     */
    public void isRunInBackground(final boolean isFront) {
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock && !APP.appIsLock) {
            if (isFront)
                APP.removeAppLockRunnable();
            else {
                if (!Util.isAppOnForeground()) {
                    APP.addAppLockRunnable();
                }
            }
        }
    }

    public boolean isEnableGuesture() {
        return true;
    }

    public void setGuestureEnable(boolean enable) {
        mFragmentManager.setGuestureEnable(enable);
    }

    public boolean isSupportNight() {
        return true;
    }

    /**
     * isInMultiWindowMode exists only from API 24, so earlier versions always report false.
     */
    public boolean isInMultiWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return isInMultiWindowMode();
        }
        return false;
    }

    /**
     * 分屏模式下，窗口位于状态栏之下即认为处于分屏下部
     */
    public boolean isInMultiWindowBottom() {
        // For example, with a status bar height of 72, a decor whose top sits at y = 1100 counts
        // as the lower pane, while one at y = 0 does not. Outside multi-window mode the result is
        // always false.
        if (APP.isInMultiWindowMode) {
            int[] location = new int[2];
            getWindow().getDecorView().getLocationOnScreen(location);
            LOG.I("isInMultiWindowBottom", "isInMultiWindowBottom location[1]:" + location[1] + " getStatusBarHeight:" + Util.getStatusBarHeight());
            if (location[1] > Util.getStatusBarHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 自己实现的获取当前activity是否在分屏模式
     */
    public boolean customIsInMultiWindow() {
        // Gives the same answer as isInMultiWindow, with logging added. onWindowFocusChanged uses
        // it to refresh the APP flags.
        LOG.I(TAG, "customIsInMultiWindow");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LOG.I(TAG, "greater than API 24: " + isInMultiWindowMode());
            return isInMultiWindowMode();
        }
        return false;
    }

    /**
     * 子类想要自定义实现分屏切换模式的情形
     * 如果有特殊的修改可以实现此方法
     */
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {

    }

    @Override
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        LOG.I(TAG, "onMultiWindowModeChanged isInMultiWindowMode:" + isInMultiWindowMode);
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (isInMultiWindowMode) {
            APP.showToast(R.string.may_not_work_in_split_window);
        }
        APP.isInMultiWindowMode = isInMultiWindowMode;
        APP.isInMultiWindowBottom = isInMultiWindowBottom();
        onCustomMultiWindowChanged(isInMultiWindowMode);
        getCoverFragmentManager().onMultiWindowModeChanged(isInMultiWindowMode);
    }

    /**
     * A hook for messages from mHandlerMessageHelper's handler. handleMessage calls it and then
     * returns false.
     */
    public void onHandleMessage(Message msg) {
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().onPause();
        }
        if (getParent() == null) {
            ScreenFilterService.startWithUpdate(ActivityBase.this, false);
        }
        mCurrentTime = System.currentTimeMillis();
        if (mLifeCycle != null)
            mLifeCycle.onPause(this);

        removeFloatView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().onStart();
        }
        // The lock screen is opened only when the app is locked, lock is enabled, APP.isWeixinOpen
        // is false and this page is not the lock page itself, which keeps the lock activity from
        // launching itself. The launch is posted rather than run inline, and uses a zero-duration
        // transition.
        if (APP.appIsLock && ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock
                && !APP.isWeixinOpen && !isAppLockPage()) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Intent mIntent = new Intent(ActivityBase.this, AppLockActivity.class);
                    startActivity(mIntent);
                    Util.overridePendingTransition(ActivityBase.this, 0, 0);
                }
            });
        }
        mIsStoped = false;
        if (getParent() == null) {
            ScreenFilterService.startWithUpdate(this, true);
        }
        isRunInBackground(true);
        if (mLifeCycle != null)
            mLifeCycle.onStart(this);
        // Syncs APP.isScreenPortrait with the orientation this activity requested, because
        // onConfigurationChanged fires only on a change.
        updateScreenPortrait();
    }

    private void updateScreenPortrait() {
        // Only fixed and sensor landscape or portrait requests change the flag. Values such as
        // unspecified leave the previous value in place.
        switch (getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                APP.isScreenPortrait = false;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                APP.isScreenPortrait = true;
                break;
            default:
                break;
        }
    }

    public boolean isAppLockPage() {
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().onStop();
        }
        isRunInBackground(false);
        mIsStoped = true;
        mCurrentTime = System.currentTimeMillis();
        if (mLifeCycle != null)
            mLifeCycle.onStop(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().onDestroy();
        }
        mIsStoped = false;
        if (mProgressDialogHelper != null) {
            mProgressDialogHelper.release();
        }

        mProgressDialogHelper = null;
        mHandlerMessageHelper.onDestroy();
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        clearCurrActivity();
        if (mLifeCycle != null)
            mLifeCycle.onDestory(this);

        if (isReadingPage()) {
            if (mViewTreeObserver != null && mViewTreeObserver.isAlive()) {
                mViewTreeObserver.removeGlobalOnLayoutListener(mGlobalLayoutListener);
            }
        }
        // mHandler is null only when onCreate returned early, and the screen-on cleanup is skipped
        // in that case.
        if (mHandler != null) {
            offScreenOn();
            mHandler.removeCallbacks(mOffScreenRunnable);
        }
        unregisterPlayReceiver();

        removeFloatView();
    }

    @Override
    public void onBackPressed() {
        if (getCoverFragmentManager() != null && getCoverFragmentManager().onBackPress()) {
            return;
        }
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the top fragment's handler, so posted work follows the visible fragment. Otherwise
     * it falls back to the helper's handler, which belongs to the activity.
     */
    public Handler getHandler() {
        if (getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null && getCoverFragmentManager().getTopFragment().getHandler() != null) {
            return getCoverFragmentManager().getTopFragment().getHandler();
        }
        return mHandlerMessageHelper.getHandler();
    }

    @Override
    public Resources.Theme getTheme() {
        synchronized (this) {
            Resources resources = IreaderApplication.getInstance().getResources();
            if (resources != null && mMyResources != resources) {
                mMyResources = resources;

                Util.setFieldAllClass(getBaseContext(), "mResources", resources);
                Util.setFieldAllClass(getBaseContext(), "mTheme", null);
                Util.setFieldAllClass(this, "mResources", resources);
                Util.setField(this, "mTheme", null);
            }
            return super.getTheme();
        }
    }

    /**
     * The last application Resources seen by attachBaseContext or getTheme, used only for the
     * change check in getTheme.
     */
    public Resources mMyResources = null;


    @Override
    public Resources getResources() {
        Resources resources = IreaderApplication.getInstance().getResources();
        if (super.getResources() != resources) {
            Util.setFieldAllClass(getBaseContext(), "mResources", resources);
            Util.setFieldAllClass(this, "mResources", resources);
        }
        return resources;
    }

    @Override
    public ClassLoader getClassLoader() {
        if (!mClassLoaderFieldResolved) {
            mClassLoaderField = Util.getFieldInClass(getBaseContext().getClass(), "mClassLoader");
            mClassLoaderFieldResolved = true;
        }
        if (mClassLoaderField != null) {
            try {
                Object classLoader = null;
                classLoader = mClassLoaderField.get(getBaseContext());
                if (classLoader != null && classLoader != IreaderApplication.getInstance().getClassLoader()) {
                    mClassLoaderField.set(getBaseContext(), IreaderApplication.getInstance().getClassLoader());
                }
            } catch (Throwable e) {
            }
        }
        return IreaderApplication.getInstance().getClassLoader();
    }

    public Field mClassLoaderField = null;
    public boolean mClassLoaderFieldResolved = false;

    @Override
    public <T extends View> T findViewById(int id) {
        if (id == android.R.id.content && getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null) {
            return (T) getCoverFragmentManager().getTopFragment().getView();
        }
        if (getParent() != null) {
            return super.findViewById(id);
        }
        return super.findViewById(id);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        contentView.addView(view, params);
    }

    @Override
    public void finish() {
        boolean startShelf = isNeedStartBookShelf;
        if (isNeedStartBookShelf) {
            Intent intent = new Intent(ActivityBase.this,
                    ActivityBookShelf.class);
            startActivity(intent);
            isNeedStartBookShelf = false;
        }
        super.finish();
        if (startShelf) {
            Util.overridePendingTransition(ActivityBase.this, R.anim.push_right_in,
                    R.anim.push_right_out);
        }
        if (this.getClass().getSimpleName().equals("SearchActivity")) {
            Util.overridePendingTransition(ActivityBase.this, R.anim.push_right_in,
                    R.anim.push_right_out);
        }
    }

    /**
     * Skips the shelf launch and the search-page slide, and forces a zero-duration transition.
     */
    public void finishWithoutAnimation() {
        super.finish();
        Util.overridePendingTransition(ActivityBase.this, 0, 0);
    }

    public boolean isShowDialog() {
        return mAlertDialog != null && mAlertDialog.isShowing();
    }

    /**
     * Created lazily. The dismiss listener nulls the field, so the next call after a dismissal
     * builds a new controller rather than reusing the dismissed one.
     */
    public AlertDialogController getAlertDialogController() {
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialogController();
            mAlertDialog.setDismissListener(new IDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog, Object model) {
                    mAlertDialog = null;
                }
            });
        }
        return mAlertDialog;
    }

    public APP.ProgressDialogListener getDialogProgressListener() {
        return mProgressDialogHelper != null ? mProgressDialogHelper.getDialogListener() : null;
    }

    /**
     * Runs on the UI thread. It makes sure the helper exists before attaching the listener and its
     * parameter, so it works before any dialog has been shown.
     */
    public void setDialogListener(final APP.ProgressDialogListener listener, final Object param) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ensureProgressDialog(ActivityBase.this);
                if (getProgressDialogHelper(ActivityBase.this) != null) {
                    getProgressDialogHelper(ActivityBase.this).setDialogListener(listener, param);
                }
            }
        });
    }

    public boolean isDialogProgressShown() {
        return mProgressDialogHelper != null && mProgressDialogHelper.isDialogProgressShown();
    }

    /**
     * If called on the UI thread, runOnUiThread runs the nested posts inline, so the listener is
     * attached before the dialog shows. From other threads each layer is posted in order.
     */
    public void showProgressDialog(final String sContent, final APP.ProgressDialogListener listener, final Object param) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setDialogListener(listener, param);
                showProgressDialog(sContent);
            }
        });
    }

    public void showProgressDialog(final String sContent,
                                   final APP.ProgressDialogListener listener) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setDialogListener(listener, null);
                showProgressDialog(sContent);
            }
        });
    }

    /**
     * The helper is created on first use. Any error while showing is printed and not thrown, so
     * callers get no failure signal.
     */
    public void showProgressDialog(final String sContent) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    ensureProgressDialog(ActivityBase.this);
                    if (getProgressDialogHelper(ActivityBase.this) != null) {
                        getProgressDialogHelper(ActivityBase.this).show(sContent);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Has no effect once the activity is finishing or before any progress dialog has been created.
     * cancelProgressDialog calls the helper's cancel and hideProgressDialog calls its hide, and
     * exceptions from either are printed.
     */
    public void cancelProgressDialog() {
        try {
            if (!isFinishing()) {
                if (mProgressDialogHelper != null) {
                    mProgressDialogHelper.cancel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideProgressDialog() {
        try {
            if (!isFinishing()) {
                if (mProgressDialogHelper != null) {
                    mProgressDialogHelper.hide();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void ensureProgressDialog(ActivityBase activity) {
        activity.createProgressDialog();
    }

    private static ProgressDialogHelper getProgressDialogHelper(ActivityBase activity) {
        return activity.mProgressDialogHelper;
    }

    /**
     * Builds the helper once per activity. onDestroy releases it and nulls the field, so a later
     * show would build a new one.
     */
    private void createProgressDialog() {
        if (mProgressDialogHelper == null) {
            mProgressDialogHelper = new ProgressDialogHelper(this);
            mProgressDialogHelper.buildDialog("", true, null);
        }
    }

    /**
     * Creates the alert controller on demand, with the same self-clearing dismiss listener as
     * getAlertDialogController, and then stores the parameter and the result listener on it.
     */
    public void setDialogEventListener(IDefaultFooterListener handler, Object param) {

        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialogController();
            mAlertDialog.setDismissListener(new IDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog, Object model) {
                    mAlertDialog = null;
                }
            });
        }
        mAlertDialog.setParamObj(param);
        mAlertDialog.setListenerResult(handler);
    }

    /**
     * The two-argument overload guarantees mAlertDialog is non-null before the key listener is
     * set.
     */
    public void setDialogEventListener(IDefaultFooterListener listenerResult, Object param, DialogInterface.OnKeyListener onKeyListener) {
        setDialogEventListener(listenerResult, param);
        mAlertDialog.setOnKeyListener(onKeyListener);
    }

    public void setDialogParam(Object param) {
        mDialogParam = param;
    }

    public void offScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mIsScreenOn = false;
    }

    public void setScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mIsScreenOn = true;
    }

    public void setBrightnessToConfig() {
    }

    /**
     * A screenBrightness of -1 is WindowManager's BRIGHTNESS_OVERRIDE_NONE, so the window goes
     * back to following the system brightness.
     */
    public void setBrightnessToSystem() {
        Window window = getWindow();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = -1;
        window.setAttributes(params);
    }

    public WindowControl getWindowControl() {
        return mControl;
    }

    public void setWindowControl() {
        if (mControl == null)
            mControl = new WindowControl(this);
    }

    /**
     * Posted by restScreenOn and cancelled in onDestroy. It does nothing while mForceScreenOn is
     * set.
     */
    public Runnable mOffScreenRunnable = new Runnable() {

        @Override
        public void run() {
            if (mForceScreenOn)
                return;
            offScreenOn();
        }
    };

    /**
     * The configured minutes are turned into milliseconds minus mScreenTimeOut. For example, 5
     * minutes gives 300,000 ms, and with mScreenTimeOut = 60,000 the screen is kept on and cleared
     * after 240,000 ms. A zero setting, or a timeout at least as long as the setting, clears the
     * flag at once. Each call cancels the previous countdown first.
     */
    public void restScreenOn() {
        if (mHandler == null) {
            return;
        }
        if (mForceScreenOn)
            return;
        int time = ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime * 60 * 1000;
        mHandler.removeCallbacks(mOffScreenRunnable);
        if (time != 0 && time - mScreenTimeOut > 0) {
            if (!mIsScreenOn) {
                setScreenOn();
            }
            mHandler.postDelayed(mOffScreenRunnable, time - mScreenTimeOut);
        } else {
            offScreenOn();
        }
    }

    /**
     * With no toolbar found, nothing else is set up. Immersive mode follows
     * isTransparentStatusBarAble, and the toolbar is added as a theme view unless isThemeToolbar
     * is overridden to return false.
     */
    public void initToolbar() {
        ToolbarHelper helper = new ToolbarHelper();
        mToolbar = helper.findToolbar(this, this);
        if (mToolbar == null) {
            return;
        }
        helper.initImmersive(isTransparentStatusBarAble());
        if (isThemeToolbar()) {
            addThemeView(mToolbar);
        }
    }

    public boolean isReadingPage() {
        return false;
    }

    public boolean isThemeToolbar() {
        return true;
    }

    public boolean isSupportTranslucentBar() {
        return true;
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    public void onNavigationClick(View v) {
        finish();
    }

    /**
     * Returning false means the message is never treated as fully consumed, so the Handler's own
     * handleMessage may also receive it.
     */
    @Override
    public boolean handleMessage(Message msg) {
        onHandleMessage(msg);
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        setCurrAcvitity();
        if (requestCode == 4096 && resultCode == Activity.RESULT_OK && !(this instanceof Activity_BookBrowser_TXT)) {
            OnlineDownloadManager.getInstance().resumePendingOrder();
        }
        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The fragment manager gets each key, touch and dispatch event first, and the ||
        // short-circuit means the system's handling runs only when the manager returns false.
        return (getCoverFragmentManager() != null && getCoverFragmentManager().onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (getCoverFragmentManager() != null && getCoverFragmentManager().onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return (getCoverFragmentManager() != null && getCoverFragmentManager().dispatchTouchEvent(ev)) || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return (getCoverFragmentManager() != null && getCoverFragmentManager().dispatchKeyEvent(event)) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onNightChanged() {
        if (mIsSupportNight && mNightShadowView == null) {
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            mNightShadowView = new NightShadowFrameLayout(getApplicationContext());
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            decorView.addView((View) mNightShadowView, params);
            if (mFragmentManager != null) {
                mFragmentManager.setNightView((View) mNightShadowView);
            }
        }
        if (mIsSupportNight && mNightShadowView != null) {
            SystemBarUtil.adjustNavigationBarColorForDayOrNightMode((NightShadowFrameLayout) mNightShadowView);
        }
        invalidatePlayFloatView();
    }

    public NightAnimationInterface getNightShadowView() {
        return mNightShadowView;
    }

    /**
     * Position 11 opens the system wireless settings. Any other button just closes the dialog.
     */
    public void onGotoNetSeting() {
        APP.showDialog(APP.getString(R.string.no_net), APP.getString(R.string.tip_net_error_setting),
                R.array.gps_setting_btn_d, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int position, Object object) {
                        if (position == 11) {
                            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            startActivity(intent);
                        }
                    }
                }, null);
    }

    /**
     * Both settings shortcuts start a system screen and slide it in from the right with push_left
     * transitions.
     */
    public void onGotoSettingWifi() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        Util.overridePendingTransition(ActivityBase.this, R.anim.push_left_in, R.anim.push_left_out);
    }

    public void onGotoSettingWireless() {
        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        Util.overridePendingTransition(ActivityBase.this, R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * When the config's mDisableBookShelfCoverFlow is true, the request is landscape. Otherwise it
     * is portrait.
     */
    public void doScreenOrientation() {
        if (ConfigMgr.getInstance().getGeneralConfig().mDisableBookShelfCoverFlow) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Returns true when a blocking dialog was shown. A missing SD card is checked before free
     * space, so at most one dialog appears, and either one exits the app through mExitListener.
     */
    public boolean alertSdcard() {
        if (!StorageUtils.isSdCardMounted()) {
            APP.showDialog_OK_new(getResources().getString(R.string.no_sdcard),
                    getResources().getString(R.string.tip_sdcard_error), mExitListener, true);
            return true;
        } else if (!StorageUtils.hasEnoughStorage()) {
            APP.showDialog_OK_new(getResources().getString(R.string.no_storage),
                    getResources().getString(R.string.storage_not_min_freeSpcae), mExitListener, true);
            return true;
        }
        return false;
    }

    @VersionCode(20100)
    public void showSystemSettingConfimAlert() {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("pos", "8");
        BEvent.event("usPe_popup", map);
        ResolveInfo resolveInfo;
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            }
            Uri uri = Uri.parse("package:" + APP.getPackageName());
            intent.setData(uri);
            resolveInfo = getPackageManager().resolveActivity(intent, 0);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        if (resolveInfo == null) {
            return;
        }
        String message = getString(R.string.zz_tip_msg_permission_write_setting);
        APP.showDialog(message, APP.getString(R.string.zz_tip_msg_permission_request_write_setting), R.array.alert_btn_setting_permission, new IDefaultFooterListener() {
            @Override
            public void onEvent(int position, Object object) {
                if (position == 1) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", "0");
                    map.put("pos", "8");
                    BEvent.event("usPe_popup_click", map);
                } else if (position == 11) {
                    PermissionUtils.openWriteSettings();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", "1");
                    map.put("pos", "8");
                    BEvent.event("usPe_popup_click", map);
                } else {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", "0");
                    map.put("pos", "8");
                    BEvent.event("usPe_popup_click", map);
                }
            }
        }, null);
    }

    /**
     * hideSystemStatusBar clears FLAG_FORCE_NOT_FULLSCREEN and showSystemStatusBar sets it,
     * letting other fullscreen flags decide whether the status bar shows.
     */
    public void hideSystemStatusBar() {
        Window myWindow = getWindow();
        myWindow.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    public void showSystemStatusBar() {
        Window myWindow = getWindow();
        myWindow.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * The content view's far edge on screen is compared with the display's real size. For example,
     * in portrait a top of 72 plus a bottom of 1848 gives 1920, and a real height of 2040 means a
     * bar is present. Before API 17 the result is always false, and a missing content view defers
     * to DeviceInfor.
     */
    public boolean phoneHasNav() {
        boolean hasNav = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            View view = getWindow().getDecorView().findViewById(android.R.id.content);
            if (view == null) {
                return DeviceInfor.hasNavigationBar(this);
            }
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point outPoint = new Point();
            display.getRealSize(outPoint);
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            if (isScreenPortrait()) {
                if ((location[1] + view.getBottom()) != outPoint.y) {
                    hasNav = true;
                }
            } else {
                if ((location[0] + view.getRight()) != outPoint.x) {
                    hasNav = true;
                }
            }
        }
        return hasNav;
    }

    @SuppressLint("SwitchIntDef")
    public boolean isScreenPortrait() {
        int orientation = getRequestedOrientation();
        return orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    /**
     * The welcome activity is closed only after PrivacyDialogHelper.isInitialized2() returns true,
     * and the static reference is dropped so the activity is not finished twice.
     */
    public void closeWelcomeActivity() {
        if (APP.welcomeActivity != null && PrivacyDialogHelper.isInitialized2()) {
            APP.welcomeActivity.finish();
            APP.welcomeActivity = null;
        }
    }

    /**
     * The SD permission check is skipped until PrivacyDialogHelper.isInitialized2() returns true.
     */
    public void checkNessaryPermisson() {
        if (!PrivacyDialogHelper.isInitialized2()) {
            return;
        }
        StorageUtils.checkSdPermission();
    }

    public void dealWithRefreshReadTime() {
        // For example, a book opened 10,000 ms ago is under the 30,000 ms interval, so
        // APP.mNeedRefreshReadTime becomes false. Older openings leave the flag unchanged.
        if (System.currentTimeMillis() - mStartOpenBookTime < READ_REFRESH_INTERVAL) {
            APP.mNeedRefreshReadTime = false;
        }
    }

    public boolean isStoped() {
        return mIsStoped;
    }

    /**
     * Unlike onCreate, this passes true instead of isDarkStatus() when updating the status bar
     * mode.
     */
    public void resetStatusBar() {
        if (isTransparentStatusBarAble()) {
            StatusBarHelper.applyStatusBarPadding(this, getContentPaddingTop(), getStatusBarBgColor());
            StatusBarHelper.updateStatusBarMode(this, true);
        }
    }

    public PlayFloatView mPlayFloatView;

    /**
     * A view that is already attached is only updated. Otherwise PlayFloatManager creates a new
     * one, and a null result means there is nothing to show. The int argument to addView is the
     * child index: MATCH_PARENT is -1, so the view is appended as the last decor child, above the
     * content. Exceptions are logged.
     */
    public void addFloatView(boolean autoDimiss) {
        try {
            if (mPlayFloatView != null && mPlayFloatView.getParent() != null) {
                PlayFloatManager.getInstance().updateFloatView(mPlayFloatView);
                return;
            }
            mPlayFloatView = PlayFloatManager.getInstance().createFloatView(this, autoDimiss, true);
            if (mPlayFloatView == null) {
                return;
            } else {
                mPlayFloatView.setDragEnabled(true);
            }
            final ViewGroup container = (ViewGroup) getWindow().getDecorView();
            container.addView(mPlayFloatView, ViewGroup.LayoutParams.MATCH_PARENT, PlayFloatManager.getInstance().createLayoutParams(this));
        } catch (Exception e) {
            LOG.e(e);
            return;
        }
    }


    /**
     * Only an attached view is removed. The field is nulled afterwards so the next addFloatView
     * creates a new view instead of reusing the detached one.
     */
    public void removeFloatView() {
        try {
            if (mPlayFloatView != null && mPlayFloatView.getParent() != null) {
                PlayFloatManager.removeFloatView(mPlayFloatView);
                mPlayFloatView = null;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * The play view is repainted only when it is attached and visible, which spares hidden or
     * detached views.
     */
    private void invalidatePlayFloatView() {
        if (mPlayFloatView != null && mPlayFloatView.getParent() != null && mPlayFloatView.getVisibility() == View.VISIBLE) {
            mPlayFloatView.invalidate();
        }
    }

    @Override
    public void onThemeChanged(boolean changeScreen) {
        super.onThemeChanged(changeScreen);
        StatusBarHelper.updateStatusBarMode(this, isDarkStatus());
        if (mPlayFloatView != null && mPlayFloatView.getParent() != null) {
            mPlayFloatView.applyNightMode();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        //主页面不触发此逻辑，主页面有自己的逻辑。
        if (hasFocus && !(this instanceof ActivityBookShelf)) {
            closeWelcomeActivity();
        }
        super.onWindowFocusChanged(hasFocus);
        // On every focus gain from API 24, the APP multi-window flags are refreshed.
        // APP.isMultiWindowModeInit is shared app-wide, so onCustomMultiWindowChanged is called
        // from here only once across all activities until that flag is reset.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            APP.isInMultiWindowMode = customIsInMultiWindow();
            APP.isInMultiWindowBottom = isInMultiWindowBottom();
            if (!APP.isMultiWindowModeInit) {
                onCustomMultiWindowChanged(customIsInMultiWindow());
                APP.isMultiWindowModeInit = true;
            }
        }

    }

    /**
     * The receiver is registered with LocalBroadcastManager on the app context, so only in-process
     * broadcasts reach it. Before showing or hiding, the existing view's play-state callback is
     * unregistered. The extra "broadcast_tts_close_float" set to true removes the view, and a
     * missing or false extra adds it.
     */
    private void registerPlayReceiver() {
        unregisterPlayReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_play_show_or_hide");
        mPlayReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null)
                    return;
                String action = intent.getAction();
                if ("broadcast_play_show_or_hide".equals(action)) {
                    boolean isClose = intent.getBooleanExtra("broadcast_tts_close_float", false);
                    if (mPlayFloatView != null) {
                        mPlayFloatView.unregisterPlayStateCallback();
                    }
                    if (isClose) {
                        removeFloatView();
                    } else {
                        addFloatView(false);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(APP.getAppContext()).registerReceiver(mPlayReceiver, intentFilter);
    }

    /**
     * Nulling the field after unregistering keeps repeat calls, such as the one in
     * registerPlayReceiver and the one in onDestroy, from unregistering twice.
     */
    private void unregisterPlayReceiver() {
        if (mPlayReceiver != null) {
            LocalBroadcastManager.getInstance(APP.getAppContext()).unregisterReceiver(mPlayReceiver);
            mPlayReceiver = null;
        }
    }

    public BroadcastReceiver mPlayReceiver;

    /**
     * Immersive reading is refused in multi-window mode whatever the read config says.
     */
    public boolean isEnableImmersive() {
        return !APP.isInMultiWindowMode && ConfigMgr.getInstance().getReadConfig().isImmersive();
    }

    public boolean isSupportStartShowAd() {
        return true;
    }
}
