package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import androidx.fragment.app.FragmentActivity;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.UICore;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.View.box.NightReadFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cloud3.vo.CRestoreRsp;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.IRequestCallback;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowReadNoteBubble;
import app.model.IdeaNote;
import app.presenter.ReadOrderPresenter;
import app.reader.notes.BookSession;
import app.reader.util.ForegroundListener;
import app.util.InfoBarMetrics;
import app.util.StringUtil;
import idea.IdeaManager;
import reader.overlay.BookInfoStore;
import reader.overlay.ChapterAdHandler;
import java.util.List;

public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader {

    // electronic book content area
    public NightReadFrameLayout nightFrame;
    public LayoutCore layoutCore;

    public ConfigChanger configChanger;
    public BookSession book;

    public HighLighter highLighter;

    public BookViewContentRoot contentRoot;
    public WindowReadNoteBubble noteBubble;

    /**
     * These stay -1 until measured. applyReadConfig treats values <= 0 as unknown.
     */
    public int contentWidth = -1;
    public int contentHeight = -1;

    public CRestoreRsp restoreResponse;

    public BookInfoStore bookInfoStore;

    /**
     * Window currently shown over the reader
     */
    public AbsWindow activeWindow;
    public MotionEvent upEvent = null;


    public View.OnKeyListener keyListener;

    public Runnable emptyRunnable = new Runnable() {

        @Override
        public void run() {
        }
    };


    public int[] layoutPadding = {0, 0, 0, 0};

    public ForegroundListener bookRelateController;

    public boolean isFirstRender = true;

    /**
     * Added to the bottom info bar height on Vivo notch phones in portrait.
     */
    public int extraInfoBarHeight = Util.dipToPixel2(6);


    public IReadWidget readWidget;

    public WindowWebView webWindow;

    public String bookKey;

    public BroadcastReceiver broadcastReceiver;

    public ChapterAdHandler bookDataSource;

    public boolean dialogShowing;

    public boolean isVerticalLayout;
    public boolean layoutFlag;

    public float scaleFactor;

    public JNINavigationCallback navigationCallback;

    public JNIDividePageCallback dividePageCallback;

    public IdeaManager ideaManager;


    // Keeps the clock and the battery level shown by the engine up to date
    private void registerTimeBatteryReceiver() {
        // The null check means the receiver is built and registered at most once per instance.
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at once.
        // ACTION_TIME_TICK arrives once a minute and only to receivers registered at runtime.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_TIME_TICK.equals(action)) {
                        Time time = BookBrowserFragment.getTime(BookBrowserFragment.this);
                        time.setToNow();
                        String timeString = time.format("%H:%M");
                        // Before layoutCore exists, the static UICore setter receives the value
                        // instead of the instance one.
                        if (layoutCore == null) {
                            UICore.setInformationTimeStatic(timeString);
                        } else {
                            layoutCore.setInformationTimeParam(timeString);
                        }
                    } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        int level = intent.getIntExtra("level", 0);
                        int scale = intent.getIntExtra("scale", 100);
                        // level is cast to float before dividing, so integer division does not
                        // truncate to 0. Level 45 with scale 100 gives 0.45. Missing extras
                        // default to 0/100, which gives 0.
                        float value = ((float) level) / scale;
                        if (layoutCore == null) {
                            UICore.setInformationPowerStatic(value);
                        } else {
                            layoutCore.setInformationPowerParam(value);
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // A failure is only logged. broadcastReceiver stays non-null, so a later call does not
            // try again.
            try {
                getActivity().registerReceiver(broadcastReceiver, intentFilter);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Only str1 of the message is used.
     */
    private final void showSelectionRect(final JNIMessageStrs message, Rect rect) {
        showExtendedTagging(message.str1, rect);
    }

    private void startAutoScroll() {
        layoutCore.onSuspendAutoScroll();
        final WindowAutoScroll autoScroll = new WindowAutoScroll(getActivity().getApplicationContext());
        activeWindow = autoScroll;

        // The stored speed is inverted against the window's 0..100 scale, and changeSpeed inverts
        // it back. A slider value of 70 is stored as 30.
        autoScroll.init(100, 1, 100 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed);
        autoScroll.isImmersive = isImmersiveReading();
        autoScroll.setListenerAutoScroll(new ListenerAutoScroll() {

            @Override
            public void changeScrollStatus(boolean enabled) {

                layoutCore.onStopAutoScroll();
                autoScroll.close();
            }

            @Override
            public void changeSpeed(int speed, int max) {
                int value = 100 - speed;
                configChanger.autoScrollSpeedTo(value);
                layoutCore.setConfigScrollSpeed(value);
                // The engine is resumed only if it is not already scrolling, and the flag is set
                // after the resume.
                if (!layoutCore.mIsAutoScrolling) {
                    layoutCore.onResumeAutoScroll();
                    layoutCore.mIsAutoScrolling = true;
                    if (getReadLogListener(BookBrowserFragment.this) != null) {
                        getReadLogListener(BookBrowserFragment.this).onAutoScrollResume();
                    }
                }
            }
        });
        autoScroll.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
                // Opening the window pauses the log and shows the bars that the config keeps
                // hidden. It also clears the scrolling flag.
                if (getReadLogListener(BookBrowserFragment.this) != null) {
                    getReadLogListener(BookBrowserFragment.this).onAutoScrollPause();
                }
                SystemBarUtil.openNavigationBar(getActivity());
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(getSystemBarTintManager(BookBrowserFragment.this), true);
                    getBookActivity(BookBrowserFragment.this).showSystemStatusBar();
                    getReadMenuBar(BookBrowserFragment.this).setBarPadding(IMenu.MENU_HEAD_HEI);
                    updateMenuBar(BookBrowserFragment.this);
                }
                layoutCore.mIsAutoScrolling = false;
            }

            @Override
            public void onClosed(int id) {
                // Only the close of this auto-scroll window restores the hidden bars and clears
                // the popup window.
                if (autoScroll.getId() == id) {
                    if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                        SystemBarUtil.setSystemBarEnabled(getSystemBarTintManager(BookBrowserFragment.this), false);
                        getBookActivity(BookBrowserFragment.this).hideSystemStatusBar();
                    }
                    SystemBarUtil.closeNavigationBar(getActivity());
                    if (getReadLogListener(BookBrowserFragment.this) != null) {
                        layoutCore.onResumeAutoScroll();
                        layoutCore.mIsAutoScrolling = true;
                        getReadLogListener(BookBrowserFragment.this).onAutoScrollResume();
                    }
                    setPopupWindow(BookBrowserFragment.this, null);
                }
            }
        });
        final SharedPreferences sp = APP.getAppContext().getSharedPreferences("ReadSetting", APP.getPreferenceMode());
        autoScroll.setAutoScrollListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored mode of 0 switches to 1; any other value switches to 0.
                int newEffect = sp.getInt("AutoScrollMode", 0) == 0 ? 1 : 0;
                configChanger.autoScrollEffectTo(newEffect);
                layoutCore.setConfigScrollMode(newEffect);
                layoutCore.reloadScrollEffect();
                windowControlOf(BookBrowserFragment.this).dissmiss(autoScroll.getId());
            }
        });

        // onClosed matches this window by autoScroll.getId().
        mControl.show(900000001, autoScroll);
    }

    public static void relayoutPages(BookBrowserFragment maApp, int a, int b, boolean c) {
        maApp.notifyChapterDownloaded(a, b, c);
    }

    public static FragmentPresenter fetchPresenter(BookBrowserFragment maApp) {
        return maApp.mPresenter;
    }

    public static MotionEvent setLastMotionEvent(BookBrowserFragment maApp, MotionEvent contentEvent) {
        maApp.upEvent = contentEvent;
        return contentEvent;
    }

    public static FragmentPresenter peekPresenter(BookBrowserFragment maApp) {
        return maApp.mPresenter;
    }

    /**
     * Both listeners return false, so no touch or key event is consumed here. keyListener stays
     * null when contentRoot is null.
     */
    private void initTouchListeners() {
        if (contentRoot != null) {
            contentRoot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            keyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return false;
                }
            };
        }
    }


    /**
     * Load configuration items
     */
    private void applyReadConfig() {
        Context context = APP.getAppContext();
        ConfigMgr config = ConfigMgr.getInstance();
        config.load();
        Config_Read conf = config.getReadConfig();
        RenderConfig rconf = conf.buildRenderConfig();

        // The minimum move distance is 1.5 times the touch slop, truncated. A slop of 16 px gives
        // 24.
        layoutCore.setTouchMinMoveDistance((int) (ViewConfiguration.get(getActivity()).getScaledTouchSlop() * 1.5));


        layoutCore.setConfigEffectMode(conf.mBookEffectMode);
        layoutCore.setConfigEnableFlag(conf.getEnableFlag());
        layoutCore.setConfigBg(rconf.getBgColor(), rconf.getBgImgPath(), rconf.isUseBgImgPath());
        layoutCore.setConfigFontColor(rconf.getFontColor());
        // Inner line spacing is half the line spacing; c = 1.0 gives 0.5. Both section spacings
        // take the same value d.
        layoutCore.setConfigLineSpaceInnerPer(conf.mRead_Style.c * 0.5f);
        layoutCore.setConfigLineSpacePer(conf.mRead_Style.c);
        layoutCore.setConfigSectSpaceInnerPer(conf.mRead_Style.d);
        layoutCore.setConfigSectSpacePer(conf.mRead_Style.d);
        layoutCore.setConfigScrollMode(conf.mAutoScrollMode);
        layoutCore.setConfigScrollSpeed(conf.mAutoScrollSpeed);
        layoutCore.setConfigFontFamily(conf.mFontFamily);
        // When the stored English family equals this fixed marker string, the main font family is
        // passed for English text as well.
        layoutCore.setConfigFontEnFamily("\u8ddf\u968f\u4e2d\u6587".equals(conf.mFontEnFamily) ? conf.mFontFamily : conf.mFontEnFamily);
        layoutCore.setConfigDefFontSize(rconf.getDefFontSize());
        layoutCore.setConfigFontSize(rconf.getFontSize());
        layoutCore.setConfigInfobarFontSize(rconf.getInfobarFontSize());
        layoutCore.setConfigActiveImageBorder(3.0f);

        layoutCore.setConfigMargin(rconf.getMarginLeft(), rconf.getMarginTop(), rconf.getMarginRight(), rconf.getMarginBottom());
        boolean phoneHasNav = false;
        boolean isScreenPortrait = true;
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ActivityBase) {
            phoneHasNav = ((ActivityBase) activity).phoneHasNav();
            isScreenPortrait = APP.isScreenPortrait;
        }

        // This reads as isScreenPortrait || (isInMultiWindowMode && !isInMultiWindowBottom). The
        // notch height replaces the top padding only when neither the top info bar nor the system
        // bar is shown and navigation is not hidden.
        boolean notchTop = InfoBarMetrics.hasNotch && !conf.mEnableShowTopInfobar && !conf.mEnableShowSysBar && !isNavigationHidden()
                && (isScreenPortrait || APP.isInMultiWindowMode && !APP.isInMultiWindowBottom);
        boolean notchBottom = InfoBarMetrics.hasNotch && !conf.mEnableShowBottomInfobar && !phoneHasNav && !isNavigationHidden()
                && isScreenPortrait;
        boolean notchRight = InfoBarMetrics.hasNotch && !phoneHasNav && !isScreenPortrait;
        // In landscape on a notched screen the left padding is at least 1.2 times
        // layoutPadding[0], truncated to int; for example 50 gives 60. The right padding is at
        // least two thirds of the notch height; for example 90 gives 60.
        layoutCore.setConfigPadding(InfoBarMetrics.hasNotch && !isScreenPortrait ? (int) Math.max(rconf.getPaddingLeft(), layoutPadding[0] * 1.2) : rconf.getPaddingLeft(),
                notchTop ? InfoBarMetrics.notchHeight : rconf.getPaddingTop(),
                notchRight ? Math.max(InfoBarMetrics.notchHeight * 2 / 3, rconf.getPaddingRight()) : rconf.getPaddingRight(),
                notchBottom ? InfoBarMetrics.notchHeight : rconf.getPaddingBottom());
        layoutCore.setConfigMiddleRidge(Util.dipToPixel(context, conf.mMiddleRidgeWidth));


        layoutCore.setConfigLowMemory(DeviceInfor.isLowMemory(getActivity()));

        // On Vivo notch phones in portrait without a navigation bar, the bottom info bar grows by
        // extraInfoBarHeight.
        if (InfoBarMetrics.hasNotch && Util.isVivoPhone() && isScreenPortrait && !phoneHasNav) {
            layoutCore.setConfigInfobarH(rconf.getInfoBarTopHeight(), rconf.getInfoBarHeight() + extraInfoBarHeight);
        } else {
            layoutCore.setConfigInfobarH(rconf.getInfoBarTopHeight(), rconf.getInfoBarHeight());
        }

        // Once a book is open, its own layout direction overrides the configured one.
        if (book != null && book.isBookOpened()) {

            isVerticalLayout = book.isVerticalLayout();
        } else {
            isVerticalLayout = conf.mIsVLayout;
        }
        layoutCore.setConfigIsVerticalLayout(isVerticalLayout);

        if (this.highLighter != null) {
            highLighter.setIsVertical(isVerticalLayout);
            this.highLighter.setCurrentWidth(contentWidth, contentHeight);
        }


        // A new ConfigChanger is built on every call, so it always wraps the current layoutCore.
        configChanger = new ConfigChanger(layoutCore);
        // The idea rect is centred horizontally and is txt_idea_bottom_width wide. For example, a
        // 1080 content width with a 200 dimen gives left 440 and right 640.
        float left = (contentWidth <= 0 ? DeviceInfor.DisplayWidth(getActivity())
                : contentWidth - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
        float right = APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width) + left;

        // When the height is not yet measured, the display height is used, minus the status bar
        // when the system bar is shown.
        float bottom = (contentHeight <= 0) ? DeviceInfor.DisplayHeight(getActivity())
                - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util.getStatusBarHeight() : 0)
                : contentHeight;
        // The rect spans the bottom info bar strip, from bottom minus the info bar height up to
        // bottom.
        float top = bottom - rconf.getInfoBarHeight();
        layoutCore.setInformationIdeaRectParam(new RectF(left, top, right, bottom));

        // Only progress mode 0 enables serial full progress.
        layoutCore.setEnableSerialFullProgress(ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode == 0 ? true : false);
        layoutCore.setUseNewHighLighterStyle(true);
        layoutCore.setHighlighterTurnPageCountLimit(4);
        layoutCore.setHighlighterTurnPageTime(650);

        layoutCore.setEnableFlingInTTSMode(true);
    }

    private final void showPinchImage(JNIMessageStrs str, int id, Rect bounds, boolean horBtns, boolean hasIndicators) {
        // No image viewer is opened on an HTML fee page.
        if (layoutCore.isHtmlFeePageCur()) {
            return;
        }
        // The viewer receives its own copy of bounds.
        Rect rect = new Rect(bounds);

        bookInfoStore = new BookInfoStore(getActivity(), nightFrame, rect, new PinchImageView.onImageViewStateChangeListener() {
            @Override
            public void onShareShow() {

            }

            @Override
            public void onShareHide() {

            }

            @Override
            public void onImageViewShow() {

            }

            @Override
            public void onImageViewDismiss() {
                // Dismissing the image view clears the read helper.
                setReadHelper(BookBrowserFragment.this, null);
            }
        });
        bookInfoStore.setFooterVisible(hasIndicators);
        bookInfoStore.show(layoutCore, str.str1, str.str2, horBtns, false);
    }


    private void showNoteBubbles(String unique) {
        // Strong keys share one note id, so their highlights are looked up by sNoteIdForStrong.
        // Other keys are looked up by their unique key. A null or empty result shows no bubble.
        List<BookHighLight> hightLights = StringUtil.isStrongKey(unique) ? ((ReadOrderPresenter) mPresenter).getHighlightsAt(HighLighter.sNoteIdForStrong) : ((ReadOrderPresenter) mPresenter).getHighlightsByKey(unique);

        if (hightLights == null || hightLights.size() == 0) {
            return;
        }
        // An open note id from the restore response is copied onto each highlight. An empty id
        // leaves the highlight's current value unchanged.
        if (restoreResponse != null && restoreResponse.mOpenInfo != null) {
            IdeaNote note = null;
            for (int i = 0; i < hightLights.size(); i++) {
                note = hightLights.get(i);
                String openNoteId = restoreResponse.mOpenInfo.get(note.unique);
                if (!TextUtils.isEmpty(openNoteId)) {
                    note.openNoteId = openNoteId;
                }
            }
        }


        WindowReadNoteBubble.OnReadNoteBubbleClickListener onClickListener = new WindowReadNoteBubble.OnReadNoteBubbleClickListener() {
            @Override
            public void onClick(int type, BookHighLight book, int position) {
                switch (type) {
                    case 1:
                        notifyIndex(BookBrowserFragment.this, 900000013);
                        break;
                    case 2:
                        // The position from the bubble is one higher than the index
                        // updateHighlight receives.
                        updateHighlight(BookBrowserFragment.this, position - 1, book);
                        break;
                }
            }

        };
        // Measured sizes are 0 until contentRoot has been laid out.
        int width = contentRoot.getMeasuredWidth();
        int height = contentRoot.getMeasuredHeight();
        noteBubble = new WindowReadNoteBubble(getContext(), hightLights, onClickListener, width, height, layoutCore, mControl, book);
        noteBubble.setListenerWindowStatus(windowStatusListener);
        noteBubble.setIdeaManager(ideaManager);
        mControl.show(900000013, noteBubble);

    }

    public static WindowControl getWindowControl(BookBrowserFragment maApp) {
        return maApp.mControl;
    }

    public static FragmentPresenter obtainPresenter(BookBrowserFragment maApp) {
        return maApp.mPresenter;
    }

    public static boolean readStateOf(BookBrowserFragment maApp) {
        return maApp.checkReadState();
    }

    public static FragmentPresenter retrievePresenter(BookBrowserFragment maApp) {
        return maApp.mPresenter;
    }

    private void requestAssetsStatus(int dialogNormal) {
        // The dialog is dismissed first. A user who is not logged in is sent to login and no
        // purchase is made. A null book does nothing.
        if (mControl != null)
            mControl.dissmiss(dialogNormal);
        if (!PluginRely.isLoginSuccess()) {
            PluginRely.login(getActivity(), null);
        } else {
            if (book != null) {
                ((ReadOrderPresenter) mPresenter).purchaseBook(book.getBookItem().mBookID, new IRequestCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer integer) {
                        if (getReadMenuBar(BookBrowserFragment.this) != null) {
                            getReadMenuBar(BookBrowserFragment.this).setAssetsStatus(integer);
                        }
                    }

                    // Failures are ignored, so the menu bar keeps its previous assets status.
                    @Override
                    public void onFailed(int i, String s) {

                    }
                });
            }

        }
    }
}
