package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.View.box.NightReadFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CODE;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cloud3.vo.CRestoreRsp;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read_Summary;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.ui.view.TTSDoubleClickTipsView;
import com.torbedor.iReader.read.Tts.ui.view.TTSReturnToTTSView;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.listener.IWindowListener;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.helper.BottomMenuDialogHelper;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowAllFont;
import com.torbedor.iReader.ui.window.WindowChapterMark;
import com.torbedor.iReader.ui.window.WindowLineNote;
import com.torbedor.iReader.ui.window.WindowPageTurnMode;
import com.torbedor.iReader.ui.window.WindowPublicNoteBubble;
import com.torbedor.iReader.ui.window.WindowReadMenuBar;
import com.torbedor.iReader.ui.window.WindowReadNoteBubble;

import counter.ReadCounter;

import app.plugin.dict.DictPlugin;

import app.reader.util.ForegroundListener;

import guide.GuidePopManager;

import app.history.PositionHistory;

import idea.IdeaManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import reader.listener.FontChangeListener;
import reader.listener.ReadMenuListener;
import reader.listener.ReadSettingListener;
import reader.listener.StateListener;
import reader.listener.ViewScrollListener;

import read.monitor.ReadExceptionDetector;

import reader.overlay.AudioPlayerController;
import reader.overlay.BookInfoStore;
import reader.overlay.BookMarkSlider;
import reader.overlay.BookPosition;
import reader.overlay.ChapterAdHandler;
import reader.overlay.FirstBuyDialog;

import pay.PayManager;

import app.presenter.ReadOrderPresenter;

import readlog.ReadLogListener;

import app.reader.notes.BookSession;

import theme.ThemeManager2;

import tracking.BrightnessLogger;
import event.EventTracker;
import android.text.TextUtils;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Share.ShareHelper;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import app.reader.AudioPlayHelper;
import app.reader.ReadCoverHelper;
import callback.CommonWindowCallback;
import callback.JsBridgeCallback;
import org.json.JSONObject;
import reader.overlay.ReadMoreMenu;
import tts2.TtsEventListener;
import tts2.TtsManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import androidx.fragment.app.FragmentActivity;
import com.torbedor.iReader.JNI.UICore;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.iReader.ui.window.IRequestCallback;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowControl;
import app.model.IdeaNote;
import app.util.InfoBarMetrics;
import app.util.StringUtil;
import android.graphics.PointF;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.torbedor.iReader.core.valviVio.bean.ReadOrder;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.WindowCommonHighlight;
import com.torbedor.iReader.ui.window.WindowReadNoteHighlight;
import com.torbedor.iReader.ui.window.WindowSite;
import app.launch.OnlineNavigator;
import reader.TouchHelper;
import java.util.HashMap;
import android.content.ContentResolver;
import android.provider.Settings;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.read.Tts.bean.TTSSaveBean;
import com.torbedor.iReader.ui.model.PublicNoteBean;
import com.torbedor.iReader.ui.model.PublicNoteInfo;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;
import app.reader.util.ApiUrlBuilder;
import app.observable.TtsUtils;
import app.reader.ExpiredResponseHandler;
import app.cloudsync.CloudManager;
import app.aldarel.LoadCallback;
import app.log.ReportLimiter;
import logevent.ReportEvent;
import upload.OpenBookSilentUploader;
import upload.EpubFileChecker;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Message;
import android.widget.AdapterView;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import bookid.BookIdUtil;
import app.bookshelf.BookState;
import app.valvivio.DrmTokenTask;
import read.file.ValviVioUtils;
import app.main.MainTabs;
import overlay.PopupCallback;
import app.reader.util.ActivityTracker;
import java.util.Map;
import com.torbedor.iReader.core.valviVio.bean.DrmResultInfo;
import com.torbedor.iReader.plugin.PluginUtil;
import app.bookshelf2.BookUtils;
import app.cloudsync.CloudUtils;
import common.Messages;
import fileutil.FileChecker;
import valvivio.ChapterListManager;
import app.valvivio.OnlineDownloadManager;
import com.torbedor.iReader.theme.loader.ThemeManager;
import android.annotation.TargetApi;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.ui.model.NoteShareInfo;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import app.db.TmpBookPrefs;
import state.ReaderState;
import web.WebWindowHolder;
import java.io.File;
import org.json.JSONArray;
import android.os.Handler;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.core.valviVio.bean.ChapPackFeeInfo;
import app.reader.notes.ZyEpubBook;
import callback.CallbackTask;
import callback.DownloadCallback;
import app.valvivio.ConfigManager;
import state.ReadStateListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.FrameLayout;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.fee.RefundManager;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import app.bookshelf2.ReadBookIds;
import guide.GuideManager;
import idea.BaseIdeaController;
import idea.IdeaSyncer;
import java.io.InputStream;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.ui.window.WindowAddShelfNotice;
import app.page.PageRouter;
import statusbar.StatusBarHelper;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import drm.path.SimpleCallback;
import app.reader.ShareNoteHelper;
import reader.popup.PairCallback;
import android.view.LayoutInflater;
import app.model.ScaleNote;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.JNIHandler;
import com.torbedor.iReader.JNI.controler.MainView;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.ui.window.WindowGravity;
import net.jalvovia.HttpRequest;
import http.RequestManager;
import overlay.ReadOverlay;
import app.valvivio.ChapPackDownloadTask;
import tracker.ReadTracker;
import stats.ReadStats;
import app.permission.PermissionUtils;
import android.graphics.Point;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.core.valviVio.bean.ChargingInfo;
import com.torbedor.iReader.core.valviVio.bean.DownloadInfo;
import com.torbedor.iReader.online.ui.ActivityReFee;
import charge.ChargeManager;
import app.reader.util.StringResources;
import app.valvivio.EpubDownloadTask;
import online.ResDownloadManager;
import panel.ChapterPanel;
import download.list.DownloadTask;
import reader.PageTurnEffect;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import app.backup.DownloadInfo2;
import app.util.BitmapUtil;
import app.util.NetworkTools;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.setting.bean.ReadSettingChangeRecorder;
import player.PlayerCallbackHolder;
import plugin.PluginStateManager;
import reader.overlay.PageStateStore;
import tts2.TtsPlayerPresenter;
import android.widget.CheckBox;
import android.widget.TextView;
import citywindow.CityWindowManager;
import stats.readlog.ReadLogCollector;
import book.BookManager;
import app.voice3.VoicePlayer;
import java.io.FilenameFilter;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import java.lang.reflect.Field;

/**
 * Reading screen fragment. It receives layout-engine events and font-switch notifications and
 * routes menu, JS bridge, full-screen window and TTS callbacks to the layout core and book
 * session.
 */
public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter>
    implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader {

    /**
     * Holds the fragment weakly, so a registered listener does not keep a closed reader alive.
     * Every callback must check that the fragment is still there.
     */
    public static class ConfigChangeListener implements IdeaManager.PositionListener {

        public WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeListener(BookBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onPositionsLoaded(boolean hasNoteLine, ArrayList<Integer> themeIds) {
            // The fragment can be collected or its layout core not built yet when positions
            // arrive. Either case drops the update.
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                // The config is reapplied only when the current theme id is in the reported list.
                // Other themes' updates leave the layout untouched.
                if (themeIds.contains(fragmentRef.get().currentChapterIndex)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                }
            }
        }
    }

    public static final int MODE_CATALOG = 1;
    public static final int MODE_SCROLL = 2;
    public static final int MODE_BOOKMARK = 3;
    /**
     * -1 means no tap time has been recorded yet. It is static, so it is shared by every instance
     * of this fragment.
     */
    public static long lastTapTime = -1L;
    public IReadWidget readWidget;
    public boolean autoScrollPending;
    public ConfigChanger configChanger;
    public BookSession bookSession;
    public boolean mIsExtraHeight;
    /**
     * 6dp converted to pixels for the current screen density.
     */
    public int extraInfoBarHeight = Util.dipToPixel2(6);
    public ArrayMap<String, String> extraParams = new ArrayMap<String, String>();
    public ConfigChangeListener configListener;
    public NightReadFrameLayout nightFrame;
    public GuidePopManager guidePopManager;
    public BookMarkSlider bookMarkSlider;
    public Time currentTime = new Time();
    public int pendingChapterIndex = -1;
    public boolean nightMode;
    public boolean isBookLoading;
    public WindowReadMenuBar readMenuBar;
    public TTSDoubleClickTipsView ttsDoubleClickTips;
    public TTSReturnToTTSView ttsReturnView;
    public FirstBuyDialog firstBuyDialog;
    public GestureDetector gestureDetector;
    public boolean bottomVisible;
    public String bookPath;
    public String bookName;
    public String gotoPosition;
    public boolean hasOpenFailed;
    public int pageIndex;
    /**
     * Holds -1 until a chapter index is assigned.
     */
    public int chapterIndex = -1;
    public int chapterCount;
    public BookInfoStore bookInfoStore;
    /**
     * Four padding values, all zero until layout sets them.
     */
    public int[] layoutPadding = new int[]{0, 0, 0, 0};
    public DictPlugin dictPlugin;
    public IdeaManager ideaManager;
    public AudioPlayerController audioPlayerController;
    public CRestoreRsp restoreResponse;
    public LayoutCore layoutCore;
    public boolean isOnlineBook;
    public ContentObserver settingsObserver;
    public IWindowMenu windowMenuListener = new IWindowMenu() {
        @Override
        public void onClickItem(MenuItem itemForm, View v) {
            // A null item is ignored, so the switch never reads an id from null.
            if (itemForm == null) {
                return;
            }
            // Both handled items close the menu bar and navigation bar first, then open the table
            // of contents (20) or the notes (23). Other ids do nothing.
            switch (itemForm.mId) {
                case 20:
                    if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null) {
                        BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).close();
                    }
                    SystemBarUtil.closeNavigationBar(getActivity());
                    showTableOfContents(false);
                    break;
                case 23:
                    if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null) {
                        BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).close();
                    }
                    SystemBarUtil.closeNavigationBar(getActivity());
                    // Passes -1L rather than a real bookmark id.
                    showLineNote(-1L);
                    break;
            }
        }

        @Override
        public void onLongClickItem(MenuItem itemForm, View v) {

        }
    };

    public boolean isBrightnessChanging = false;
    public BroadcastReceiver broadcastReceiver;
    public AbsWindow curWindow;
    public boolean isDialogShowing;
    public IWindowListener windowListener = new IWindowListener() {

        // The night frame uses a bright background only when no window is showing. hasWindowShow
        // turns it off again.
        @Override
        public void noWindowShow() {
            if (BookBrowserFragment.getNightFrame(BookBrowserFragment.this) != null) {
                BookBrowserFragment.getNightFrame(BookBrowserFragment.this).needBrightBg(true);
            }
        }

        @Override
        public void hasWindowShow() {
            if (BookBrowserFragment.getNightFrame(BookBrowserFragment.this) != null) {
                BookBrowserFragment.getNightFrame(BookBrowserFragment.this).needBrightBg(false);
            }
        }
    };
    public boolean dirty;
    public WindowReadNoteBubble noteBubble;
    public WindowPublicNoteBubble publicNoteBubble;
    public List<String> groupIds;
	public int dialogMode = -1;
    public String bookKey;
    public WindowWebView webWindow;
    public ForegroundListener foregroundListener;
    public ReadLogListener ttsActionPlayer;
    public Runnable pendingRunnable;
    public boolean guideShown;
    public boolean fullScreen;
    public boolean bookOpened;
    public WindowChapterMark chapterMarkWindow;
    /**
     * isRefreshPending is cleared only after onRefreshPage returns.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            layoutCore.onRefreshPage(true);
            isRefreshPending = false;
        }
    };
    public ReadCounter openResult = new ReadCounter();
    public boolean isAutoScroll = true;
    public boolean isSelecting = false;
    public String selectedText = "";
    public boolean isFirstRender = true;
    public CommonWindow commonWindow;
    public HighLighter highLighter;
    public Activity_BookBrowser_TXT activity;
    public WindowAllFont allFontWindow;
    public View.OnKeyListener keyListener;
    public SystemBarTintManager statusBarTint;
    public WindowLineNote lineNoteWindow;
    public int currentChapterIndex = -1;
    public boolean ttsPlaying, isAutoReading;
    public ListenerWindowStatus windowStatusListener = new ListenerWindowStatus() {
        @Override
        public void onOpened(int id) {
            // Page turning by TTS is blocked while any window is open and restored on close,
            // whatever the window id.
            BookBrowserFragment.this.enableTtsPageTurn(false);
        }

        @Override
        public void onClosed(int id) {
            BookBrowserFragment.this.enableTtsPageTurn(true);
            // 900000013 is the note bubble window; any other id clears the public note bubble
            if (id == 900000013) {
                BookBrowserFragment.setNoteBubble(BookBrowserFragment.this, null);
            } else {
                BookBrowserFragment.setPublicNoteBubble(BookBrowserFragment.this, null);
            }
        }
    };
    public BookPosition bookPosition;
    public boolean addShelfPrompted;
    public WindowPageTurnMode pageTurnModeWindow;
    public int highlightEndPos = -1;
    public long timeSpend;
    public boolean chapFeePending = false;
    public boolean awaitingTokenLogin = false;
    public Bundle savedState;
    public boolean isRestoredViewShown;
    public boolean autoScrolling;
    public boolean dataLoading;
    public Rect visibleRect;
    public BookHighLight highLight;
    public Intent resultIntent;
    public String lastErrorMsg;
    public ReadLogListener ttsController;
    public float scaleFactor;
    public float densityScale;
    public int lastPageIndex = -1;
    public int lastChapterIndex = -1;
    public ReadExceptionDetector readExceptionDetector;
    public boolean chapterLoaded;
    public boolean paused;
    public BottomMenuDialogHelper bottomMenuHelper;
    public Searcher searcher;
    public View rootView;
    public BookViewContentRoot contentRoot;
    public MotionEvent downEvent2 = null, downEvent = null, upEvent = null;
    public boolean chapterLocked;
    public String pendingNetBook;
    public ImageView coverImage;
    public boolean isExitPending = false;
    public boolean isSearching = false;
    public boolean isRefreshPending = false;
    public JNIDividePageCallback dividePageCallback;
    public JNINavigationCallback navigationCallback;
    public ChapterAdHandler bookDataSource;
    public boolean layoutReady;
    public boolean webWindowShown;
    public boolean themeChanged;
    public String pendingPosition;
    public boolean menuShown;
    public boolean pageTurning;
    public boolean layoutChanged = false;
    public int screenWidth = -1;
    public int screenHeight = -1;
    public ListenerWindowStatus windowCloseListener = new ListenerWindowStatus() {
        @Override
        public void onOpened(int id) {

        }

        @Override
        public void onClosed(int id) {
            ThemeManager2.getInstance().onWindowClosed();
            // System bars are restored only when the activity is still alive and the dialog with
            // this id is not showing.
            if (getActivity() != null && !getActivity().isFinishing()
                    && !BookBrowserFragment.getWindowControl(BookBrowserFragment.this).isShowing(800000000)) {
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(BookBrowserFragment.getTintManager(BookBrowserFragment.this), false);
                    BookBrowserFragment.getBrowserActivity(BookBrowserFragment.this).hideSystemStatusBar();
                }
                // The navigation bar stays as it is while the menu window with this id is open.
                if (!BookBrowserFragment.getWindowControl(BookBrowserFragment.this).isShowing(900000001)) {
                    SystemBarUtil.closeNavigationBar(getActivity());
                }
                // The flag is cleared before logging, so one brightness session logs one event
                // when the window closes.
                if (isBrightnessChanging) {
                    isBrightnessChanging = false;
                    // 亮度调节统计
                    BrightnessLogger.log(String.valueOf(ConfigMgr.getInstance().getReadConfig().mBrightness), "a_brightness", "亮度");
                }
                // The note menu is dismissed only when no TTS double-click tip view is held.
                if (BookBrowserFragment.getTtsDoubleClickTips(BookBrowserFragment.this) == null) {
                    BookBrowserFragment.dismissNoteMenu(BookBrowserFragment.this);
                }
            }
        }
    };

    public StateListener stateListener = new StateListener() {
        @Override
        public void onStart() {
            // Jumping back is only possible while the read menu bar exists; otherwise onStart does
            // nothing.
            if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null) {
                // History recording is switched off before the jump. The jumped-from entry is then
                // dropped with removeLast.
                PositionHistory.getInstance().setEnabled(false);
                String pos = PositionHistory.getInstance().getPreviousPath();
                // 返回上一个位置
                layoutCore.onGotoPosition(pos);
                // The bar's maximum is the last page index: 300 pages give 299.
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).showLastProgressIndex(true,
                        PositionHistory.getInstance().getPreviousPosition(), layoutCore.getBookPageCount() - 1, true);
                PositionHistory.getInstance().removeLast();
                EventTracker.track(getEventPageUrl(), "", "back_to_last_point", "返回上一节点");
            }
        }

        @Override
        public void onStop() {
            // Returns to the saved anchor, then resets it to (null, -1) so a later stop cannot
            // reuse it.
            layoutCore.onGotoPosition(PositionHistory.getInstance().anchor);
            PositionHistory.getInstance().setAnchor(null, -1);
            if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null) {
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).close();
            }

        }
    };
    public ViewScrollListener scrollListener = new ViewScrollListener() {

        @Override
        public void onScrollEnd(View v) {
            // Recording goes off at drag end. onScroll turns it back on while dragging.
            PositionHistory.getInstance().setEnabled(false);
            if (bookSession != null) {
                // Only the history trim is skipped when there is no session.
                PositionHistory.getInstance().trimHistory(bookSession.getPageCount()); //裁剪历史项
            }
            String path = layoutCore.getPosition();
            // The tag must be a non-null String. "Pre" and "Next" are matched ignoring case, and
            // any other tag only trims history.
            String tag = (String) v.getTag();
            if (tag.equalsIgnoreCase("Pre")) {
                // The current path is stored before the chapter check, so it is saved even when no
                // chapter change follows.
                bookSession.setBookPath(path);
                if (!bookSession.hasPrevChapter())//上一章不存在
                {
                    // No previous chapter shows a toast and leaves the position unchanged.
                    APP.showToast(com.vellelor.iReaderFree.R.string.read_pre_Chap_frist);
                    return;
                }
                layoutCore.onPrevChap();//回到上一章
            } else if (tag.equalsIgnoreCase("Next")) {
                bookSession.setBookPath(path);
                PayManager.getInstance().setPackageRegion("CLI_bkmu1001", "ReadMenu");
                if (!bookSession.hasNextChapter()) {
                    APP.showToast(com.vellelor.iReaderFree.R.string.read_next_Chap_last);
                    return;
                }
                layoutCore.onNextChap();
            }
        }

        @Override
        public void onScroll(View v, float weight) {
            PositionHistory.getInstance().setEnabled(true);
            // The weight is truncated to an int for the history default: 2500.7 becomes 2500.
            PositionHistory.getInstance().setDefaultPosition((int) weight);
            boolean isPrecent = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
            String position = layoutCore.getPosition();
            bookSession.setBookPath(position);
            // In page mode the weight is a page index. Otherwise it is a percentage scaled by
            // 10000: 2500 goes to 0.25.
            if (isPrecent)
                layoutCore.onGotoPage((int) weight);
            else
                layoutCore.onGotoPercent(weight / 10000.0f);

        }
    };
    public ReadSettingListener settingListener = new ReadSettingListener() {
        @Override
        public void onChangeNightMode(boolean isSelect) {

        }

        @Override
        public void onChangeBright(float bright) {
            // The slider gives 0 to 100, and the changer takes 0 to 1: 60 becomes 0.6.
            configChanger.brightnessTo(bright / 100.0f);
            if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null) {
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).invalidate();
            }
            // Marks an adjustment so windowCloseListener logs the brightness when the window
            // closes.
            isBrightnessChanging = true;
        }

        @Override
        public void onSummaryChange(final Config_Read_Summary summary,
                                    int flag) {
            // A null summary leaves theme and night settings unchanged.
            if (summary == null) {
                return;
            }
            // Night themes are applied at once and return here, so they never reach the posted
            // runnable.
            if (summary.file.startsWith("theme_bg_yejian")) {
                ConfigMgr.getInstance().getGeneralConfig().changeReadNight(true);
                BookBrowserFragment.hideTtsViewsOf(BookBrowserFragment.this);
                BookBrowserFragment.refreshAfterRestore(BookBrowserFragment.this);
                return;
            }
            // All other themes are applied later through the posted runnable, so summary is read
            // after this call returns and must stay final.
            getHandler().post(new Runnable() {

                @Override
                public void run() {
                    // "theme_user" skips every theme and night-mode change below. The view is
                    // still refreshed and theme listeners are still notified.
                    if (!summary.file
                            .equalsIgnoreCase("theme_user")) {
                        nightMode = false;
                        if (BookBrowserFragment.getHighLighter(BookBrowserFragment.this) != null) {
                            BookBrowserFragment.getHighLighter(BookBrowserFragment.this)
                                    .setNightMode(BookBrowserFragment.this.nightMode);
                        }
                        // Night mode is set before themeTo, so the new theme is applied with the
                        // current night state.
                        configChanger.enableNightMode(BookBrowserFragment.this.nightMode,
                                bookSession.isFineBook());
                        configChanger.themeTo(summary.file);
                        if (summary.file.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(summary.file);
                            //也记录普通的夜间模式
                            ConfigMgr.getInstance().getGeneralConfig().changeReadNight(true);
                        } else {
                            //改成非夜间模式
                            BookBrowserFragment.hideTtsViewsOf(BookBrowserFragment.this);
                            // Leaving night mode stores the read config's theme as the general
                            // style, then clears the night flag.
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeReadNight(false);
                        }
                    }
                    BookBrowserFragment.this.refreshReadView(-2);
                    ThemeManager2.getInstance().notifyThemeChanged(true);//主题切换
                    BookBrowserFragment.invokeUpdateStatusBarTheme(BookBrowserFragment.this);

                }
            });
        }

    };
    public FontChangeListener fontChangeListener = new FontChangeListener() {
        @Override
        public void onChangeFont(String path) {
            showAllFontWindow();
        }

        @Override
        public void onChangeFontSize(int size) {
            // The highlighter gets the changer again after each size change. It is used here
            // without a null check.
            configChanger.sizeTo(size);
            BookBrowserFragment.getHighLighter(BookBrowserFragment.this).setConfigChanger(configChanger);
        }
    };
    public ReadMenuListener readMenuListener = new ReadMenuListener() {

        @Override
        public void onViewClick(View v) {
            // Auto scroll is not started on an HTML fee page, and the menu stays open there.
            if (layoutCore.isHtmlFeePageCur()) {
                return;
            }
            if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null) {
                // The menu closes without animation before auto scroll starts, so no closing
                // animation overlaps the scroll.
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).closeWithoutAnimation();
            }
            TaskMgr.getInstance().addFeatureTask(11);
            layoutCore.onTryStartAutoScroll();
            EventTracker.track(getEventPageUrl(), BookBrowserFragment.this.getChapterKey(), "settingautoread", "设置自动阅读");
        }

        // Sent by the page-turn item of the settings footer: it opens the page-turn mode choice.
        @Override
        public void onDismiss() {
            showPageTurnMode();
        }


        @Override
        public void onChangeConfig(final Config_Read_Summary summary,
                                   int flag) {
            // Unlike onSummaryChange, this path has no null check here, so a null summary reaches
            // applyConfigSummary.
            applyReadStyle(summary);
        }
    };
	public boolean isBatteryWarned;
	public boolean show;
	public long bookId;
	public String bookIdString;
	
	/**
	 * The two HighLighter fields are static, so this reset applies to every HighLighter, not only
	 * this fragment's.
	 */
	private void resetHighLightState(boolean refresh) {
		HighLighter.sNoteIdForStrong = -1;
		HighLighter.sIsShowNoteNaviIcon = false;
		if (refresh) {
			postRefreshPage();
		}
	}
	
	/**
	 * The presenter is set at construction, so the static presenter accessors below return it from
	 * the start.
	 */
	public BookBrowserFragment() {
		setPresenter(new ReadOrderPresenter(this));
	}

	public static boolean isValviVioOf(BookBrowserFragment fragment) {
		return fragment.isValviVio();
	}

	public static FragmentPresenter getPresenterDirect(BookBrowserFragment fragment) {
		return fragment.mPresenter;
	}

	public static MotionEvent getUpEvent(BookBrowserFragment fragment) {
		return fragment.upEvent;
	}

	public static FragmentPresenter getPresenterForMenu(BookBrowserFragment fragment) {
		return fragment.mPresenter;
	}

	public ListenerMenuBar menuBarListener = new ListenerMenuBar() {
		@Override
		public void onMenuBar(int i, int menuId, int attr, int anchor) {
			switch (menuId) {
			case 1:
				getWindowControl(BookBrowserFragment.this).dissmiss(i);
				// Finishing is posted 100 ms after the dismiss so the menu can close before the
				// fragment goes away.
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 100);
				break;
			case 2:
				if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
					SystemBarUtil.setSystemBarEnabled(getTintManager(BookBrowserFragment.this), false);
					getBrowserActivity(BookBrowserFragment.this).hideSystemStatusBar();
				}
				SystemBarUtil.closeNavigationBar(getActivity());
				doShowSearchWindowWithRecord(BookBrowserFragment.this, false);
				EventTracker.trackClick(BookBrowserFragment.this, getChapterKey(), "a_search_fulltext", "\u5168\u6587\u641c\u7d22"); 
				break;
			case 3:
				if(layoutCore.isHtmlFeePageCur() || layoutCore.isPatchPageCur() || layoutCore.isPatchPageCur()){
					APP.showToast(R.string.book_pre_read_book_mark);
					return;
				}
				TaskMgr.getInstance().addFeatureTask(7);
				// A true result from the long-press call is treated as failure, and the tap call
				// is then never tried.
				if (bookSession.handleLongPressAt(null, 0, 0)) {
					APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
				} else if (bookSession.handleTapAt(null, 0, 0)) {
					if (getHighLighter(BookBrowserFragment.this) != null) {
						getHighLighter(BookBrowserFragment.this).setBookMarks(bookSession.getBookMarks());
					}
					// The page is only redrawn when not in single-page effect mode 3; in that mode
					// the bookmark list is updated without a redraw.
					if (layoutCore.getcurrentEffectMode() != 3 ||
							layoutCore.isTwoPage()) {
						layoutCore.onRefreshPage(false);	
					}
					APP.showToast(getResources().getString(R.string.toast_read_add_mark_success));
					EventTracker.trackClick(BookBrowserFragment.this, getChapterKey(), "a_bookmark", "\u52a0\u5165\u4e66\u7b7e");
				} else {
					APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
				}
				SystemBarUtil.closeNavigationBar(getActivity());
				break;
			case 4:
				new ReadMoreMenu(bookSession).showMoreMenu(getActivity(), getWindowControl(BookBrowserFragment.this), this, anchor, -2,
						getHighLighter(BookBrowserFragment.this).currPageIsHasBookMark(), true, groupCount > 0 && PluginRely.isIMSupport(), supportChapShare);
				EventTracker.trackClick(BookBrowserFragment.this, getChapterKey(), "a_more", "\u66f4\u591a");
				break;
			case 6:
				openFeePage(i);
				EventTracker.trackClick(BookBrowserFragment.this, getChapterKey(), "a_buy", "\u8d2d\u4e70");
				break;
			case 16:
				TaskMgr.getInstance().addFeatureTask(7);
				// 删除书签
				ArrayList<BookMark> deleteList = new ArrayList<BookMark>();
				// Every bookmark whose position falls on the current page is removed, not just
				// one.
				for (BookMark b : (getHighLighter(BookBrowserFragment.this).getBookMarks())) {
					if (layoutCore.isPositionInCurPage(b.mPositon)) {
						deleteList.add(b);
					}
				}
				if (deleteList.size() > 0) {
					// On success the in-memory list drops the same marks. On failure it is
					// reloaded from the session so the highlighter matches what is stored.
					if (bookSession.deleteBookMarks2(deleteList)) {
						getHighLighter(BookBrowserFragment.this).getBookMarks().removeAll(deleteList);
						uploadBookmarks(deleteList);
					} else {
						getHighLighter(BookBrowserFragment.this).setBookMarks(bookSession.getBookMarks());
					}
					if (layoutCore.getcurrentEffectMode() != 3 ||
							layoutCore.isTwoPage()) {
						layoutCore.onRefreshPage(false);	
					}
				}
				APP.showToast(getResources().getString(R.string.toast_read_delete_mark_success));
				SystemBarUtil.closeNavigationBar(getActivity());
				break;
			case 18:
				addedToShelf = true;
				// Stored as "<bookID>-false" under the TTS add-to-shelf key.
				SPHelperTemp.getInstance().setString("sp_tts_isaddshelf", bookSession.getBookItem().mBookID + "-false");
				APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
				break;
			case 24:
				if (getPresenterForMenu(BookBrowserFragment.this) != null) {
					((ReadOrderPresenter) peekPresenter(BookBrowserFragment.this)).openFeelingList(bookSession);
					EventTracker.trackClick(BookBrowserFragment.this, getChapterKey(), "a_feeling", "\u968f\u611f");
				}
				break;
			case 25:
				PluginRely.jumpToSearchResult("");
				EventTracker.trackClick(BookBrowserFragment.this, getChapterKey(), "a_search_bookstore", "\u4e66\u57ce\u641c\u7d22");
				break;
			case 32:
				AudioPlayHelper.play(getBookId3());
				EventTracker.trackClick(BookBrowserFragment.this, getChapterKey(), "a_play_music", "\u64ad\u653e\u97f3\u4e50");
				break;
			case 33:
				AudioPlayHelper.pause();
				break;
			case 34:
				if (getPresenter(BookBrowserFragment.this) != null) {
					PluginRely.startActivityOrFragment(((ReadOrderPresenter) getPresenter(BookBrowserFragment.this)).getView().getActivity(),
							((ReadOrderPresenter) getPresenter(BookBrowserFragment.this)).commonMessage.commonReadInfo.commonReadUrl, null);
				}
				break;
			case 36:
				if (PluginRely.isIMSupport() && groupCount > 0 && getGroupIds(BookBrowserFragment.this) != null &&
				getGroupIds(BookBrowserFragment.this).size() > 0) {
					// Integer.parseInt throws NumberFormatException if the book id text is not
					// numeric.
					PluginRely.jumpRelateGroup(Integer.parseInt(getBookIdOf(BookBrowserFragment.this)), (ArrayList) getGroupIds(BookBrowserFragment.this));
				}
				break;
			case 35:
				EventTracker.trackClick(BookBrowserFragment.this, getBookIdOf(BookBrowserFragment.this), "tts_setting", "TTS");
				// TTS is refused only for a non-TXT book without a relation book. With a null
				// session this check is skipped.
				if(bookSession != null && !bookSession.isTxtFormat() && !((ReadOrderPresenter) getPresenter(BookBrowserFragment.this)).hasRelationBook()){
					APP.showToast(R.string.book_forbiden_tts);
					return;
				}
				// The guide manager is created lazily on first TTS use.
				if(getAutoTurnController(BookBrowserFragment.this) == null){
					setAutoTurnController(BookBrowserFragment.this, new GuidePopManager());
				}
				if(getPresenter(BookBrowserFragment.this) != null && ((ReadOrderPresenter) getPresenter(BookBrowserFragment.this)).hasRelationBook()){
					showTtsRoleMenu();
				}else{
					getWindowControl(BookBrowserFragment.this).dissmiss(900000000);
					openTtsPlayerOf(BookBrowserFragment.this);
				}
				
				break;
			case 37:
				String urlId = "";

				// The book item's numeric id is preferred; the text id is the fallback when there
				// is no session or item.
				if (bookSession != null && bookSession.getBookItem() != null) {
					urlId = "" + bookSession.getBookItem().mBookID;
				}else {
					urlId = getBookIdOf(BookBrowserFragment.this);
				}
				
				core layout = layoutCore;
				ReadCoverHelper.openCorrectionFragment(null, urlId, layout.getChapIndexCur(), layout.getPositionPercent(), layout.getPageContent());
				break;
			case 23:
			case 38:
				// 23 shares the book, 38 shares the current chapter
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						BookItem book = bookSession.getBookItem();
						// menuId is read when the delayed task runs, 220 ms later, so the capture
						// must stay final.
						boolean isChapter = menuId == 38 ? true : false;
						Bundle bundle = new Bundle();
						String url = null;
						String bookName = book.mName;
						String chapterName = "";

						if (isChapter) {
							bundle.putBoolean("isChap", true);
							core layout = layoutCore;
							int chapterIndex = layout.getChapterCatalogIndex(layout.getChapIndexCur());
							// Catalog index is 0-based while shareChapId is 1-based, e.g. 0
							// becomes 1. A result of 0 or less, e.g. from -1, falls back to
							// chapter 1.
							chapterIndex += 1;//chapterIndex按照从0开始索引
							bundle.putInt("shareChapId", chapterIndex > 0 ? chapterIndex : 1);
							chapterName = layoutCore.getChapterNameCur();
						}						
						// The chapter name replaces the book name only when sharing a chapter and
						// the name is non-empty.
						if(isChapter  && !TextUtils.isEmpty(chapterName)){
								bookName = chapterName;
						}
						ShareHelper.shareBook(book.mType, book.mBookID, url, bookName, book.mAuthor, bundle);
					}
				}, 220);
				break;
			default:
				return;
			}
		}
	};
	public Runnable emptyRunnable = new Runnable() {
		@Override
		public void run() {
		}
	};
	public JsBridgeCallback jsBridgeCallback = new JsBridgeCallback() {
		@Override
		public void onJsCall(String info) {
			try {
				JSONObject json = new JSONObject(info);
				reFeeUrl = json.optString("url", "");
				
				// An empty or missing "url" turns off page flipping and selection mode; any
				// non-empty value turns selection mode on.
				if(TextUtils.isEmpty(reFeeUrl)){
					isAutoScroll = false;
					setSelectionMode(BookBrowserFragment.this, false);
					return;
				}
				setSelectionMode(BookBrowserFragment.this, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	public CommonWindowCallback fullScreenCallback = new CommonWindowCallback() {
		@Override
		public void onStateChanged(int state) {
			// Every state is ignored while no common window exists.
			if (getCommonWindow(BookBrowserFragment.this) == null) {
				return;
			}
			switch (state) {
				case 1:
					getCommonWindow(BookBrowserFragment.this).setVisibility(View.VISIBLE);
					getCommonWindow(BookBrowserFragment.this).setShowState(true);
					getCommonWindow(BookBrowserFragment.this).setTopOffset(getWebWindow(BookBrowserFragment.this).getTop());
					break;
				case 2:
					if (getCommonWindow(BookBrowserFragment.this).isWindowShowing()) {
						getCommonWindow(BookBrowserFragment.this).setBackgroundColor(APP.getResources().getColor(R.color.search_harf_transparent_bg));
					}
					break;
				case 3:
					if (getCommonWindow(BookBrowserFragment.this) != null && getCommonWindow(BookBrowserFragment.this).isWindowShowing()) {
						getCommonWindow(BookBrowserFragment.this).setBackgroundColor(APP.getResources().getColor(R.color.transparent));
					}
					break;
				case 4:
					// The reload is posted to the application handler, so it runs after this
					// callback returns rather than inside it.
					IreaderApplication.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run() {
							layoutCore.reloadChapter();
						}
					});
					break;
			}
		}
	};
	public boolean deleteDialogShown = false;
	public TtsEventListener ttsListener = new TtsEventListener() {
		@Override
		public void onStart() {
			layoutCore.stopTTS();
			postRefreshPage();
			dirty = true;
		}

		@Override
		public void onStop() {
			layoutCore.startTTS();
			postRefreshPage();
		}

		@Override
		public void onStatusChanged(TTSStatus status) {
			switch (status) {
				case Play:
					// Starting playback stops auto-scroll. Read timing starts only when the file
					// being played is the current selection.
					layoutCore.onStopAutoScroll();
					if (TtsManager.isPlayingFile(getCurrentSelection())) {
						if (ReadTracker.getInstance() != null) {
							ReadTracker.getInstance().startTiming();
						}
					}
					break;
				case Pause:
					if (TtsManager.isCurrentFile(getCurrentSelection())) {
						if (ReadTracker.getInstance() != null) {
							ReadTracker.getInstance().pauseTiming();
						}
					}
					break;
				case Stop:
					// The page-changed handling runs on Stop before timing is paused, and it runs
					// whether or not the file matches.
					postRefreshPage();
					if (TtsManager.isCurrentFile(getCurrentSelection())) {
						if (ReadTracker.getInstance() != null) {
							ReadTracker.getInstance().pauseTiming();
						}
					}
					break;
				default:
					break;
			}
		}

		@Override
		public int onResult(String start, String end, String next) {
			boolean isStartInPage = layoutCore.isPositionInCurPage(start);
			boolean isEndInPage = layoutCore.isPositionInCurPage(end);
			boolean isNextInPage = layoutCore.isPositionInCurPage(next);
			// Any overlap with the current page marks it dirty so it is redrawn.
			if (isStartInPage || isEndInPage) {
				dirty = true;
			}
			if (isStartInPage && !isEndInPage || !isStartInPage && isEndInPage) {
				if (isStartInPage && !isEndInPage && !isNextInPage || !isStartInPage && isEndInPage && isNextInPage) {
					// The TTS mark is drawn only while the app is in the foreground, but 3 is
					// returned either way.
					if (APP.sIsFontground)
						layoutCore.addTTSMark(start, end, false);
					return 3;
				}
				return 2;
			}
			return 1;
		}

		@Override
		public void onPositionChanged(final String start, final String end, final boolean showPanel) {
			// The mark is drawn on the main thread because this callback may arrive from another
			// thread. Nothing happens while the app is in the background.
			IreaderApplication.getInstance().runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (APP.sIsFontground) {
						layoutCore.addTTSMark(start, end, showPanel);
						boolean isStartInPage = layoutCore.isPositionInCurPage(start);
						boolean isEndInPage = layoutCore.isPositionInCurPage(end);
						if (isStartInPage || isEndInPage) {
							dirty = true;
						}
					}
				}
			});
		}
	};
    public BookSession book;

    /**
     * These stay -1 until measured. applyReadConfig treats values <= 0 as unknown.
     */
    public int contentWidth = -1;
    public int contentHeight = -1;

    /**
     * Window currently shown over the reader
     */
    public AbsWindow activeWindow;

    public ForegroundListener bookRelateController;

    public boolean isVerticalLayout;
    public boolean layoutFlag;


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
        autoScroll.isImmersive = isImmersiveRead();
        autoScroll.setListenerAutoScroll(new ListenerAutoScroll() {

            @Override
            public void changeScrollStatus(boolean enabled) {

                layoutCore.onStopAutoScroll();
                quitAutoRead();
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
                    if (readLogListenerOf(BookBrowserFragment.this) != null) {
                        readLogListenerOf(BookBrowserFragment.this).onAutoScrollResume();
                    }
                }
            }
        });
        autoScroll.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
                // Opening the window pauses the log and shows the bars that the config keeps
                // hidden. It also clears the scrolling flag.
                if (readLogListenerOf(BookBrowserFragment.this) != null) {
                    readLogListenerOf(BookBrowserFragment.this).onAutoScrollPause();
                }
                SystemBarUtil.openNavigationBar(getActivity());
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(getTintManager(BookBrowserFragment.this), true);
                    getBrowserActivity(BookBrowserFragment.this).showSystemStatusBar();
                    getReadMenuBar(BookBrowserFragment.this).setBarPadding(IMenu.MENU_HEAD_HEI);
                    refreshMenuUI();
                }
                layoutCore.mIsAutoScrolling = false;
            }

            @Override
            public void onClosed(int id) {
                // Only the close of this auto-scroll window restores the hidden bars and clears
                // the popup window.
                if (autoScroll.getId() == id) {
                    if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                        SystemBarUtil.setSystemBarEnabled(getTintManager(BookBrowserFragment.this), false);
                        getBrowserActivity(BookBrowserFragment.this).hideSystemStatusBar();
                    }
                    SystemBarUtil.closeNavigationBar(getActivity());
                    // Auto scroll goes on unless the panel's stop ended it.
                    if (layoutCore.mAutoScrollOn && readLogListenerOf(BookBrowserFragment.this) != null) {
                        layoutCore.onResumeAutoScroll();
                        layoutCore.mIsAutoScrolling = true;
                        readLogListenerOf(BookBrowserFragment.this).onAutoScrollResume();
                    }
                    setActiveWindow(BookBrowserFragment.this, null);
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

    public static void notifyChapterDownloadedOf(BookBrowserFragment maApp, int bookId, int chapterIndex, boolean success) {
        maApp.notifyChapterDownloaded(bookId, chapterIndex, success);
    }

    public static ReadOrderPresenter fetchPresenter(BookBrowserFragment maApp) {
        return maApp.mPresenter;
    }

    public static MotionEvent setUpEvent(BookBrowserFragment maApp, MotionEvent contentEvent) {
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
        // Inner line spacing is half the line spacing; 1.0 gives 0.5. Both section spacings
        // take the same value.
        layoutCore.setConfigLineSpaceInnerPer(conf.mRead_Style.lineSpace * 0.5f);
        layoutCore.setConfigLineSpacePer(conf.mRead_Style.lineSpace);
        layoutCore.setConfigSectSpaceInnerPer(conf.mRead_Style.sectSpace);
        layoutCore.setConfigSectSpacePer(conf.mRead_Style.sectSpace);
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
                setBookInfoStore(BookBrowserFragment.this, null);
            }
        });
        bookInfoStore.setFooterVisible(hasIndicators);
        bookInfoStore.show(layoutCore, str.str1, str.str2, horBtns, false);
    }


    private void showNoteBubbles(String unique) {
        // Strong keys share one note id, so their highlights are looked up by sNoteIdForStrong.
        // Other keys are looked up by their unique key. A null or empty result shows no bubble.
        List<BookHighLight> hightLights = StringUtil.isStrongKey(unique) ? mPresenter.getHighlightsAt(HighLighter.sNoteIdForStrong) : mPresenter.getHighlightsByKey(unique);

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
                        dismissWithoutAnimationOf(BookBrowserFragment.this, 900000013);
                        break;
                    case 2:
                        // The position from the bubble is one higher than the index
                        // updateHighlight receives.
                        callOpenNoteDetail(BookBrowserFragment.this, position - 1, book);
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
        return isLayoutOpened(maApp);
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
    public TouchHelper touchHelper;
    public boolean isTtsMode;
    public String lastEventStr;
    public String tailAdId;
    public boolean isVertical;
    public boolean isRestoring;
    public boolean isNightChanged;
    public boolean isOrderShown;
    public boolean isFeeShown;
    public String openFrom;
    public boolean isBatchOrdering;
    public boolean isLocked = false;


    /**
     * The listener is installed only when both the book session and the content root exist.
     * Dispatch order is: scaling/scrolling helper, two-finger press to the core, then the gesture
     * detector.
     */
    private void setupTouchListener() {
        gestureDetector = new FragmentTouchDetector(new FragmentGestureListener());

        if (bookSession != null && contentRoot != null) {
            contentRoot.setLongClickable(true);
            contentRoot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    // Masking strips the pointer-index bits, so POINTER_DOWN and POINTER_UP for
                    // any finger compare equal to the constants.
                    int action = e.getAction() & MotionEvent.ACTION_MASK;
                    // Any new touch closes the read widget menu first.
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (readWidgetOf(BookBrowserFragment.this) != null) {
                            readWidgetOf(BookBrowserFragment.this).closeMenu();
                        }
                    }
                    int pointerCount = e.getPointerCount();
                    if (pointerCount > 1) {
                        if (touchHelper != null && (touchHelper.isScaling() || touchHelper.isScrolling())) {
                            if (lastMotionEventOf(BookBrowserFragment.this) != null) {
                                // Replays the saved second-finger press once, so the helper sees
                                // the start of the gesture. The copy is recycled and cleared so it
                                // is not replayed twice.
                                touchHelper.onTouch(v, lastMotionEventOf(BookBrowserFragment.this));
                                lastMotionEventOf(BookBrowserFragment.this).recycle();
                                setLastMotionEvent(BookBrowserFragment.this, null);
                            }
                            boolean isHandle = touchHelper.onTouch(v, e);
                            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                touchHelper.setTouching(false);
                            }
                            return isHandle;
                        }
                        // Only the arrival of the second finger is offered to the layout core. If
                        // the core claims it, the event is consumed and later events are routed to
                        // the scaling/scrolling helper.
                        if (action == MotionEvent.ACTION_POINTER_DOWN && pointerCount == 2) {
                            if (layoutCore.onTwoFingerPress((int) e.getX(0), (int) e.getY(0),
                                    (int) e.getX(1), (int) e.getY(1))) {
                                // Cancel the running gesture and keep a copy of the event to replay later
                                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                                    // The detector gets a cancel so it drops the one-finger
                                    // gesture in progress. This changes e in place, so the copy
                                    // below must be set back to POINTER_DOWN.
                                    e.setAction(MotionEvent.ACTION_CANCEL);
                                    getGestureDetector(BookBrowserFragment.this).onTouchEvent(e);
                                }
                                // The copy is kept for the touch helper, which replays and
                                // recycles it.
                                setLastMotionEvent(BookBrowserFragment.this, MotionEvent.obtain(e));
                                lastMotionEventOf(BookBrowserFragment.this).setAction(MotionEvent.ACTION_POINTER_DOWN);
                                return true;
                            }
                        }

                    }
                    // The release of a pull on the page lets the bookmark slider add or remove the mark.
                    if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && contentRoot.getTranslationY() != 0) {
                        bookDocument.onDragRelease(0);
                    }
                    // While the lower bar is shown, events that nothing above claimed are returned
                    // unhandled instead of reaching the gesture detector.
                    if (!bottomVisible) {
                        return getGestureDetector(BookBrowserFragment.this).onTouchEvent(e);
                    }

                    return false;
                }
            });
        }
    }

    private final void dispatchHighlightStrs(JNIMessageStrs strs, Rect r) {
        if (isDialogShowing) {
            showPinchImage(strs, -1, r, false, true);
        }
    }

    /**
     * Window ID 900000014 is shared by show and dismiss. Choosing item 1 hides the note navigation
     * icon, then restores the saved bundle once and clears it. With no bundle it shows the note
     * bubbles for an empty key.
     */
    private void showNoteHighlight(RectF rectF) {
        WindowReadNoteHighlight.OnNoteHighlightClickListener listener = new WindowReadNoteHighlight.OnNoteHighlightClickListener() {
            @Override
            public void onClick(int index) {
                if (index == 1) {
                    HighLighter.sIsShowNoteNaviIcon = false;
                    getWindowControl(BookBrowserFragment.this).dissmiss(900000014);
                    if (savedState != null) {
                        startNoteDetailActivity(savedState);
                        setSavedState(BookBrowserFragment.this, null);
                    } else {
                        showNoteBubblesOf(BookBrowserFragment.this, "");
                    }
                }
            }
        };
        WindowReadNoteHighlight windowReadNoteHighlight = new WindowReadNoteHighlight(getContext(), rectF, listener);
        mControl.show(900000014, windowReadNoteHighlight);
    }

    public static WindowControl getControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static FragmentPresenter getPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static Time getTime(BookBrowserFragment fragment) {
        return fragment.currentTime;
    }

    public static ReadOrderPresenter getFragmentPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    /**
     * With the dictionary plugin installed, the plugin's own dictionary is initialised. Otherwise
     * only the segmentation dictionary path is set.
     */
    private void initDictPlugin() {
        dictPlugin = (DictPlugin) PluginFactory.createPlugin("plugin_dict2");
        if (isDictPluginInstalled()) {
            dictPlugin.initDictionary();
        } else {
            setSegDictPath();
        }
    }

    /**
     * Returns early without a data source, session or book item. Control words in str1 are handled
     * and end the call. Any other string is routed by its scheme prefix.
     */
    private final void handleNavigationStrs(JNIMessageStrs strs) {
        ChapterAdHandler bds = bookDataSource;
        if (bds == null || bookSession == null || bookSession.getBookItem() == null) {
            return;
        }
        if (!TextUtils.isEmpty(strs.str1)) {
            int objIndex = bookSession.getCurrentChapterIndex();
            int effectMode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
            if (effectMode == 3) {
                // In effect mode 3 the current page index is used instead of the chapter index.
                objIndex = pageIndex;
            }
            if ("fee_reload".equals(strs.str1)) {
                mPresenter.refreshChapterOrder(String.valueOf(bookSession.getBookItem().mBookID), objIndex);
                return;
            } else if ("chapter_order".equals(strs.str1)) {
                OnlineDownloadManager.getInstance().orderChapter(bookSession.getBookItem().mBookID, objIndex, null, false);
                return;
            } else if ("batch_order".equals(strs.str1)) {
                downloadChapPack();
                isBatchOrdering = false;
                return;
            } else if ("ad_button_href".equals(strs.str1)) {
                HashMap<String, ReadOrder> map = ReadOrderPresenter.readOrderCache;
                if (map != null && map.size() > 0) {
                    // The cache key is the book ID string followed by objIndex + 1, concatenated
                    // rather than added. For example, book 123 with objIndex 4 gives "1235".
                    ReadOrder order = map.get(String.valueOf(bookSession.getBookItem().mBookID) + (objIndex + 1));
                    if (order != null && order.mAdInfo != null && !TextUtils.isEmpty(order.mAdInfo.mUrl)) {
                        OnlineNavigator.openOnlineWithRightStr(order.mAdInfo.mUrl, "");
                    }
                }
                return;
            }

        }

        if (strs.str1.startsWith("iReaderDorsaLor://")) {
            bds.handleChapAdScheme(getActivity(), strs.str1);
        } else if (strs.str1.startsWith("iReaderComment://")) {
            bds.handleUrl(getActivity(), bookSession, strs.str1);
        } else {
            bds.handleUrl(getActivity(), bookSession, strs.str1);
        }
    }

    private final void showTaggingView(String txt, Rect r) {
        TaggingView taggingView = new TaggingView(getActivity().getApplicationContext(), txt,
                WindowCommonHighlight.getContentMaxWidth());
        TwoPointF points = new TwoPointF();
        points.mPoint1 = new PointF(r.left, r.top);
        points.mPoint2 = new PointF(r.right, r.bottom);
        WindowCommonHighlight highlight = new WindowCommonHighlight(getContext(), taggingView, taggingView.mWidth, taggingView.mHeight, points);
        // Window ID 900000002 is shared with the extended tagging popup and with its dismissal on
        // link click.
        mControl.show(900000002, highlight);
    }

    public static void callOpenNoteDetail(BookBrowserFragment fragment, int chapId, BookHighLight light) {
        fragment.openNoteDetail(chapId, light);
    }

    public static CRestoreRsp getRestoreRsp(BookBrowserFragment fragment) {
        return fragment.restoreResponse;
    }

    public static void onBookOpenedOf(BookBrowserFragment fragment) {
        fragment.onBookOpened();
    }

    private void updateFullscreenBg() {
        // Landscape screens and tall portrait screens keep the background inside the layout
        if (activity.isScreenPortrait() && !(screenHeight * 1.0F / screenWidth >= 1.89F)) {
            layoutCore.setForceFullscreenBgContainLayout(false);
        } else {
            layoutCore.setForceFullscreenBgContainLayout(true);
        }
    }

    private final void reloadBook(int mBookID) {
        // An ID of 0 keeps the current book ID.
        if (mBookID != 0) {
            bookSession.getBookItem().mBookID = mBookID;
        }
        // Reload runs on the thread pool. Session and finishing state are checked again when the
        // task runs, because they may have changed after submission.
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                BookBrowserFragment fragment = BookBrowserFragment.this;
                if (fragment.bookSession != null && !fragment.isFinishing()) {
                    BookBrowserFragment.this.bookSession.loadChapters(false);
                }
            }
        });
    }

    private final void showExtendedTagging(String txt, final Rect r) {
        final int leftMargin = getResources().getDimensionPixelSize(com.vellelor.iReaderFree.R.dimen.padding_margin_15);
        final int topMargin = getResources().getDimensionPixelSize(com.vellelor.iReaderFree.R.dimen.padding_margin_10);

        // Four times the side margin is reserved. For example, a 1080 px display with a 45 px
        // margin gives a 900 px text width.
        final int textWidth = DeviceInfor.DisplayWidth(getActivity()) - (leftMargin << 2);

        final TaggingViewExtended tagView = new TaggingViewExtended(getActivity(), txt, textWidth, leftMargin, topMargin);

        tagView.setOnLinkClickListener(new TaggingViewExtended.OnLinkClickListener() {

            @Override
            public void onLinkClick(String url) {
                getWindowControl(BookBrowserFragment.this).dissmiss(900000002);
                getBookDataSourceOf(BookBrowserFragment.this).handleUrl(getActivity(), bookSession, url);
            }
        });
        tagView.setOnMeasureListener(new TaggingViewExtended.OnMeasureListener() {

            @Override
            public void onMeasured(int width, int height) {
                ((ViewGroup) tagView.getParent()).removeView(tagView);
                // The tag view was detached above because a view can have only one parent. It was
                // kept invisible only while it was being measured.
                tagView.setVisibility(View.VISIBLE);

                int w = width;
                if (w > textWidth)
                    w = textWidth;

                int screenW = contentRoot.getMeasuredWidth();
                int screenH = contentRoot.getMeasuredHeight();
                TaggingLayout layout = new TaggingLayout(getActivity());
                // The popup size adds the padding on both sides, plus the triangle height
                // vertically.
                final int displayW = w + leftMargin * 2;
                final int displayH = height + topMargin * 2 + layout.getTriangleHeight();
                // Centres the popup on the text rect. For example, r.left 100, r.right 300 and
                // displayW 400 give 200 - 200 = 0.
                int displayX = r.left + (r.right - r.left) / 2 - (displayW / 2);
                int displayY = r.top - displayH - 5;
                float windowPivotY = 1.0f;
                final int triangleW = layout.getTriangleWidth();
                // Keeps the popup inside the content width, with one margin from the edge it hit.
                if (displayX < 0) {
                    displayX = leftMargin;
                } else if (displayX + displayW > screenW) {
                    displayX = screenW - displayW - leftMargin;
                }

                // The triangle x is relative to the popup, so it points at the centre of the rect.
                int tX = r.left + (r.right - r.left) / 2 - (triangleW / 2 + displayX);
                layout.setTriangle(tX, true);
                if (displayY < 0) {
                    // No room above the text: show below it when there is more space there
                    int topWindow = r.top - 5;
                    int bottomWindow = screenH - r.bottom - 5;
                    displayY = r.bottom;
                    // The side with more free space wins. Height is capped to that space, and the
                    // ScrollView lets capped content scroll.
                    if (topWindow < bottomWindow) {
                        // Pivot 0 grows the window downward from the text. Pivot 1 grows it
                        // upward. The x pivot is the rect centre as a fraction of the popup width.
                        windowPivotY = 0;
                        layout.setTriangle(tX, false);
                        if (bottomWindow <= displayH) {
                            height = bottomWindow;
                        } else {
                            height = displayH;
                        }
                    } else {
                        if (topWindow <= displayH) {
                            height = topWindow;
                        } else {
                            height = displayH;
                        }
                        // Above the text, the popup's bottom edge stays at r.top whatever the
                        // capped height.
                        displayY = r.top - height;
                    }
                } else {
                    height = displayH;
                }

                ScrollView scrollView = new ScrollView(getActivity());
                scrollView.setLayoutParams(new WindowManager.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
                scrollView.addView(tagView);
                scrollView.setVerticalScrollBarEnabled(false);

                layout.addView(scrollView);
                layout.setBackgroundColor(0);
                layout.setPadding(leftMargin, topMargin, leftMargin, topMargin);
                WindowSite windowSite = new WindowSite(getActivity().getApplicationContext(), displayX, displayY, displayW, height);
                windowSite.setWindowPivotY(windowPivotY, (r.left + (r.right - r.left) / 2 - displayX) * 1.0f / displayW);
                windowSite.setBodyView(layout);
                getWindowControl(BookBrowserFragment.this).show(900000002, windowSite);
            }
        });

        if (getActivity().getWindow() != null) {
            // The tag view is first added invisibly to the activity content only so that it can be
            // measured. onMeasured then moves it into the popup.
            getActivity().addContentView(tagView, new LinearLayout.LayoutParams(textWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        tagView.setVisibility(View.INVISIBLE);
        tagView.startMeasure();
    }

    public static void dismissWithoutAnimationOf(BookBrowserFragment fragment, int windowId) {
        fragment.mControl.dismissWithoutAnimation(windowId);
    }

    /**
     * Returns the stored response so the assignment can be used as an expression.
     */
    public static CRestoreRsp setRestoreRsp(BookBrowserFragment fragment, CRestoreRsp rsp) {
        fragment.restoreResponse = rsp;
        return rsp;
    }

    public static boolean isFirstRender(BookBrowserFragment fragment) {
        return fragment.isFirstRender;
    }

    public static FragmentPresenter getBasePresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private void showAddToShelfDialog() {
        if (activity == null) {
            return;
        }
        AlertDialogController mAlertDialogController = activity.getAlertDialogController();
        mAlertDialogController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object results) {
                boolean flagAdd = true;
                // Type 1 leaves the shelf state untouched. Type 12 is delegated and counts as
                // adding. Type 11 marks the book as added and stores "<bookID>-false". Every other
                // type counts as not adding.
                if (type == 1) {
                    return;
                }
                if (type == 12) {
                    handleAddShelfDialog();
                } else {
                    if (type == 11) {
                        addedToShelf = true;
                        SPHelperTemp.getInstance().setString("sp_tts_isaddshelf", bookSession.getBookItem().mBookID + "-false");
                    }
                    flagAdd = false;
                }
                onShelfDialogResult(flagAdd);
            }
        });
        String content = APP.getString(com.vellelor.iReaderFree.R.string.add_to_bookshelf);
        String message = APP.getString(com.vellelor.iReaderFree.R.string.wether_add_shelf);
        String first = APP.getString(com.vellelor.iReaderFree.R.string.cancel);
        String second = APP.getString(com.vellelor.iReaderFree.R.string.btn_ok);

        mAlertDialogController.showDialog(activity, message, content, first, second, true, true);
        EventTracker.trackClick(getEventPageUrl(), getChapterKey(), "a_add_booshelf", "加入书架");
    }

    /**
     * The highlighter is created only once, but it is rewired to the current core, config and
     * bookmarks on every call. It also becomes the core's draw callback.
     */
    private void initHighLighter() {
        if (highLighter == null) {
            highLighter = new HighLighter(getHandler());
        }

        highLighter.setIsVertical(isVertical);
        highLighter.setIdeaManager(ideaManager);
        highLighter.setConfigChanger(configChanger);
        highLighter.setCore(layoutCore);
        layoutCore.setCoreDrawCallback(highLighter);
        highLighter.setBookMarks(bookSession.getBookMarks());
    }

    private final void handleTailPageAd(JNIMessageStrs strs, int x, int y) {
        // The last event string is recorded even when it carries no tail-page ad.
        lastEventStr = strs.str1;
        String prefix = "insertTailPageAD:";
        if (!TextUtils.isEmpty(lastEventStr) && strs.str1.startsWith(prefix)) {
            // For example, "insertTailPageAD:42" yields ad ID "42", which is stored, passed to the
            // data source when present, and reported.
            String adId = strs.str1.substring(prefix.length());
            tailAdId = adId;
            ChapterAdHandler handler = bookDataSource;
            if (handler != null) {
                handler.setChapPageAdId(adId);
            }
            reportChapAdShowEvent(adId);
            return;
        }
        if (bookSession != null && bookSession.getBookItem() != null) {
            String mName = bookSession.getBookItem().mName;
            String.valueOf(bookSession.getBookItem().mBookID);
        }
    }
    public ReadLogListener activeTtsPlayer;
    public String bookPath2;
    public String bookId2;
    public boolean pendingRestore;
    public boolean skipOpenErrorReport;
    public int selectedIndex = -1;
    public int lastProgressIndex = -1;

    public class ReadKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // volume keys are left to the system while a window is shown or TTS plays
            if ((getControl(BookBrowserFragment.this).hasShowWindow() || TtsManager.isPlayingFile(getCurrentSelection()))
                    && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
                return false;
            // Android key codes and actions are translated to the engine's own values before being
            // passed on; the core's return value decides whether the event counts as handled.
            int jniKeyCode = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(jniKeyCode, action);
        }
    }

    /**
     * Picks one toast for the current open result and, for codes 1 and 9, may report the failure.
     * A null result or error code 0 does nothing.
     */
    private void showOpenBookError(String extraInfo) {
        ReadCounter result = openResult;
        if (result == null || result.errorCode == 0) {
            return;
        }
        int errorCode = result.errorCode;
        String toastStr = result.errorMessage;
        // Each branch that breaks out of this block has already chosen its toast. Only codes 1 and
        // 9 run past the if chain into the reporting part.
        resolveToast:
        {
            if (errorCode != 1) {
                if (errorCode == 2 || errorCode == 3) {
                    toastStr = getString(com.vellelor.iReaderFree.R.string.tip_openbook_fail);
                    break resolveToast;
                }
                if (errorCode == 4) {
                    toastStr = getString(com.vellelor.iReaderFree.R.string.tip_openbook_fail_nosupport);
                    break resolveToast;
                }
                // The engine's own message is kept when present; the string resource is only a
                // fallback.
                if (errorCode == 20704) {
                    if (TextUtils.isEmpty(toastStr)) {
                        toastStr = getString(com.vellelor.iReaderFree.R.string.tip_openbook_fail_drm_expired);
                    }
                    break resolveToast;
                }
                // The message from the result is kept as it is. If it is empty, no toast is shown.
                if (errorCode == 20706) {
                    break resolveToast;
                }
                if (errorCode == 20707) {
                    toastStr = getString(com.vellelor.iReaderFree.R.string.tip_openbook_fail_drm_usr_invalid);
                    break resolveToast;
                }
                switch (errorCode) {
                    case 6:
                        toastStr = getString(com.vellelor.iReaderFree.R.string.tip_openbook_fail_drm_net_invalid);
                        break resolveToast;
                    case 7:
                        toastStr = getString(com.vellelor.iReaderFree.R.string.tip_openbook_fail_drm_no_timestamp);
                        break resolveToast;
                    case 8:
                        toastStr = getString(com.vellelor.iReaderFree.R.string.tip_openbook_fail_drm_invalid);
                        break resolveToast;
                    case 9:
                        // handled and reported like code 1 below
                        break;
                    case 10:
                        toastStr = getString(com.vellelor.iReaderFree.R.string.network_general_error);
                        break resolveToast;
                    default:
                        // An online book whose page is not ready gets the chapter-load message;
                        // everything else gets the generic failure text.
                        if (isValviVio() && isOnlineBook) {
                            toastStr = getString(com.vellelor.iReaderFree.R.string.chapter_accept_fail);
                        } else {
                            toastStr = getString(com.vellelor.iReaderFree.R.string.tip_openbook_fail);
                        }
                        break resolveToast;
                }
            }
            // Codes 1 and 9 always show the generic failure text, whether or not a report follows.
            toastStr = getString(com.vellelor.iReaderFree.R.string.tip_openbook_fail);
            // Reports are sent only for EPUB files, and only while skipOpenErrorReport is false.
            if (skipOpenErrorReport || !EpubFileChecker.isEpubFile(bookPath2)) {
                break resolveToast;
            }
            ZLError zLError;
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("book_id", String.valueOf(getBookId3()));
            map.put("bookPath", bookPath2);
            // With no ready page the engine's last error is used, and the chapter is sent 1-based:
            // engine index 4 is sent as "5".
            if (isValviVio()) {
                zLError = layoutCore.getLastError();
                map.put("serialized_epub_mark", String.valueOf(1));
                map.put("chapter_id", String.valueOf(core.getPositionChapIndex(layoutCore.getPosition()) + 1));
            } else {
                zLError = layoutCore.getOpenError();
            }
            if (zLError != null && zLError.code > 0) {
                // Marks the book item for a new download; the toast is still shown.
                if (zLError.code == 408) {
                    APP.setReDownloadBookItem(bookSession.getBookItem());
                } else if (zLError.code == 420 && ExpiredResponseHandler.handleWithOptions(bookPath2, false, true)) {
                    bottomVisible = true;
                    isExitPending = true;
                    if (bookSession != null && bookSession.getBookItem() != null) {
                        bookSession.getBookItem().mDownUrl = ApiUrlBuilder.buildEpubHeaderUrl(getBookId3());
                        bookSession.getBookItem().mDownTotalSize = 0;
                        bookSession.getBookItem().mDownStatus = 3;
                    }
                    toastStr = null;
                } else {
                    map.put("scene_reason_code", String.valueOf(zLError.code));
                    String errorMsg = zLError.toString();
                    if (isValviVio()) {
                        ZLError openError = layoutCore.getOpenError();
                        // Both errors go into one message so the report shows the open error next
                        // to the last error.
                        errorMsg = "getLastError=" + errorMsg + " ; getOpenError=" + (openError == null ? "" : openError.toString());
                    }
                    map.put("error_msg", (extraInfo == null ? "" : extraInfo) + errorMsg);
                    // Only codes 1 and 9 reach this point, so code 1 maps to "6" and code 9 maps
                    // to "7".
                    map.put("scene_reason", errorCode == 1 ? "6" : "7");
                    map.put("isOpenBook", isOnlineBook ? "0" : "1");
                    // Online books go through the silent uploader; local books go through the
                    // rate-limited reporter.
                    if (isOnlineBook) {
                        OpenBookSilentUploader.getInstance().postUpload(map);
                    } else {
                        ReportLimiter.report(ReportEvent.OPEN_BOOK, map);
                    }
                }
            }
        }
        // Covers the suppressed 420 case and an empty message kept for 20704 or 20706.
        if (TextUtils.isEmpty(toastStr)) {
            return;
        }
        APP.showToast(toastStr);
    }

    private void initKeyListener() {
        keyListener = new ReadKeyListener();
    }

    private final void showFirstPageToast() {
        APP.showToast(com.vellelor.iReaderFree.R.string.tip_already_first_page);
    }

    /**
     * Returns null for a null or empty array. Each entry is trimmed first, and an entry that does
     * not parse becomes -1, so {" 3", "x"} gives {3, -1}.
     */
    public static int[] parseIntArray(String[] values) {
        int i = 0;
        if(values == null || values.length == 0){
            return null;
        }
        int[] result = new int[values.length];
        while(i < values.length){
            try{
                result[i] = Integer.parseInt(values[i].trim());
            }catch(NumberFormatException ex){
                result[i] = -1;
            }
            i += 1;
        }
        return result;
    }

    /**
     * Checks run in priority order, and the first that applies decides. A true flag hides the
     * view, and so do visible double-click tips. After those come the saved TTS position when no
     * TTS manager exists, then the live TTS manager's position. In every other case the view is
     * hidden.
     */
    private void updateTtsReturnView(boolean flag) {
        if (flag && hasParent(ttsReturnView)) {
            ttsReturnView.setVisibility(View.GONE);
            return;
        }
        if (hasParent(ttsDoubleClickTips)) {
            if (ttsDoubleClickTips.getVisibility() == View.VISIBLE && hasParent(ttsReturnView)) {
                ttsReturnView.setVisibility(View.GONE);
                return;
            }
        }
        if (layoutCore != null && layoutCore.isInTTS() && hasParent(ttsReturnView)) {
            TTSSaveBean ttsSaveBean = TtsUtils.getSavedBean();
            if (TtsManager.getInstance() == null && ttsSaveBean != null &&
                    !TextUtils.isEmpty(ttsSaveBean.getCurPositon())) {
                // The return view is shown only when the saved reading position lies off the
                // current page.
                boolean isShown = !layoutCore.isPositionInCurPage(ttsSaveBean.getCurPositon());
                ttsReturnView.setVisibility(isShown ? View.VISIBLE : View.GONE);
                return;
            }
        }
        if (layoutCore != null && ttsReturnView != null && ttsReturnView.getParent() != null
                && TtsManager.getInstance() != null) {
            boolean isShown = (layoutCore.isPositionInCurPage(TtsManager.currentBookAuthor()) || layoutCore.isPositionInCurPage(TtsManager.currentBookName())) ? false : true;
            // Visibility is set only when it actually changes.
            if (isShown && ttsReturnView.getVisibility() != View.VISIBLE) {
                ttsReturnView.setVisibility(View.VISIBLE);
            } else if (!isShown && ttsReturnView.getVisibility() != View.GONE) {
                ttsReturnView.setVisibility(View.GONE);
            }
            return;
        }
        if (hasParent(ttsReturnView)) {
            ttsReturnView.setVisibility(View.GONE);
        }
    }

    private void initTtsPlayer() {
        // Created at most once, and only for books that are not zero-type and once a layout core
        // exists.
        if (!ReadCoverHelper.isZeroType(getBookId3()) && ttsController == null && layoutCore != null) {
            ttsController = new ReadLogListener(1, getBookId3(), ReadLogListener.create(layoutCore), layoutCore);
        }
    }

    /**
     * z is passed on negated to showChapterTail. Taps are dropped during a quick click, for trial
     * EPUBs and on HTML fee pages. Windows are dismissed before the fee-page check, so they close
     * even when that tap is dropped.
     */
    private final void handlePageTap(boolean z) {
        if (!Util.inQuickClick()) {
            boolean tooSoon = true;
            boolean isSpeak = !TtsManager.isPlayingFile(getCurrentSelection());
            if (bookSession.isTrailEpub()) {
                return;
            }
            closePendingPopup();
            dismissBubble();
            if (layoutCore.isHtmlFeePageCur()) {
                return;
            }
            // a tap within one second of the last accepted one is ignored
            long gap = System.currentTimeMillis() - lastTapTime;
            // A non-positive gap, such as after a clock change, is treated as outside the window,
            // so the tap is accepted. The initial value of -1 always passes.
            if (gap <= 0 || System.currentTimeMillis() - lastTapTime >= 1000) {
                tooSoon = false;
            }
            // Only accepted taps while no file is being spoken move the timestamp forward.
            if (isSpeak && !tooSoon) {
                openChapterTail(!z);
                lastTapTime = System.currentTimeMillis();
            }
        }
    }

    private void showPageTurnMode() {
        pageTurnModeWindow = new WindowPageTurnMode(getActivity());
        pageTurnModeWindow.setListener(new WindowPageTurnMode.IListener() {
            @Override
            public void onClose(boolean isChanged, int newType) {
                // The menu bar is refreshed and the new effect is applied only when the user
                // actually changed the mode.
                if (isChanged) {
                    if (getReadMenuBar(BookBrowserFragment.this) != null) {
                        getReadMenuBar(BookBrowserFragment.this).refreshPageTurnMode();
                    }
                    configChanger.turnBookEffectTo(newType);
                }
            }
        });
        mControl.show(900000018, pageTurnModeWindow);
    }

    private void clearHighLight() {
        this.highLight = null;
        exitHighlight(true);
    }

    private final void onNavigationReady(boolean isPageReady) {
        // Once set, fullScreen stays true; a later false never clears it.
        fullScreen |= isPageReady;
        if (navigationCallback != null) {
            navigationCallback.onNavigationSuccess();
        }
        // currentChapterIndex is 1-based. Ideas and the widget are refreshed only when the chapter
        // changes, not on every page.
        int initialIndex = layoutCore.getChapIndexCur() + 1;
        if (currentChapterIndex != initialIndex) {
            int newIndex = layoutCore.getChapIndexCur() + 1;
            currentChapterIndex = newIndex;
            ideaManager.refreshIdeas(newIndex, configListener);
            if (readWidget != null) {
                readWidget.refresh(String.valueOf(newIndex));
            }
        }
        int progress = bookSession.getCurrentChapterIndex();
        if (this.lastProgressIndex != progress) {
            // A pending dialog mode is dropped once the progress chapter no longer matches it. The
            // comparison is 1-based, so progress 2 keeps dialogMode 3.
            if (this.dialogMode > -1 && this.dialogMode != progress + 1) {
                this.dialogMode = -1;
            }
            this.lastProgressIndex = progress;
            setReadProgress(progress);
            // Zero-type books are not tracked.
            if (!ReadCoverHelper.isZeroType(getBookId3())) {
                EventTracker.trackEvent(getBookId3(), 24, getEventPageKey());
            }
        }
        boolean hasTTSText = activeTtsPlayer != null;
        if (hasTTSText) {
            activeTtsPlayer.updateLayout(layoutCore);
        } else {
            if (TtsManager.isPlayingFile(this.getCurrentSelection()) == false && ttsController != null) {
                ttsController.updateLayout(layoutCore);
            }
            this.showAddShelfNotice();
        }

        // Search matching is refreshed only while the window registered as 800000000 is showing.
        if (searcher != null && mControl.isShowing(800000000)) {
            searcher.searchForMatchingModeIfNeeded();
        }
    }

    /**
     * Loads the public notes for the percent positions visible on the current page and shows them
     * when any exist.
     */
    private final void loadPercentNotes() {
        int startChapter = layoutCore.getPageMinChapterIndex() + 1;
        int endChapter = layoutCore.getPageMaxChapterIndex() + 1;
        float minPercent = layoutCore.getPageMinPercentInChapter();
        float maxPercent = layoutCore.getPageMaxPercentInChapter();
        // A page that spans two chapters counts ideas up to the end of its first chapter: 0.8–0.3
        // across chapters 4 and 5 is counted as 0.8–1.0 in chapter 4.
        if (endChapter != startChapter) {
            maxPercent = 1.0f;
        }
        int count = 0;
        // Ideas are counted only when the bottom info bar is enabled or the book is a fine book;
        // otherwise count stays 0 and nothing is requested.
        if (ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar || bookSession.isFineBook()) {
            count = ideaManager.getPercentIdeaCount(startChapter, minPercent, maxPercent);
        }
        if (count != 0 && ConfigMgr.getInstance().getReadConfig().mEnableShowPublicNote && !TeenagerModeManager.getInstance().isTeenagerMode()) {
            if (PluginRely.isNetInvalid()) {
                APP.showToast(com.vellelor.iReaderFree.R.string.network_general_error);
                return;
            } else {
                PluginRely.showProgressDialog(getString(com.vellelor.iReaderFree.R.string.dealing_tip));
                final float pageMinPercent = layoutCore.getPageMinPercentInChapter();
                final float pageMaxPercent = layoutCore.getPageMaxPercentInChapter();
                String chapterId = String.valueOf(currentChapterIndex);
                List<Integer> positions = ideaManager.getIdeaPositions(currentChapterIndex, pageMinPercent, pageMaxPercent);
                final StringBuilder stringBuilder = new StringBuilder();
                // Positions are joined with commas and the trailing comma is removed, so [12, 40]
                // becomes "12,40".
                for (Integer position : positions) {
                    stringBuilder.append(position).append(",");
                }
                if (stringBuilder.length() > 0) {
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                }
                NetHelper.getInstance().get(URL.URL_PERCENT_NOTE_LIST + "bookId=" + bookId2 + "&chapterId=" + chapterId
                        + "&percents=" + stringBuilder + "&page=1", new com.torbedor.net.netHelper.IRequestCallback<PublicNoteInfo>() {
                    @Override
                    public void onSuccess(PublicNoteInfo result, boolean fromCache) {
                        // The progress dialog is hidden in both callbacks, so every finished
                        // request closes it.
                        PluginRely.hideProgressDialog();
                        if (result == null) {
                            APP.showToast(com.vellelor.iReaderFree.R.string.chapter_page_load_error);
                            return;
                        }
                        List<PublicNoteBean> items = result.items;
                        if (items == null || items.size() == 0) {
                            APP.showToast(com.vellelor.iReaderFree.R.string.note_detail_delete);
                            return;
                        }

                        invokeShowPublicNoteBubble(BookBrowserFragment.this, result, stringBuilder.toString());
                    }

                    @Override
                    public void onFailed(NetException error) {
                        APP.showToast(com.vellelor.iReaderFree.R.string.chapter_page_load_error);
                        PluginRely.hideProgressDialog();
                    }
                }, NetProxy.CacheMode.NET_ONLY, "bookId", "chapterId", "percents", "page", "usr");
            }
        }
    }

    private void resetReadingState() {
        exitReader(false);
    }

    private void restoreScreenTimeout() {
        // Keep-screen-on is cleared first, so it is released even if reading the system timeout
        // fails.
        clearKeepScreenOn();
        try {
            ContentResolver cr = getActivity().getContentResolver();
            // Throws if the setting is missing. The catch then leaves the previous timeout and
            // screen state in place.
            activity.mScreenTimeOut = Settings.System.getInt(cr, "screen_off_timeout");
            activity.restScreenOn();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private final void showMessage(JNIMessageStrs jniMessageStrs, Rect indicatorRect) {
        // A null message is ignored; only str1 is used.
        if (jniMessageStrs == null) {
            return;
        }
        showTaggingView(jniMessageStrs.str1, indicatorRect);
    }

    private void showPublicNoteBubble(PublicNoteInfo publicNoteInfo, String percents) {
        // Nothing is shown for a null info object or an empty item list.
        if (publicNoteInfo != null) {
            List<PublicNoteBean> list = publicNoteInfo.items;
            if (list != null && list.size() != 0) {
                WindowPublicNoteBubble.OnReadNoteBubbleClickListener bubbleClickListener = new WindowPublicNoteBubble.OnReadNoteBubbleClickListener() {
                    @Override
                    public void onClick(int clickType, PublicNoteBean publicNoteBean, int position) {
                        if (PluginRely.inQuickClick()) {
                            return;
                        }
                        // Click types: 1 dismisses the bubble window itself (900000015), 2 opens
                        // the note as a highlight at index position, and 3 toggles the like after a
                        // login check.
                        if (clickType == 1) {
                            dismissWithoutAnimationOf(BookBrowserFragment.this, 900000015);
                        } else if (clickType == 2) {
                            BookHighLight bookHighLight = new BookHighLight();
                            bookHighLight.openNoteId = String.valueOf(publicNoteBean.id);
                            // bookId2 must be numeric here; Long.parseLong throws on anything
                            // else, null included.
                            bookHighLight.bookId = Long.parseLong(getBookIdOf(BookBrowserFragment.this));
                            bookHighLight.chapterName = getCurrentChapterName();
                            bookHighLight.isOpen = true;
                            bookHighLight.notesType = 2;
                            bookHighLight.summary = publicNoteBean.content;
                            bookHighLight.remark = publicNoteBean.note;
                            bookHighLight.unique = publicNoteBean.uuid;
                            callOpenNoteDetail(BookBrowserFragment.this, position, bookHighLight);
                        } else if (clickType == 3) {
                            PluginRely.doWithCheckLogin(getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    invokeRequestPublicNoteLike(BookBrowserFragment.this, publicNoteBean.id, publicNoteBean.liked);
                                }
                            });
                        }
                    }
                };
                publicNoteBubble = new WindowPublicNoteBubble(getContext(), publicNoteInfo, bubbleClickListener, mControl, bookSession, bookId2, String.valueOf(currentChapterIndex), percents);
                publicNoteBubble.setListenerWindowStatus(windowStatusListener);
                mControl.show(900000015, publicNoteBubble);
            }
        }
    }

    private void loadBookmarks() {
        // Zero-type books have no cloud bookmarks to sync.
        if (ReadCoverHelper.isZeroType(getBookId3())) {
            return;
        }
        CloudManager.getInstance().syncBookLayout(layoutCore, bookSession.getBookItem().mID, new LoadCallback() {
            @Override
            public void onLoaded(ArrayList result) {
                // Posted to the handler so bookmarks are applied and the page is refreshed on that
                // handler's thread. It runs even when the result is empty.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getHighLighter(BookBrowserFragment.this) != null && bookSession != null) {
                            getHighLighter(BookBrowserFragment.this).setBookMarks(bookSession.getBookMarks());
                            layoutCore.onRefreshPage(false);
                        }
                    }
                });
                int size = result == null ? 0 : result.size();
                if (layoutCore != null && bookSession != null && size > 0) {
                    // Only the first entry is used as the restore response. The pending flag is
                    // cleared before message 2006 is sent so that its handling sees the restore as
                    // done.
                    CRestoreRsp value = (CRestoreRsp) result.get(0);
                    setRestoreRsp(BookBrowserFragment.this, value);
                    setPendingRestore(BookBrowserFragment.this, false);
                    if (getHandler() != null) {
                        getHandler().sendEmptyMessage(2006);
                    }
                }
            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    /**
     * These static accessors let code outside the fragment reach its fields. Several return the
     * same mControl under different names.
     */
    public static WindowControl controlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    /**
     * Setters return the value they store, so they can be used inside expressions.
     */
    public static boolean setPendingRestore(BookBrowserFragment fragment, boolean pendingRestore) {
        fragment.pendingRestore = pendingRestore;
        return pendingRestore;
    }

    public static Searcher getSearcher(BookBrowserFragment fragment) {
        return fragment.searcher;
    }

    public static String getBookIdOf(BookBrowserFragment fragment) {
        return fragment.bookId2;
    }

    public static WindowControl windowControlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static int getSelectedIndex(BookBrowserFragment fragment) {
        return fragment.selectedIndex;
    }

    public static WindowControl accessControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static FragmentPresenter presenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static WindowControl accessWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl obtainControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl obtainWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static FragmentPresenter accessPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static boolean isSkipOpenErrorReport(BookBrowserFragment fragment) {
        return fragment.skipOpenErrorReport;
    }

    public static int setSelectedIndex(BookBrowserFragment fragment, int selectedIndex) {
        fragment.selectedIndex = selectedIndex;
        return selectedIndex;
    }

    public static void runUpdateReadView(BookBrowserFragment fragment) {
        fragment.postRefreshPage();
    }

    public static boolean setSkipOpenErrorReport(BookBrowserFragment fragment, boolean skipOpenErrorReport) {
        fragment.skipOpenErrorReport = skipOpenErrorReport;
        return skipOpenErrorReport;
    }

    public static WindowControl fetchWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }
	public AudioPlayerController actionMenu;
	public GuidePopManager autoTurnController;
	public String bookChapName;
	public int curNightMode;
	public ReadCounter readCounter = new ReadCounter();
	public boolean firstOpen = true;

	public static void refreshWindowState(BookBrowserFragment fragment, boolean update) {
		fragment.resetHighLightState(update);
	}

	public static void openTtsPlayerOf(BookBrowserFragment fragment) {
		fragment.openTtsPlayer();
	}

	/**
	 * Order matters here: book state is read from layoutCore before it is closed below. The whole
	 * save block sits in one try, so a failure there still lets TTS teardown, setting the result
	 * and finishing the activity run.
	 */
	private void exitReader(boolean restartApp) {
		// The static cache outlives this fragment and is emptied on every exit, even if the save
		// below fails.
		HashMap<String, ReadOrder> readOrderCache = ReadOrderPresenter.readOrderCache;
		if (readOrderCache != null) {
			readOrderCache.clear();
		}
		removeTtsTips();
		APP.clearBookStatus();
		// Extras are put into the result intent unconditionally further down, so it must exist by
		// now.
		if (resultIntent == null) {
			resultIntent = new Intent();
		}

		try {
			dirty = false;
			chapterLoaded = false;
			URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
			// Session state is saved only on a normal exit. On restart the book item is handed to
			// uploadBook instead.
			if (bookSession != null && !restartApp) {
				if (ttsController != null) {
					int readSeconds = ttsController.getReadSeconds();
					// Under one second counts as no reading, so 0 is stored as -1 while 45 stays
					// 45. With no TTS controller it is always -1.
					this.bookSession.getBookItem().mReadTotalTime = readSeconds < 1 ? -1 : readSeconds;
				} else {
					this.bookSession.getBookItem().mReadTotalTime = -1;
				}

				// The count is copied only when the catalog has entries, so an empty catalog never
				// overwrites a stored count.
				if (layoutCore != null && layoutCore.getCatalogCount() > 0) {
					bookSession.getBookItem().mChapterTotalCount = layoutCore.getCatalogCount();
				}
				this.bookSession.getBookItem().mFeeUnit = ((ReadOrderPresenter) mPresenter).feeType;
				this.bookSession.onPageScroll(0.0F, 0.0F);

				if (addShelfPrompted) {
					String url = getEventPageUrl();
					String cid = getChapterKey();
					EventTracker.trackClick(url, cid, "a_add_bookshelf", "\u52a0\u5165\u4e66\u67b6");
				}

				// Only online books refresh the read position, and this must happen while
				// layoutCore is still open.
				if (layoutCore != null && isOnlineBook) {
					savePosition(bottomVisible && !hasOpenFailed);
				}
			}

			if (highLighter != null) {
				highLighter.recycle();
			}
			if (layoutCore != null) {
				layoutCore.close();
				layoutCore.cancelOpen();
			}
			// This extra is read back when choosing the close animation, so it must be set before
			// that point.
			if (bottomVisible) {
				resultIntent.putExtra("disableCloseAnim", true);
				bottomVisible = false;
			}

			if (bookSession != null) {
				BookItem mBookItem = bookSession.getBookItem();
				// Special books skip the cloud upload. The id may come from bookId2 when the
				// session has none.
				if (!BookIdUtil.isSpecialBook(getBookId3())) {
					CloudManager.getInstance().uploadBook(mBookItem.mID, DeviceInfor.mBrand + DeviceInfor.mModelNumber, restartApp ? mBookItem : null);
				}
				if (APP.mBookShelfHandler != null) {
					BookState mBookState = new BookState();
					mBookState.width = mBookItem.mResourceType;
					mBookState.path = mBookItem.mFile;
					mBookState.title = mBookItem.mCoverPath;
					mBookState.height = mBookItem.mType;
					mBookState.label = mBookItem.mName;
					mBookState.count = mBookItem.mBookID;
					mBookState.isChecked = DBAdapter.isFolderTypeBookShelf(mBookItem.mClass);
					// Tell the bookshelf which book was just closed
					Message msg = Message.obtain();
					msg.what = 1111115;
					msg.obj = mBookState;
					APP.mBookShelfHandler.sendMessage(msg);
				}
			}
			if (readWidget != null) {
				readWidget.finish();
			}
		} catch (Exception e) {
			LOG.I("LOG", "===iReader Browser exitReader sava book===");
		}

		// The single-read time is taken while the listener is still live, ahead of finishRead
		// below.
		ReadLogListener readLog = ttsController;
		if (readLog != null) {
			resultIntent.putExtra("totalTimeSingleRead", readLog.getSingleReadTime());
		}

		if (ttsController != null) {
			ttsController.finishRead(true);
		}
		if (activeTtsPlayer != null) {
			activeTtsPlayer.finishRead(true);
		}
		TtsManager.setPendingFile(null);
		ValviVioUtils.cancelChapPack(getBookId3());

		DrmTokenTask.clearLocks();

		ThemeManager2.getInstance().release();
		getHandler().removeMessages(920029);
		PositionHistory.getInstance().reset();
		ActivityTracker.getInstance().removeListener(bookRelateController);
		setResult(Activity.RESULT_OK, resultIntent);
		// The activity result is set before finish() so it is delivered with it.
		getActivity().setResult(Activity.RESULT_OK, resultIntent);
		getActivity().finish();
		// The pending transition is set after finish(). When the bottom bar was visible, the shelf
		// tab is not current, or the app is in multi-window mode, the read-out animation is used;
		// otherwise none.
		int animRes = !resultIntent.getBooleanExtra("disableCloseAnim", false) && MainTabs.isShelfTab() && !APP.isInMultiWindowMode
				? com.vellelor.iReaderFree.R.anim.anim_none_without_duration
				: com.vellelor.iReaderFree.R.anim.anim_book_read_out;

		Util.overridePendingTransition(getActivity(), 0, animRes);
	}

	/**
	 * Each callback looks the search window up again by id rather than keeping a reference. Once
	 * that window is gone, the callbacks do nothing.
	 */
	private void initSearchListener() {
		searcher.setListener(new Searcher.OnSearchListener() {
			// The search panel, if it is the window currently registered under the search id
			private WindowReadSearch getSearchWindow() {
				AbsWindow window = BookBrowserFragment.getWindowControl(BookBrowserFragment.this).getWindow(800000000);
				if (window instanceof WindowReadSearch) {
					return (WindowReadSearch) window;
				}
				return null;
			}

			@Override
			public void onMatchingComplete(SearchItem item) {
				// A match is acted on only while the search window is still showing. A late match
				// after it closed is dropped.
				if (item != null && BookBrowserFragment.getSearcher(BookBrowserFragment.this) != null
						&& BookBrowserFragment.getWindowControl(BookBrowserFragment.this).isShowing(800000000)) {
					SystemBarUtil.closeNavigationBar(BookBrowserFragment.this.getActivity());
					BookBrowserFragment.getWindowControl(BookBrowserFragment.this).dissmiss(800000000);
					// An empty position cannot be jumped to, so a toast is shown instead.
					if (!TextUtils.isEmpty(item.mSearchPositionS)) {
						BookBrowserFragment fragment = BookBrowserFragment.this;
						// Highlighting is switched on before the jump, and layout is refreshed
						// after it.
						fragment.layoutCore.enterSearchHighlight(BookBrowserFragment.getSearcher(fragment).getSearchKeywords());
						BookBrowserFragment.this.bookSession.gotoPosition(item.mSearchPositionS);
						postRefreshPage();
					} else {
						PluginRely.showToast(com.vellelor.iReaderFree.R.string.search_tip_jump_error);
					}
				}
			}

			@Override
			public void onSearchChange() {
				WindowReadSearch searchWindow = getSearchWindow();
				if (searchWindow != null) {
					searchWindow.onSearchChange();
				}
			}

			@Override
			public void onSearchComplete(boolean ended, boolean result) {
				WindowReadSearch searchWindow = getSearchWindow();
				if (searchWindow != null) {
					if (ended) {
						searchWindow.onSearchEnd(result);
					} else {
						searchWindow.onSearchOK();
					}
				}
			}

			@Override
			public void onSearchStart() {
				WindowReadSearch searchWindow = getSearchWindow();
				if (searchWindow != null) {
					searchWindow.onSearchStart();
				}
			}
		});
	}

	private final void onAutoScrollStop(int reason) {
		showReadMenu();
	}

	private void showErrorReportDialog() {
		Map<Integer, String> message = new ArrayMap<>();
		message.put(0, APP.getString(com.vellelor.iReaderFree.R.string.book_error_font));
		message.put(1, APP.getString(com.vellelor.iReaderFree.R.string.book_error_content));
		message.put(2, APP.getString(com.vellelor.iReaderFree.R.string.book_error_chapSort));
		message.put(3, APP.getString(com.vellelor.iReaderFree.R.string.book_error_ad));
		message.put(4, APP.getString(com.vellelor.iReaderFree.R.string.book_error_contentTitle));
		message.put(5, APP.getString(com.vellelor.iReaderFree.R.string.book_error_other));
		// Positions 0 to 5 of the list follow the order of these entries. The clicked position
		// goes to trackErrorReport along with the selected text.
		mListDialogHelper = new ListDialogHelper(getActivity(), message);
		OnZYItemClickListener click = new OnZYItemClickListener() {
			@Override
			public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
				getListDialogHelper(BookBrowserFragment.this).updateView(position);
				String hText = getSelectedTextOf(BookBrowserFragment.this);
				trackErrorReport(position, hText);
			}
		};
		mListDialogHelper.buildDialogSys(getActivity(), click, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Closing the dialog by any path also clears the window and the dialog state.
				clearHighLightOf(BookBrowserFragment.this);
				mListDialogHelper = null;
			}
		}).show();
	}

	public static AudioPlayerController setActionMenu(BookBrowserFragment fragment, AudioPlayerController menu) {
		fragment.actionMenu = menu;
		return menu;
	}

	public static String getBookChapName(BookBrowserFragment fragment) {
		return fragment.bookChapName;
	}

	public static GuidePopManager getAutoTurnController(BookBrowserFragment fragment) {
		return fragment.autoTurnController;
	}

	public static WindowControl getControl4(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	// Book id of the open book, falling back to the id string passed in
	private int getBookId3() {
		BookSession session = bookSession;
		int mBookID;
		if (session != null && session.getBookItem() != null) {
			mBookID = bookSession.getBookItem().mBookID;
		} else {
			mBookID = 0;
		}
		try {
			return mBookID <= 0 ? Integer.parseInt(bookId2) : mBookID;
		} catch (Exception e) {
			return 0;
		}
	}

	private void startTtsIfNeeded() {
		// Auto-play is never set when the add-to-shelf prompt was shown.
		if (!addShelfPrompted && canStartTts() && ttsController != null) {
			ttsController.setAutoPlay(true);
		}
	}

	private final void stopAutoScroll() {
		layoutCore.onStopAutoScroll();
	}

	private void showSearchQuickWindow() {
		// Any pending chapter match is cleared before the quick window opens.
		searcher.setMatchingMode(false, null);
		final WindowReadQuick quickWindow;
		quickWindow = new WindowReadQuick(getActivity().getApplicationContext());
		quickWindow.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int windowId) {
			}

			@Override
			public void onClosed(int windowId) {
				// onClosed reports every window id, so only this window's close leaves search
				// highlight.
				if (quickWindow.getId() == windowId) {
					layoutCore.exitSearchHighlight();
				}
			}
		});
		quickWindow.setSearchRectListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null view is treated as a plain close request.
				if (view == null) {
					quickWindow.close();
					return;
				}
				int id = view.getId();
				if (com.vellelor.iReaderFree.R.id.search_quick == id) {
					quickWindow.close();
					BookBrowserFragment.doShowSearchWindowWithRecord(BookBrowserFragment.this, true);
				} else if (com.vellelor.iReaderFree.R.id.restore_position == id) {
					quickWindow.close();
					String position = bookSession.getBookPath();
					// Nothing happens if no position was saved when the search window opened.
					if (position != null) {
						bookSession.gotoPosition(position);
					}
				}
			}
		});
		mControl.show(900000002, quickWindow);
		// Posted so it runs after the current message, once the window has been shown.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				SystemBarUtil.closeNavigationBar(getActivity());
			}
		});
	}

	public static BookPosition setBookPosition(BookBrowserFragment fragment, BookPosition position) {
		fragment.bookPosition = position;
		return position;
	}

	public static String setBookChapName(BookBrowserFragment fragment, String name) {
		fragment.bookChapName = name;
		return name;
	}

	public static GuidePopManager setAutoTurnController(BookBrowserFragment fragment, GuidePopManager controller) {
		fragment.autoTurnController = controller;
		return controller;
	}

	public static void updateViewOf(BookBrowserFragment fragment) {
		fragment.postRefreshPage();
	}

	/**
	 * The layout core is attached in both branches. A session whose book is not open yet opens it
	 * (the core then posts the open result); an open one goes straight to status and page setup.
	 */
	private final void bindLayoutCore() {
		BookSession session = bookSession;
		if (session != null) {
			session.setEngine(layoutCore);
			if (!bookSession.isBookOpened()) {
				bookSession.openBook();
			} else {
				bookSession.ensureOpened();
				bookSession.prepareRender();
			}
		}
	}

	private void showSearchWindow(String keyword, boolean saveRecord) {
		// Without a searcher no search window is opened at all.
		if (searcher == null) {
			return;
		}
		searcher.setMatchingMode(false, null);
		WindowReadSearch searchWindow;
		// The VIP button needs fee type 10 and a book that is not special.
		boolean showVipBtn = (10 == ((ReadOrderPresenter) mPresenter).feeType) && !BookIdUtil.isSpecialBook(getBookId3());
		searchWindow = new WindowReadSearch(getActivity(), searcher, bookId2, showVipBtn, layoutCore);
		searchWindow.isImmersive = isImmersiveRead();
		searchWindow.mIsScreenPortrait = this.activity != null && APP.isScreenPortrait;
		searchWindow.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int windowId) {
			}

			@Override
			public void onClosed(int windowId) {
				// Searcher cleanup runs only for this window's id. The navigation bar is closed
				// for every window close.
				if (windowId == searchWindow.getId()) {
					try {
						if (getSearcher(BookBrowserFragment.this) != null) {
							getSearcher(BookBrowserFragment.this).setMatchingMode(false, null);
							getSearcher(BookBrowserFragment.this).exit();
						}
						searchWindow.hideInput();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				SystemBarUtil.closeNavigationBar(getActivity());
			}
		});
		mControl.show(800000000, searchWindow);
		// The padding is set after the window is shown, and it equals the navigation bar height
		// only in immersive mode.
		searchWindow.setContentPadding(searchWindow.isImmersive ? DeviceInfor.getNavigationBarHeight(getActivity()) : 0);

		if (saveRecord) {
			searchWindow.loadSearchRecord();
		}

		searchWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				searchWindow.hideInput();
				if (getSearcher(BookBrowserFragment.this) != null) {
					getSearcher(BookBrowserFragment.this).exit();
				}
				getSearcher(BookBrowserFragment.this).setMatchingMode(false, null);
				SearchItem item = (SearchItem) searchWindow.mSearchBaseAdapter.getItem(position);
				if (item != null) {
					getSearcher(BookBrowserFragment.this).setSelectPosition(position);
					if (!TextUtils.isEmpty(item.mSearchPositionS)) {
						SystemBarUtil.closeNavigationBar(getActivity());
						getWindowControl(BookBrowserFragment.this).dissmiss(searchWindow.getId());
						layoutCore.enterSearchHighlight(getSearcher(BookBrowserFragment.this).getSearchKeywords());
						bookSession.gotoPosition(item.mSearchPositionS);
						postRefreshPage();
					} else {
						// No exact position yet: jump to the chapter and resolve the match there
						getSearcher(BookBrowserFragment.this).setMatchingMode(true, item);
						// The item's chapter index is passed minus one, so a match in chapter 5
						// calls onGotoChap(4).
						layoutCore.onGotoChap(item.mChapterIndex - 1);
					}
				}
			}
		});

		// With no keyword the window opens empty, showing only the record when one was requested.
		if (!TextUtils.isEmpty(keyword)) {
			searchWindow.search(keyword);
		}
		// The current position is stored as the book path so the quick window's restore button can
		// jump back here.
		String key = layoutCore.getPosition();
		bookSession.setBookPath(key);
		clearHighLight();
	}

	public static String buildRenameLogOf(BookBrowserFragment fragment, String fileLinkAddress, String typeName, boolean printToFile) {
		return fragment.buildRenameLog(fileLinkAddress, typeName, printToFile);
	}

	public static boolean setFirstOpen(BookBrowserFragment fragment, boolean open) {
		fragment.firstOpen = open;
		return open;
	}

	public static float getTranslationOf(BookBrowserFragment fragment, View view, boolean horizontal) {
		return fragment.getTranslation(view, horizontal);
	}

	public static List getGroupIds(BookBrowserFragment fragment) {
		return fragment.groupIds;
	}

	private void setSegDictPath() {
		String segDictPath = PATH.getSegDictPath();
		// setDictPath is called only when the dictionary file exists.
		if (FILE.isExist(segDictPath)) {
			LOG.D("dict2", "setDictPath1 dictTargetPath: " + segDictPath);
			core.setDictPath(segDictPath);
		}
	}

	private void showSearchWindowWithRecord(boolean hasSearchRecord) {
		showSearchWindow(null, hasSearchRecord);
	}

	public static boolean handleBackKeyOf(BookBrowserFragment fragment) {
		return fragment.handleBackKey();
	}

	public static boolean setSelectionMode(BookBrowserFragment fragment, boolean autoScroll) {
		fragment.autoScrollPending = autoScroll;
		return autoScroll;
	}

	public static ReadExceptionDetector getReadExceptionDetector(BookBrowserFragment fragment) {
		return fragment.readExceptionDetector;
	}

	public static List setGroupIds(BookBrowserFragment fragment, List groupIds) {
		fragment.groupIds = groupIds;
		return groupIds;
	}

	private boolean isPopupShowing() {
		BookInfoStore store = bookInfoStore;
		// False when there is no store. Otherwise it follows the store's loaded state.
		return store != null && store.isLoaded();
	}

	/**
	 * Any earlier popup is closed first. The reading pendant is hidden while the popup is up and
	 * shown again on dismiss, which also clears bookPosition.
	 */
	private final void showReadPopup(JNIMessageStrs strs, Rect rect) {
		closePendingPopup();
		bookPosition = new BookPosition(getActivity(), bookSession, nightFrame, rect);
		bookPosition.setCallback(new PopupCallback() {
			@Override
			public void onDismissed() {
				setBookPosition(BookBrowserFragment.this, null);
				if (readWidgetOf(BookBrowserFragment.this) != null) {
					readWidgetOf(BookBrowserFragment.this).showReadingPendantView();
				}
			}

			@Override
			public void onShown() {
			}

			@Override
			public void onHidden() {
			}
		});

		IReadWidget widget = readWidget;
		if (widget != null) {
			widget.hideReadingPendantView();
		}
		bookPosition.showText(strs.str1);
	}
    public boolean pendingResume;
    public int dialogType;
    public Rect touchRect;
    public boolean isTtsNeedDelayStop;
    public boolean nightModeLocked;
    public boolean isReading;
    public String loadSource;
    public boolean isArrived = false;
    public boolean hasRendered = false;

    /**
     * With a related book, shows a three-entry bottom menu. Otherwise it closes the window and
     * opens the built-in TTS player directly. The menu helper is built once and reused on later
     * calls.
     */
    private void showTtsRoleMenu() {
        if (mPresenter != null && mPresenter.hasRelationBook()) {
            if (bottomMenuHelper == null) {
                // These keys are what the switch below matches against the clicked item's id, so
                // renumbering an entry here must be mirrored in the cases.
                Map<Integer, String> menuMap = new ArrayMap<>();
                menuMap.put(1, APP.getString(com.vellelor.iReaderFree.R.string.tts_read_person));
                menuMap.put(2, APP.getString(com.vellelor.iReaderFree.R.string.tts_read_ai));
                menuMap.put(3, APP.getString(com.vellelor.iReaderFree.R.string.cancel));

                bottomMenuHelper = new BottomMenuDialogHelper(menuMap);
                bottomMenuHelper.showExistLine();
                bottomMenuHelper.buildDialog(getActivity(), new OnZYItemClickListener() {
                    @Override
                    public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {

                        // The menu and window are closed before any branch runs, so even the
                        // no-network return leaves nothing open.
                        bottomMenuHelper.dismissDialog();
                        mControl.dissmiss(900000000);

                        switch ((int) id) {
                            case 1:
                                // A net type of -1 is treated as no network: show a toast and
                                // don't launch the player.
                                int netState = DeviceInfor.getNetType(APP.getAppContext());
                                if (-1 == netState) {
                                    APP.showToast(APP.getString(com.vellelor.iReaderFree.R.string.network_general_error));
                                    return;
                                }
                                Bundle bundle = new Bundle();
                                bundle.putInt("albumId", mPresenter.relationBookId);
                                bundle.putInt("reqType", 26);
                                // If the last play record for the related book holds mChapterId,
                                // the player resumes that audio with isPlay. Otherwise audioId
                                // stays -1 and the player is asked to tryPlay instead.
                                Bundle tasker = PluginRely.getLastPlayTasker(mPresenter.relationBookId);
                                int audioId = -1;
                                if (tasker != null && tasker.containsKey("mChapterId")) {
                                    audioId = tasker.getInt("mChapterId", -1);
                                }
                                if (audioId != -1) {
                                    bundle.putBoolean("isPlay", true);
                                    bundle.putInt("audioId", audioId);
                                } else {
                                    bundle.putBoolean("tryPlay", true);
                                }
                                PluginRely.startActivityOrFragment(getActivity(), PluginUtil.makePluginUrl("pluginweb_pub_bookstore", "ClubPlayerFragment"), bundle);
                                break;
                            case 2:
                                openTtsPlayer();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
            bottomMenuHelper.showDialog();
            return;
        }
        mControl.dissmiss(900000000);
        openTtsPlayer();
    }

    public static int setLastPageIndex(BookBrowserFragment fragment, int pageIndex) {
        fragment.lastPageIndex = pageIndex;
        return pageIndex;
    }

    public static void callRefreshView(BookBrowserFragment fragment) {
        fragment.postRefreshPage();
    }

    public static BottomMenuDialogHelper getBottomMenuHelper(BookBrowserFragment fragment) {
        return fragment.bottomMenuHelper;
    }

    /**
     * True only for an online book that is newly added to the session and not currently loading.
     * When not dirty, the book must also be missing from the database with no backup-database open
     * in progress. When dirty, the presenter's assetStatus must be 0.
     */
    private boolean isBakDbRestorePending() {
        if (isBookLoading) return false;
        BookItem book = null;
        if (bookSession != null && bookSession.getBookItem() != null) {
            // A null result means no database row matched this book id and file.
            book = DBAdapter.getInstance().queryBookIDWithoutPath(bookSession.getBookItem().mBookID, bookSession.getBookItem().mFile);
        }
        boolean isFirstEnter = isOnlineBook && bookSession != null && bookSession.isNewlyAdded();
        if (isFirstEnter) {
            if (!dirty) {
                if (book == null && !ConfigMgr.getInstance().mBakDBBookOpening) {
                    return true;
                }
            } else {
                if (mPresenter != null && mPresenter.assetStatus == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean setAutoScrollPending(BookBrowserFragment fragment, boolean pending) {
        fragment.autoScrollPending = pending;
        return pending;
    }

    public static void callCheckSdcardUnavailable(BookBrowserFragment fragment) {
        fragment.checkSdcardUnavailable();
    }

    public static WindowControl getControlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static void callStartChapterOrder(BookBrowserFragment fragment, int bookId, int chapterIndex, boolean force) {
        OnlineDownloadManager.getInstance().orderChapter(bookId, chapterIndex, null, force);
    }

    private boolean isImmersiveRead() {
        return ConfigMgr.getInstance().getReadConfig().isImmersive();
    }

    /**
     * Each player whose stored user no longer matches the logged-in user is stopped, released,
     * dropped and rebuilt. A player that still matches is kept as is.
     */
    private void releaseTtsPlayers() {
        if (ttsController != null && !ttsController.isUserMatched(PluginRely.getUserName())) {
            ttsController.stop();
            ttsController.release(true);
            ttsController = null;
            initTtsPlayer();
        }
        if (activeTtsPlayer != null && !activeTtsPlayer.isUserMatched(PluginRely.getUserName())) {
            activeTtsPlayer.stop();
            activeTtsPlayer.release(true);
            activeTtsPlayer = null;
            initActiveTtsPlayer();
        }
    }

    /**
     * Builds the TTS save bean from the current session and opens the player fragment. On an HTML
     * fee page it only shows the book_pre_read_tts toast.
     */
    private void openTtsPlayer() {
        if (!layoutCore.isHtmlFeePageCur() && (bookSession == null || bookSession.isTxtFormat())) {
            String coverUrl = bookSession.getBookItem().mCoverPath;
            // Falls back to a cover URL built from the book type and id when the local cover path
            // is empty or fails the file check.
            if (TextUtils.isEmpty(coverUrl) || !FileChecker.isValid(coverUrl)) {
                coverUrl = BookUtils.buildCoverUrl(bookSession.getBookItem().mType, bookSession.getBookItem().mBookID);
            }
            // Fixed fallback title used when the layout core reports no current chapter name.
            String chapterName = layoutCore.getChapterNameCur() == null ? "版权信息" : layoutCore.getChapterNameCur();
            TTSSaveBean params = TtsUtils.createSaveBean(
                    bookSession.getBookItem().mBookID,
                    bookSession.getBookItem().mFile,
                    bookSession.getReadPosition(),
                    bookSession.getCurrentChapterIndex(),
                    chapterName,
                    !bookSession.isTxtFormat() || layoutCore.isHtmlFeePageCur(),
                    coverUrl
            );
            // Stored as "<bookId>-true", so book 123 gives "123-true". Otherwise it is cleared to
            // null so an entry left by an earlier book does not remain.
            if (addedToShelf) {
                SPHelperTemp.getInstance().setString("sp_tts_isaddshelf", bookSession.getBookItem().mBookID + "-" + addedToShelf);
            } else {
                SPHelperTemp.getInstance().setString("sp_tts_isaddshelf", null);
            }
            if (TtsManager.getCallback(bookSession.getBookItem().mFile) == null) {
                TtsManager.putCallback(bookSession.getBookItem().mFile, ttsListener);
            }
            TtsManager.openPlayerFragment(params, true, true);
            return;
        }
        APP.showToast(com.vellelor.iReaderFree.R.string.book_pre_read_tts);
    }

    public static void callHandleDrmResult(BookBrowserFragment fragment, DrmResultInfo info) {
        fragment.handleDrmErrorNeedBuy(info);
    }

    public static void callUpdateLayout(BookBrowserFragment fragment, boolean enable) {
        fragment.layoutCore.onRefreshPage(enable);
    }

    public static void callApplyImmersive(BookBrowserFragment fragment, boolean enable) {
        SystemBarUtil.setNavVisibility(!enable, fragment.getActivity());
    }

    public static WindowControl controlFrom(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    /**
     * Does nothing while nightModeLocked is set. The switch runs as a posted layout task.
     */
    private void toggleNightMode() {
        if (nightModeLocked) {
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                BookBrowserFragment fragment = BookBrowserFragment.this;
                // The flag is flipped first because the highlighter, the config changer and the
                // later notifications all read the new value.
                fragment.nightMode = (!fragment.nightMode);
                if (BookBrowserFragment.getHighLighter(fragment) != null) {
                    BookBrowserFragment.getHighLighter(fragment).setNightMode(fragment.nightMode);
                }
                fragment.configChanger.enableNightMode(fragment.nightMode, fragment.bookSession.isFineBook());
                // Re-renders the current chapter with -2 after the config change, and only then
                // notifies the theme listeners.
                fragment.refreshReadView(-2);
                ThemeManager.getInstance().notifyThemeChanged(true);
                BookBrowserFragment.invokeUpdateStatusBarTheme(fragment);
            }
        });
    }

    /**
     * The field is cleared whether or not a menu existed.
     */
    private void releaseActionMenu() {
        if (actionMenu != null) {
            actionMenu.stop();
        }
        actionMenu = null;
    }

    public static void callShowErrorTip(BookBrowserFragment fragment, int code, String message) {
        fragment.handleOpenFail(code, message, "");
    }

    public static CommonWindow getCommonWindow(BookBrowserFragment fragment) {
        return fragment.commonWindow;
    }

    public static SystemBarTintManager getTintManager(BookBrowserFragment fragment) {
        return fragment.statusBarTint;
    }

    public static FragmentPresenter getPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    /**
     * An empty list returns true.
     */
    private boolean isAllTrue(List<Boolean> list) {
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).booleanValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The field is cleared even when the position view was not showing.
     */
    private void releaseBookPosition() {
        if (bookPosition != null && bookPosition.isShowing()) {
            bookPosition.dismiss();
        }
        bookPosition = null;
    }

    public static boolean callHandleUrlAction(BookBrowserFragment fragment, String first, String second) {
        fragment.bookDataSource.handleUrl(fragment.getActivity(), fragment.bookSession, first);
        return !TextUtils.isEmpty(first);
    }

    public static WindowWebView getWebWindow(BookBrowserFragment fragment) {
        return fragment.webWindow;
    }

    public static Activity_BookBrowser_TXT getBrowserActivity(BookBrowserFragment fragment) {
        return fragment.activity;
    }

    /**
     * True when there is no session or book item, for a fine book, when mBookOverStatus is 1, or
     * when the book id is 0.
     */
    private boolean isBookInvalid() {
        return bookSession == null
                || bookSession.getBookItem() == null
                || bookSession.isFineBook()
                || bookSession.getBookItem().mBookOverStatus == 1
                || bookSession.getBookItem().mBookID == 0;
    }

    /**
     * Nothing is queued when the book key is empty. A null list queues an empty key list. Each key
     * joins the book key with one mark's position.
     */
    private void uploadBookmarks(ArrayList<BookMark> marks) {
        String bookKey = CloudUtils.getBookKey(bookSession.getBookItem());
        if (StringUtil.isEmpty(bookKey))
            return;
        ArrayList<String> keys = new ArrayList<String>();
        int size = marks == null ? 0 : marks.size();
        for (int i = 0; i < size; i++) {
            String keyItem = CloudUtils.joinKey(bookKey, marks.get(i).mPositon);
            keys.add(keyItem);
        }
        CloudManager.getInstance().queueItems(1, bookKey, keys);
    }

    public static boolean setTtsPlaying(BookBrowserFragment fragment, boolean playing) {
        fragment.ttsPlaying = playing;
        return playing;
    }

    public static void callResetReadViews(BookBrowserFragment fragment) {
        fragment.hideTtsViews();
    }

    public static WindowControl windowControlFrom(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static WindowControl getControlFrom(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    /**
     * Returns 0 when there is no session.
     */
    private int getBookChapterIndex() {
        return bookSession != null ? bookSession.getCurrentChapterIndex() : 0;
    }

    // Finishes the reader when an external book is opened and the sdcard is unavailable
    private boolean checkSdcardUnavailable() {
        // A null session counts as external, so with the sdcard unavailable the reader still
        // finishes. Returning true tells the caller to stop.
        boolean isExternal = bookSession == null || !PATH.isInternalBook(bookSession.getBookItem().mFile);
        if (isExternal && Util.toastSdcard()) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * TTS variant off: no fee-confirmation handler is passed to the download.
     */
    private void onValviVioTurnChap(int bookId, int chapterIndex) {
        onValviVioTurnChap(bookId, chapterIndex, false);
    }

    /**
     * Runs only for a serialized epub with a pending order. The order is cleared before the sync
     * starts, so a second call does nothing until a new order is pending.
     */
    private void tryStartValviVioOrderTask(boolean orderChapter, int chapterIndex) {
        if (isValviVio() && OnlineDownloadManager.getInstance().hasPendingOrder()) {
            dirty = true;
            OnlineDownloadManager.getInstance().clearPendingOrder();
            APP.showProgressDialog(getActivity(), Messages.LOADING, new OnlineDownloadManager.CancelListener());
            ChapterListManager.getInstance().syncChapterList(new DownloadCallback() {
                @Override
                public void update(CallbackTask task, boolean isSuccess, Object data) {
                    APP.hideProgressDialog();
                    if (isSuccess) {
                        // If the layout was never opened there is nothing to show, so the book is
                        // closed instead.
                        if (!BookBrowserFragment.isLayoutOpened(BookBrowserFragment.this)) {
                            closeBookView();
                        } else {
                            // Ordering needs the book id. Without a book item it falls through to
                            // plain chapter opening.
                            if (orderChapter) {
                                if (bookSession != null && bookSession.getBookItem() != null) {
                                    OpenBookSilentUploader.getInstance().clearLog();
                                    OpenBookSilentUploader.getInstance().appendLog("chapFee,tryStartValviVioOrderTask,bookId="
                                            + bookSession.getBookItem().mBookID + ",chapter=" + chapterIndex);
                                    BookBrowserFragment.callStartChapterOrder(BookBrowserFragment.this, bookSession.getBookItem().mBookID, chapterIndex, true);
                                    // Returns so the chapter is not also opened here.
                                    return;
                                }
                            }
                            loadSource = "tryStartValviVioOrderTask";
                            BookBrowserFragment fragment = BookBrowserFragment.this;
                            fragment.openChapterWithDrm(fragment.getBookId3(), chapterIndex, false);
                            refreshReadView(-1);
                        }
                    } else {
                        // On a failed sync, auto-scroll is stopped and the core is told the
                        // chapter download failed, so it stops waiting.
                        layoutCore.onStopAutoScroll();
                        layoutCore.notifyDownLoadChapFinish(false);
                    }
                }
            });
        }
    }

    public static boolean isTtsNeedDelayStop(BookBrowserFragment fragment) {
        return fragment.isTtsNeedDelayStop;
    }

    public static void callSaveReadProgress(BookBrowserFragment fragment) {
        fragment.savePosition(true);
    }

    public static boolean isArrived(BookBrowserFragment fragment) {
        return fragment.isArrived;
    }

    private String getHighlightSummary() {
        BookHighLight light = highLight;
        // Without a stored highlight, the summary comes from the layout core's highlight content.
        return light != null ? light.summary : layoutCore.getHighlightContent(-1, 0);
    }

    private boolean isValviVio() {
        // Only book type 24 counts as a serialized epub here.
        return bookSession != null && bookSession.getBookItem() != null && bookSession.getBookItem().mType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB;
    }

    // Opens the next serialized epub chapter, downloading (and ordering) it first when it is missing
    private void onValviVioTurnChap(int bookId, int chapterIndex, boolean isTts) {
        // Always targets the chapter after the given one. For example, index 4 opens or downloads
        // chapter 5.
        int nextChapter = chapterIndex + 1;
        if (FILE.isExist(PATH.getValviVioChapPathName(bookId, nextChapter))) {
            // When not reading, the whole book is reopened instead of just switching chapters.
            if (!isReading) {
                activity.reopenBook(getBookId3(), bookPath2);
            } else {
                loadSource = "onValviVioJNITurnChap.isExist";
                openChapterWithDrm(bookId, nextChapter, false);
                refreshReadView(nextChapter);
            }
        } else {
            OpenBookSilentUploader.getInstance().clearLog();
            OpenBookSilentUploader.getInstance().appendLog("chapFee,onValviVioJNITurnChap,bookId=" + bookId + ",chapter=" + nextChapter);
            OnlineDownloadManager.getInstance().downloadChapter(bookId, nextChapter, new DownloadCallback() {
                @Override
                public void update(CallbackTask task, boolean isSuccess, Object data) {
                    APP.hideProgressDialog();
                    boolean exist;
                    if (isSuccess) {
                        // Success alone is not enough. The chapter file must be on disk before it
                        // is opened.
                        exist = FILE.isExist(PATH.getValviVioChapPathName(bookId, chapterIndex + 1));
                        if (exist) {
                            if (!BookBrowserFragment.isLayoutOpened(BookBrowserFragment.this)) {
                                closeBookView();
                            } else {
                                loadSource = "onValviVioJNITurnChap.chapFee";
                                openChapterWithDrm(bookId, chapterIndex + 1, false);
                                refreshReadView(chapterIndex + 1);
                            }
                        }
                    } else {
                        // Always false here, so a failed download takes the error path below.
                        exist = isSuccess;
                    }
                    if (!exist) {
                        // If the layout never opened, an open error is reported once, unless one
                        // was already reported, and the reader finishes. Otherwise the failure is
                        // shown as a toast and the core stops waiting.
                        if (!BookBrowserFragment.isLayoutOpened(BookBrowserFragment.this)) {
                            if (!isOpenError) {
                                String message = "on onValviVioJNITurnChap -- taskFinish=" + isSuccess;
                                // The callback data is added to the report only when the task
                                // failed.
                                String detail = !isSuccess
                                        ? message + ", data=" + (data == null ? "null" : data.toString())
                                        : message;
                                handleOpenFail(9, null, detail + "::");
                            }
                            finish();
                        } else {
                            APP.showToast(getResources().getString(com.vellelor.iReaderFree.R.string.chapter_accept_fail));
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                        }
                        // Refreshes the chapter UI of the read menu bar only while it is shown.
                        if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null
                                && BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).isShown()) {
                            BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).refreshChapUI();
                        }
                    }
                }
            }, false, isTts ? new OnlineDownloadManager.FeeConfirmHandler() {
                @Override
                public void onNeedFee(Runnable runnable) {
                    APP.showDialog_custom("", APP.getString(com.vellelor.iReaderFree.R.string.tts_read_need_fee),
                            com.vellelor.iReaderFree.R.array.alert_btn_tip_fee_tts, new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int event, Object params) {
                                    if (event == 11) {
                                        runnable.run();
                                    } else {
                                        APP.hideProgressDialog();
                                        TtsManager.applyBehavior(BID.b.fee);
                                    }
                                }
                            }, false, null);
                }
            } : null);
            // The progress dialog opens after the download is started. Cancelling marks the
            // download as cancelled before the base handling, then stops auto-scroll and reports
            // the chapter as not downloaded.
            showProgressDialog(Messages.LOADING, new OnlineDownloadManager.CancelListener() {
                @Override
                public void onCancel(Object params) {
                    dataLoading = false;
                    super.onCancel(params);
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                }
            }, null);
        }
    }

    private void unregisterBroadcastReceiver() {
        try {
            // unregisterReceiver throws for a receiver that is not registered. The Throwable catch
            // also covers a missing activity, and the finally block always drops the reference.
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            broadcastReceiver = null;
        }
    }

    public static void callCloseReadMenus(BookBrowserFragment fragment) {
        fragment.closeReadMenu();
    }

    public static int getCurrentChapterIndex(BookBrowserFragment fragment) {
        return fragment.currentChapterIndex;
    }

    public static boolean setArrived(BookBrowserFragment fragment, boolean arrived) {
        fragment.isArrived = arrived;
        return arrived;
    }

    public static FragmentPresenter fragmentPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }
	public FirstBuyDialog layoutConfig;
	public boolean opened;
	public boolean created;
	public boolean resumed;
	public long highLightKeyId;
	public boolean viewReady;
	public boolean needRefresh;
	public boolean ignorePageState;
	public boolean restoreProgressChecked;
	public MotionEvent lastMotionEvent = null;
	public boolean canShowMenu = true;
	public boolean menuLocked = false;
	public ArrayMap<String, String> paramMap = new ArrayMap<>();
	public int selectionIndex = -1;
	public int mNoteIndex = -1;
	// 6 dp, converted to pixels once when the fragment is created.
	public int bubbleMargin = Util.dipToPixel2(6);
	public boolean supportChapShare = false;

	// The type is taken from the held highlight when there is one. Otherwise it comes from the
	// core's highlight content: 0 when the content for flag 0 is non-empty, 1 when only flag 1 has
	// content, and 4 when both are empty.
	private int getNotesType() {
		int type = 1;
		if (this.highLight != null) {
			type = this.highLight.notesType;
		} else if (TextUtils.isEmpty(this.layoutCore.getHighlightContent(-1, 0))) {
			if (TextUtils.isEmpty(this.layoutCore.getHighlightContent(-1, 1))) {
				type = 4;
			}
		} else {
			type = 0;
		}
		return type;
	}

	private boolean isMenuShowing() {
		WindowControl mControl = this.mControl;
		return mControl != null && mControl.isShowing(900000000);
	}

	private void requestRelatedGroups() {
		// The request is made only when IM is supported and the user is logged in to it. NET_ONLY
		// means no cached response is used.
		if (PluginRely.isIMSupport() && PluginRely.isImLogin()) {
			Map<String, String> bodyParams = new HashMap<>();
			bodyParams.put("bookId", String.valueOf(bookId));
			bodyParams.put("usr", PluginRely.getUserName());
			bodyParams.put("companyId", PluginRely.getUserCompanyId());

			NetHelper.getInstance().get(URL.URL_IM_BOOK_RELATE_GROUP,
					new com.torbedor.net.netHelper.IRequestCallback<JSONObject>() {

						@Override
						public void onSuccess(JSONObject object, boolean fromCache) {
							if (object != null && object.length() > 0) {
								// The count is stored before the ids are read. The group id list
								// is replaced only when the count is positive and groupIds is
								// non-empty, and blank ids are dropped. Failures change nothing.
								groupCount = object.optInt("count");
								if (groupCount > 0) {
									JSONArray array = object.optJSONArray("groupIds");
									if (array != null && array.length() > 0) {
										int size = array.length();
										setGroupIds(BookBrowserFragment.this, new ArrayList<>(size));
										for (int i = 0; i < size; i++) {
											String groupId = array.optString(i);
											if (!TextUtils.isEmpty(groupId)) {
												getGroupIds(BookBrowserFragment.this).add(groupId);
											}
										}
									}
								}
							}
						}

						@Override
						public void onFailed(NetException e) {
						}
					}, bodyParams, NetProxy.CacheMode.NET_ONLY);
		}
	}

	public static void clearHighLightOf(BookBrowserFragment fragment) {
		fragment.clearHighLight();
	}

	public static boolean isDialogShowingOf(BookBrowserFragment fragment) {
		return fragment.isDialogShowing;
	}

	public static TTSDoubleClickTipsView getTtsDoubleClickTips(BookBrowserFragment fragment) {
		return fragment.ttsDoubleClickTips;
	}

	public static WindowControl getWindowControlForNote(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	private boolean isDictPluginInstalled() {
		return this.dictPlugin != null
				&& FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta")
				&& this.dictPlugin.isInstall(0.0, false);
	}

	private void requestChapterShare() {
		final String key = "supportChapShare_" + bookId;
		// Only a true answer is cached per book, in the pref "supportChapShare_<bookId>". A false
		// or failed answer leaves nothing stored, so the server is asked again on the next call.
		supportChapShare = TmpBookPrefs.getInstance().getBoolean(key, false);
		if (supportChapShare) {
			return;
		}
		// With no network, a toast is shown and supportChapShare stays false.
		if (PluginRely.isNetInvalid()) {
			PluginRely.showToast(com.vellelor.iReaderFree.R.string.network_general_error);
			return;
		}

		Map<String, String> bodyParams = new HashMap<>();
		bodyParams.put("bookId", String.valueOf(bookId));
		bodyParams.put("usr", PluginRely.getUserName());
		NetHelper.getInstance().get(URL.URL_BOOK_CAN_SHARE_CHAP,
				new com.torbedor.net.netHelper.IRequestCallback<JSONObject>() {
					@Override
					public void onSuccess(JSONObject obj, boolean fromCache) {
						if (obj != null) {
							if (obj.has("chapterShare")) {
								supportChapShare = obj.optBoolean("chapterShare", false);
								if (supportChapShare) {
									TmpBookPrefs.getInstance().putBoolean(key, true);
								}
							}
						}
					}

					@Override
					public void onFailed(NetException e) {

					}
	}, bodyParams, NetProxy.CacheMode.NET_ONLY);
	}

	private void refreshWindowState() {
		resetHighLightState(false);
	}

	public static void callHandleOpenFail(BookBrowserFragment fragment, int failCode, String failMessage, String extra) {
		fragment.handleOpenFail(failCode, failMessage, extra);
	}

	public static void callOpenFail(BookBrowserFragment fragment, int failCode) {
		fragment.openFail(failCode);
	}

	public static void copySelectedTextOf(BookBrowserFragment fragment) {
		fragment.copySelectedText();
	}

	public static WindowControl getWindowControl3(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	private String buildRenameLog(String pathA, String pathB, boolean isBefore) {
		StringBuilder sb = new StringBuilder();
		// Both paths are written only in the "before" log. The "after" log lists only the flags,
		// so the two logs are meant to be read as a pair.
		sb.append(isBefore ? "Rename Before, " : "Rename After, ");
		File fileZero = new File(pathA);
		sb.append("fileZero=");
		if (isBefore) {
			sb.append(pathA);
		}
		sb.append(", isHidden=");
		sb.append(fileZero.isHidden());
		sb.append(", exists=");
		sb.append(fileZero.exists());
		sb.append(", canRead=");
		sb.append(fileZero.canRead());
		sb.append(", canWrite=");
		sb.append(fileZero.canWrite());
		File fileNew = new File(pathB);
		// A full-width semicolon separates the two file reports.
		sb.append(" \uff1b fileNew=");
		if (isBefore) {
			sb.append(pathB);
		}
		sb.append(", isHidden=");
		sb.append(fileNew.isHidden());
		sb.append(", exists=");
		sb.append(fileNew.exists());
		sb.append(", canRead=");
		sb.append(fileNew.canRead());
		sb.append(", canWrite=");
		sb.append(fileNew.canWrite());
		return sb.toString();
	}

	private void openBaikeSearch() {
		String word = getHighlightSummary();
		// A blank selection only clears the highlight and opens nothing.
		if (StringUtil.isBlank(word)) {
			clearHighLight();
			return;
		}
		// TTS page turning is switched off before the search page is opened.
		enableTtsPageTurn(false);
		String url = DictWrapper.generateBaikeSearchUrl(word);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isEnablePull", false);
		PluginRely.startActivityOrFragment(getActivity(), url, bundle);
		clearHighLight();
	}

	private void releaseFloatingWindow() {
		if (commonWindow != null) {
			// The window is detached from its parent before the references are dropped, and the
			// shared WebWindowHolder is cleared as well.
			ViewGroup parentView = (ViewGroup) commonWindow.getParent();
			if (parentView != null) {
				parentView.removeView(commonWindow);
			}
		}
		commonWindow = null;
		webWindow = null;
		WebWindowHolder.getInstance().setWindow(null);
	}

	private void saveNote(String noteText, boolean requiresVerification) {
		if (TextUtils.isEmpty(noteText)) {
			return;
		}

		if (highLight == null) {
			// Without an in-memory highlight, it is looked up by highLightKeyId before the note is
			// attached.
			highLight = DBAdapter.getInstance().queryHighLightByKeyID(highLightKeyId);
		}

		// Attach the paragraph position to an idea that has none yet
		if (highLight != null && highLight.mIdea != null
				&& highLight.mIdea.chapterIndex == 0) {
			highLight.mIdea.chapterIndex = layoutCore.getHighlightParagraphChapterIndex() + 1;
			highLight.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
			highLight.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
			highLight.mIdea.noteId = highLight.id;
			// The idea and the highlight both get type 3 when verification is required, and type 2
			// otherwise.
			highLight.mIdea.notesType = requiresVerification ? 3 : 2;

			ideaManager.removeHighLight(highLight);
		}

		if (highLight != null) {
			highLight.notesType = requiresVerification ? 3 : 2;
		}
		bookSession.updateBookNote(highLight, noteText);

		ideaManager.removeHighLight(highLight);

		if (highLight != null) {
			// The saved note's id is put in HighLighter.sNoteIdForStrong.
			HighLighter.sNoteIdForStrong = highLight.id;
		}
		clearHighLight();
		mControl.dissmiss(900000002);
	}

	public static void dismissNoteMenu(BookBrowserFragment fragment) {
		fragment.dismissBubble();
	}

	public static boolean setNeedRefresh(BookBrowserFragment bookBrowserFragment, boolean needRefresh) {
		bookBrowserFragment.needRefresh = needRefresh;
		return needRefresh;
	}

	public static WindowReadMenuBar getReadMenuBar(BookBrowserFragment fragment) {
		return fragment.readMenuBar;
	}

	public static WindowControl getControlForMenu(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	private Runnable createCloseRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				if (getAutoTurnController(BookBrowserFragment.this) != null) {
					getAutoTurnController(BookBrowserFragment.this).dismissGuide();
				}
				// The menu window, id 900000000, is closed first. After that, the role menu is
				// shown when a presenter exists and reports a relation book; otherwise the TTS
				// player opens.
				getWindowControl(BookBrowserFragment.this).dissmiss(900000000);

				if (getPresenterOf(BookBrowserFragment.this) != null
						&& ((ReadOrderPresenter) getPresenter(BookBrowserFragment.this))
								.hasRelationBook()) {
					showTtsRoleMenu();
				} else {
					openTtsPlayerOf(BookBrowserFragment.this);
				}
			}
		};
	}

	private void openNoteDetail(int i, BookHighLight bookHighLight) {
		Bundle bundle = new Bundle();
		bundle.putInt("originPosition", i);
		bundle.putBoolean("noteFromReadingPage", true);
		// The book id is set on the highlight before it is serialized, so the detail page receives
		// it.
		bookHighLight.bookId = bookSession.getBookItem().mBookID;
		bundle.putSerializable("detailData", bookHighLight);
		NoteShareInfo noteShareInfo = new NoteShareInfo();
		noteShareInfo.bookId = "" + bookSession.getBookItem().mBookID;
		noteShareInfo.bookName = bookSession.getBookItem().mName;
		noteShareInfo.author = bookSession.getBookItem().mAuthor;
		noteShareInfo.bookType = bookSession.getBookItem().mType;
		bundle.putParcelable("shareData", noteShareInfo);
		startNoteDetailActivity(bundle);
	}

	public static void deleteHighlightOf(BookBrowserFragment fragment) {
		fragment.deleteHighlight();
	}

	public static boolean setAwaitingTokenLogin(BookBrowserFragment bookBrowserFragment, boolean awaitingTokenLogin) {
		bookBrowserFragment.awaitingTokenLogin = awaitingTokenLogin;
		return awaitingTokenLogin;
	}

	public static WindowReadMenuBar setReadMenuBar(BookBrowserFragment bookBrowserFragment, WindowReadMenuBar windowReadMenuBar) {
		bookBrowserFragment.readMenuBar = windowReadMenuBar;
		return windowReadMenuBar;
	}

	public static WindowControl getControlForBubble(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	private void startNoteDetailActivity(Bundle bundle) {
		bundle.putBoolean("isNightMode", ConfigMgr.getInstance().getGeneralConfig().isReadNightMode());
		bundle.putLong("isBookListID", bookSession.getBookItem().mID);
		// The result comes back under request code 8472. The night-mode flag and the book list id
		// are added to every call.
		PluginRely.startActivityOrFragmentForResult(getActivity(),
				PluginUtil.makePageUrl("NoteDetailFragment"), bundle, 8472,
				true);
	}

	public static void highlightWithTypeOf(BookBrowserFragment fragment, int color, int notesType) {
		fragment.highlightWithType(color, notesType);
	}

	public static int setNoteIndex(BookBrowserFragment fragment, int noteIndex) {
		fragment.mNoteIndex = noteIndex;
		return noteIndex;
	}

	public static void hideTtsViewsOf(BookBrowserFragment fragment) {
		fragment.hideTtsViews();
	}

	public static WindowControl getWindowControl2(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	// View.getTranslationX and View.getTranslationY exist only from API level 11.
	@TargetApi(11)
	private float getTranslation(View view, boolean horizontal) {
		return horizontal ? view.getTranslationX() : view.getTranslationY();
	}

	private void requestPublicNoteLike(int noteId, boolean liked) {
		if (PluginRely.isNetInvalid()) {
			APP.showToast(com.vellelor.iReaderFree.R.string.network_general_error);
			return;
		}
		// type=1 sends a like and type=2 removes it. The response is ignored, and without a
		// network only a toast is shown.
		NetHelper.getInstance().get(URL.URL_PUBLIC_NOTE_LIKE + noteId + "&type=" + (liked ? 1 : 2),
				new com.torbedor.net.netHelper.IRequestCallback<JSONObject>() {
					@Override
					public void onSuccess(JSONObject object, boolean fromCache) {
					}

					@Override
					public void onFailed(NetException exception) {

					}
				}, NetProxy.CacheMode.NET_ONLY, "usr", "id", "type");
	}

	public static String getSelectedTextOf(BookBrowserFragment fragment) {
		return fragment.getHighlightSummary();
	}

	public static boolean setChapFeePending(BookBrowserFragment bookBrowserFragment, boolean chapFeePending) {
		bookBrowserFragment.chapFeePending = chapFeePending;
		return chapFeePending;
	}

	public static void refreshAfterRestore(BookBrowserFragment fragment) {
		fragment.ideaManager.refreshIdeas(fragment.currentChapterIndex, fragment.configListener);
	}

	public static String setLastErrorMsg(BookBrowserFragment bookBrowserFragment, String lastErrorMsg) {
		bookBrowserFragment.lastErrorMsg = lastErrorMsg;
		return lastErrorMsg;
	}

	private void notifyChapterDownloaded(int bookId, int chapterIndex, boolean success) {
		this.layoutCore.notifyDownLoadChapFinish(true);
	}

	private void hideTtsViews() {
		// Only tip views that are attached to a parent are hidden.
		if (ttsDoubleClickTips != null && ttsDoubleClickTips.getParent() != null) {
			ttsDoubleClickTips.setVisibility(View.GONE);
		}
		if (ttsReturnView != null && ttsReturnView.getParent() != null) {
			ttsReturnView.setVisibility(View.GONE);
		}
	}

	public static int getNotesTypeOf(BookBrowserFragment fragment) {
		return fragment.getNotesType();
	}

	public static void openWebLinkFor(BookBrowserFragment fragment, String form) {
		fragment.openWebLink(form);
	}

	public static boolean isViewReady(BookBrowserFragment bookBrowserFragment) {
		return bookBrowserFragment.viewReady;
	}

	public static FragmentPresenter getPresenter3(BookBrowserFragment fragment) {
		return fragment.mPresenter;
	}

	private void showRemoteProgressDialog() {
		if (layoutCore != null && restoreResponse != null) {
			if (restoreProgressChecked) {
				return;
			}
			// While the page is not ready, the check is deferred, unless ignorePageState forces it
			// to run.
			if (isValviVio() && !ignorePageState) {
				return;
			}
			// The latch is set before the remaining checks. Any later early return, such as a
			// temporary chapter position or a position on the current page, still counts as the
			// one check. The not-ready return above skips the latch, so the check can run again
			// once the page is ready.
			restoreProgressChecked = true;
			if (layoutCore.isTempChapterPosition(restoreResponse.mReadpostion)) {
				return;
			}
			if (!StringUtil.isEmpty(restoreResponse.mReadpostion) && !StringUtil.isEmpty(layoutCore.getPosition())) {
				if (layoutCore.isPositionInCurPage(restoreResponse.mReadpostion)) {
					return;
				}
				// Only offer the synced position when it lies ahead of the current one
				if (core.comparePosition(layoutCore.getPosition(), restoreResponse.mReadpostion) >= 0) {
					return;
				}
				if (!ReaderState.isSyncDisabled(getCurrentSelection()) && !isFinishing()) {
					// When the restored view is already showing, the synced position is only
					// recorded as an anchor in the position history, and no second prompt is
					// raised.
					if (this.isRestoredViewShown) {
						PositionHistory.getInstance().updateAnchor(true, restoreResponse.mReadpostion, -1);
						return;
					}
					if (layoutConfig != null && layoutConfig.isShowing()) {
						return;
					}
					if (isFinishing()) {
						return;
					}
					View contentView = (View) nightFrame.getParent();
					View decorView = getActivity().getWindow().getDecorView();
					if (decorView != null && (decorView instanceof ViewGroup)) {
						((ViewGroup) decorView).getChildCount();
					}
					// If the frame's parent is not a ViewGroup, the count is taken as 1. The
					// dialog then appears only when nightFrame is the parent's sole child and
					// mControl shows no window.
					int count = contentView != null && (contentView instanceof ViewGroup)
							? ((ViewGroup) contentView).getChildCount() : 1;
					if (count <= 1 && (mControl == null || !mControl.hasShowWindow()) && restoreResponse != null) {
						String content = getString(ConfigMgr.getInstance().getGeneralConfig()
								.isReadNightMode() ? com.vellelor.iReaderFree.R.string.cloud_load_book_sys_night
								: com.vellelor.iReaderFree.R.string.cloud_load_book_sys);
						// A sync from the same day shows the "today" string. Any other day shows a
						// yyyy-MM-dd date.
						String dateStr = Util.compareToday(restoreResponse.mLastUpdateDate, System.currentTimeMillis())
								? getString(com.vellelor.iReaderFree.R.string.today)
								: Util.getyyyy_MM_dd(restoreResponse.mLastUpdateDate);
						if (StringUtil.isEmpty(restoreResponse.mReadpostion)) {
							return;
						}
						String name = layoutCore.getChapterNameByPosition(restoreResponse.mReadpostion);
						LOG.I("LOG", "rsp.mReadpostion:" + restoreResponse.mReadpostion + " chapName:" + name);
						if (StringUtil.isEmpty(name)) {
							name = APP.getString(com.vellelor.iReaderFree.R.string.chap_name_none);
						}
						// The format arguments are date, time, device name and chapter name, in
						// that order. The result goes through Html.fromHtml, so the string
						// resource may carry HTML markup.
						Spanned htmlSpanned = Html.fromHtml(String.format(content, dateStr, Util.getHH_mm(restoreResponse.mLastUpdateDate),
								StringUtil.isEmpty(restoreResponse.mDeviceName)
										? getString(com.vellelor.iReaderFree.R.string.device_none)
										: restoreResponse.mDeviceName, name));

						activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
							@Override
							public void onEvent(int event, Object msg) {
								// Event 1 returns early, so the highlight and the window with id
								// 900000003 are left as they are. Every other event clears them,
								// and event 11 also jumps to the synced position first.
								if (event == 1) {
									return;
								}
								// Event 11 jumps to the synced reading position
								if (event == 11) {
									BookBrowserFragment fragment = BookBrowserFragment.this;
									if (fragment.layoutCore != null && getRestoreRsp(fragment) != null) {
										fragment.layoutCore.onGotoPosition(getRestoreRsp(fragment).mReadpostion);
									}
								}
								clearHighLightOf(BookBrowserFragment.this);
								if (getWindowControl(BookBrowserFragment.this) != null) {
									getWindowControl(BookBrowserFragment.this).dissmiss(900000003);
								}
							}
						});
						ViewGroup container = DefaultView.getDefaultContent("", new SpannableStringBuilder(htmlSpanned));
						activity.getAlertDialogController().showDialog(getActivity(), container,
								APP.getString(com.vellelor.iReaderFree.R.string.syc_read_progress), false, false);
					}
				}
			}
		}
	}
    public boolean isMenuOpened;
    public boolean isSingleButtonDialog;
    public ReadStateListener readStateListener;
    public ReadStateListener autoReadStateListener;
    public Bundle savedBundle;
    public int savedPageIndex;
    public boolean isViewCreated;
    public int screenOrientation;
    public float touchDownY;
    public ImageView snapshotView;
    public int readMode;
    public BookHighLight bookHighLight;
    public String chapterTitle;
    public String openSource;
    public boolean stateChanged;
    public boolean stateSaved;
    public boolean autoDownloadChapPack;
    public MotionEvent startMotionEvent = null;
    public MotionEvent endMotionEvent = null;
    public int lastTouchIndex = -1;
    public boolean useTwoPage = false;
    /**
     * Runs once per coalesced batch. It clears refreshPending after the refresh so the next
     * postRefreshPage schedules a new one.
     */
    public Runnable refreshPageRunnable = new Runnable() {
        @Override
        public void run() {
            BookBrowserFragment.this.layoutCore.onRefreshPage(true);
            BookBrowserFragment.this.isRefreshPending = false;
        }
    };

    /**
     * Returns true only when the page is not ready and the first-step chapter cache task for this
     * book is running. In that case it shows the exit dialog, and the caller should not exit yet.
     */
    private boolean showCacheExitDialog() {
        String bookName = null;
        BookItem bookItem = bookSession == null ? null : bookSession.getBookItem();
        bookName = bookItem == null ? String.valueOf(hashCode()) : bookItem.mFile;
        // Without a book item the task id is built from "0", so it cannot match a running task for
        // a real book.
        final String taskIdStep1 = ValviVioUtils.getTaskIdStep1(bookItem == null ? "0" : String.valueOf(bookItem.mBookID));
        if (isValviVio()) {
            if (ConfigManager.getInstance().isTaskRunning(taskIdStep1)) {
                //弹框提示
                APP.showDialog(getString(R.string.exit_reading), APP.getString(R.string.chap_download_cache_tip),
                        R.array.chap_cache_download, new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int iEvent, Object object) {
                                switch (iEvent) {
                                    case 1:
                                        break;
                                    // Event 12 cancels the cache task only while the fragment can
                                    // interact. It exits reading in either case. Event 1 just
                                    // closes the dialog.
                                    case 12:
                                        if (BookBrowserFragment.isOnlineBookOf(BookBrowserFragment.this)) {
                                            ConfigManager.getInstance().cancelTask(taskIdStep1);
                                        }
                                        finish();
                                        break;
                                }
                            }
                        }, null);
                return true;
            }
        }
        return false;
    }

    // Coalesces page refresh requests into one refresh after a short delay.
    private void postRefreshPage() {
        if (isRefreshPending) {
            return;
        }
        isRefreshPending = true;
        // Removing any earlier post first means at most one refreshPageRunnable is ever queued.
        getHandler().removeCallbacks(refreshPageRunnable);
        getHandler().postDelayed(refreshPageRunnable, 200L);
    }

    /**
     * Static accessors below give other classes access to this fragment's fields and methods.
     */
    public static BookHighLight getBookHighLight(BookBrowserFragment fragment) {
        return fragment.bookHighLight;
    }

    public static void invokeShowPublicNoteBubble(BookBrowserFragment fragment, PublicNoteInfo info, String text) {
        fragment.showPublicNoteBubble(info, text);
    }

    /**
     * Returns its argument so the call can sit inside an expression.
     */
    public static boolean setStateChanged(BookBrowserFragment fragment, boolean changed) {
        fragment.stateChanged = changed;
        return changed;
    }

    /**
     * Stops auto scroll first, so the engine does not keep paging while the fragment is closing.
     */
    private boolean handleBackKey() {
        layoutCore.onStopAutoScroll();
        // Message 627 is sent at most once per pending auto scroll because the flag is cleared
        // right after.
        if(autoScrollPending && isAutoScroll){
            getHandler().sendEmptyMessage(627);
            autoScrollPending = false;
        }
        TtsManager.applyBehavior(BID.b.fee);
        // Returns true only on this path, where a pending token login is abandoned. The fragment
        // finishes unless an online book's page is still not ready.
        if (awaitingTokenLogin) {
            awaitingTokenLogin = false;
            pendingChapterIndex = -1;
            if (!isValviVio() || !isOnlineBook) {
                finish();
            }
            return true;
        }

        // Local books finish at once. Online books are left open and false is returned.
        if (!isOnlineBook) {
            finish();
        }
        return false;
    }

    private void registerChapterListener() {
        // Registered with the process-wide tracker. While registered, the anonymous listener keeps
        // this fragment reachable.
        bookRelateController = new ForegroundListener() {
            @Override
            public void onForeground() {
                isFirstRender = true;
                // Only on the first render after returning to the foreground: if TTS is reading
                // this same file elsewhere, jump to its position.
                if (BookBrowserFragment.isFirstRender(BookBrowserFragment.this)) {
                    if (TtsManager.isSpeakingFile(bookSession.getBookItem().mFile)) {
                        // 图书跳转
                        if (layoutCore != null && !TextUtils.isEmpty(TtsManager.currentPosition())
                                && !layoutCore.isPositionInCurPage(TtsManager.currentPosition())) {
                            layoutCore.onGotoPosition(TtsManager.currentPosition());
                            isFirstRender = false;
                        }
                    }
                }
            }

            @Override
            public void onBackground() {
            }

        };
        ActivityTracker.getInstance().addListener(bookRelateController);

    }

    public static void invokeAddBookNote(BookBrowserFragment fragment, String noteText, String noteTitle, String noteKey,
            int index, long time) {
        fragment.addBookNote(noteText, noteTitle, noteKey, index, time);
    }

    public static void invokeUpdateFullscreenBg(BookBrowserFragment fragment) {
        fragment.updateFullscreenBg();
    }

    public static NightReadFrameLayout getNightFrame(BookBrowserFragment fragment) {
        return fragment.nightFrame;
    }

    public static ListenerMenuBar getMenuBarListener(BookBrowserFragment fragment) {
        return fragment.menuBarListener;
    }

    /**
     * 每次小说系统下载补充数据
     */
    private void downloadChapPack() {
        // Acts only while the page is not ready and auto download is on.
        if (isValviVio()) {
            if (autoDownloadChapPack && bookSession != null) {
                // 先检测是否有下载任务在启动
                final String recStep1 = ValviVioUtils.getTaskIdStep1(getChapterKey());
                if (ConfigManager.getInstance().getTask(recStep1) != null) {
                    return;
                }
                String recStep2 = ValviVioUtils.getTaskIdStep2(getChapterKey());
                if (ConfigManager.getInstance().getTask(recStep2) != null) {
                    return;
                }
                // skip chapters that are already available, stop at the first missing one
                int start;
                // Requires bookSession to be a ZyEpubBook, or the cast throws. Example: current
                // chapter 3, chapters 3 and 4 present, 5 missing gives start = 5 and startIndex =
                // 6. With nothing missing, start ends at getChapterCount().
                for (start = bookSession.getCurrentChapterIndex(); start < bookSession.getChapterCount()
                        && !((ZyEpubBook) bookSession).isCatalogMissing(start); start++) {
                }
                ChapPackFeeInfo feeInfo = new ChapPackFeeInfo();
                feeInfo.bookId = getBookId3();
                feeInfo.bookName = getBookName();
                feeInfo.startIndex = start + 1;// 以后台下标习惯

                String url = URL.URL_EBK3_KEY_DOWNLOAD + getChapterKey();
                url = URL.appendURLParam(url);
                OnlineDownloadManager.getInstance().dispatchChapPackDownload(1, url, feeInfo, getChapPackObserver(), getChapPackProgressListener());

            }
        }
    }

    /**
     * The rect is created once and then reused on later calls.
     */
    private final void setClipRect(int x, int y, int width, int height) {
        if (visibleRect == null) {
            visibleRect = new Rect();
        }
        // Values are stored as passed: width goes into right and height into bottom.
        visibleRect.left = x;
        visibleRect.top = y;
        visibleRect.right = width;
        visibleRect.bottom = height;

    }

    private void removeTtsTips() {
        // The tip is removed and the return button shown only when the tip is still attached.
        if (ttsDoubleClickTips != null && ttsDoubleClickTips.getParent() != null) {
            ((ViewGroup) ttsDoubleClickTips.getParent()).removeView(ttsDoubleClickTips);
            showTtsReturnButton();
        }
        if (pendingRunnable != null && getHandler() != null) {
            getHandler().removeCallbacks(pendingRunnable);
        }
    }

    public static void invokeShowSearchWindow(BookBrowserFragment fragment, String keyword, boolean netSearch) {
        fragment.showSearchWindow(keyword, netSearch);
    }

    public static void invokeRequestPublicNoteLike(BookBrowserFragment fragment, int index, boolean like) {
        fragment.requestPublicNoteLike(index, like);
    }

    public static HighLighter getHighLighter(BookBrowserFragment fragment) {
        return fragment.highLighter;
    }

    public static ViewScrollListener getViewScrollListener(BookBrowserFragment fragment) {
        return fragment.scrollListener;
    }

    /**
     * 小说系统下载补充数据
     */
    private void handleChapPackFee(Message msg) {
        if (isValviVio()) {
            if (msg.obj != null && msg.obj instanceof ChapPackFeeInfo) {
                ChapPackFeeInfo chapPackFeeInfo = (ChapPackFeeInfo) msg.obj;
                // startIndex above endIndex is treated as a failed purchase. The chapter is
                // reloaded only if the catalog is non-empty and startIndex lies within it.
                if (chapPackFeeInfo.startIndex > chapPackFeeInfo.endIndex) {
                    APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));
                    int upSize = layoutCore.getCatalogCount();
                    if (upSize > 0 && chapPackFeeInfo.startIndex <= upSize) {
                        if (mControl != null && mControl.isShowing(900000008)) {
                            mControl.dissmiss(900000008);
                        }
                        reloadCurrentChapter(0, true);
                    }
                    return;
                }
                boolean isLocal = false;
                // With empty assetInfo, isLocal stays false and the pack is downloaded.
                if (!StringUtil.isEmpty(chapPackFeeInfo.assetInfo)) {
                    // assetInfo holds ranges "start-end" separated by commas; look for a missing chapter from startIndex on
                    try {
                        String[] array = chapPackFeeInfo.assetInfo.split(",");
                        for (String ar : array) {
                            String[] split = ar.split("-");
                            // Entries without exactly one "-" and ranges whose start is above
                            // their end are ignored. Ranges ending before startIndex are skipped
                            // too.
                            if (split.length == 2) {
                                int endIndex = Integer.parseInt(split[1].trim());
                                if (endIndex >= chapPackFeeInfo.startIndex) {
                                    int startIndex = Integer.parseInt(split[0].trim());
                                    if (startIndex > endIndex) {
                                        continue;
                                    }
                                    // Ranges are clipped to begin at startIndex. Example:
                                    // assetInfo "1-5,8-10" with startIndex 6 skips 1-5 and checks
                                    // 8..10.
                                    if (startIndex <= chapPackFeeInfo.startIndex) {
                                        startIndex = chapPackFeeInfo.startIndex;
                                    }
                                    for (int i = startIndex; i <= endIndex; i++) {
                                        // Asset indices are 1-based and isCatalogMissing takes
                                        // 0-based ones, so 8..10 checks 7..9.
                                        if (((ZyEpubBook) bookSession).isCatalogMissing(i - 1)) {
                                            isLocal = true;
                                            break;
                                        }
                                    }
                                    if (isLocal) {
                                        break;
                                    }
                                }
                            }
                        }
                        // Flips "found a missing chapter" into "everything needed is local". If no
                        // range reaches startIndex, this also ends up true and the chapter is
                        // reloaded.
                        isLocal = !isLocal;
                    } catch (Exception e) {
                        // A malformed number falls back to downloading.
                        isLocal = false;
                    }
                }
                if (isLocal) {
                    if (mControl != null && mControl.isShowing(900000008)) {
                        mControl.dissmiss(900000008);
                    }
                    reloadCurrentChapter(0, true);
                } else {
                    OnlineDownloadManager.getInstance().dispatchChapPackDownload(1, "", chapPackFeeInfo, getChapPackObserver(), getChapPackProgressListener());
                }
            }
        }
    }

    /**
     * A new controller is created when none plays; a tap while one plays goes to it, so a second
     * tap on the same sound pauses. When playback stops, the controller is cleared.
     */
    private final void showNoteMenu(JNIMessageStrs reflection, Rect rect) {
        if (actionMenu != null) {
            actionMenu.play(reflection.str1);
            return;
        }
        actionMenu = new AudioPlayerController(this.getActivity(), nightFrame, bookSession);
        actionMenu.setListener(new AudioPlayerController.PlaybackListener() {
            @Override
            public void onStopped() {
                setActionMenu(BookBrowserFragment.this, null);
            }

            @Override
            public void onStarted() {
            }
        });
        actionMenu.play(reflection.str1);
    }

    private void reportChapAdShowEvent(String adId) {
        LOG.D("chapad2", "reportChapAdShowEvent mBook: " + bookSession + " adId: " + adId);
        if (bookSession != null && bookSession.getBookItem() != null) {
            String bookId = "" + bookSession.getBookItem().mBookID;
            LOG.D("chapad2", "reportChapAdShowEvent done, bookId: " + bookId + " bookName: "
                    + bookSession.getBookItem().mName + " adId: " + adId);
        }
    }

    public static void invokeOpenBaikeSearch(BookBrowserFragment fragment) {
        fragment.openBaikeSearch();
    }

    public static void invokeUpdateStatusBarTheme(BookBrowserFragment fragment) {
        fragment.updateStatusBarTheme();
    }

    public static ReadSettingListener getReadSettingListener(BookBrowserFragment fragment) {
        return fragment.settingListener;
    }

    /**
     * Two paths. For a serialized epub set to auto order, the chapter is ordered
     * silently. Otherwise a dialog is shown whose buttons depend on drmInfo.mStatus.
     */
    private void handleDrmErrorNeedBuy(final DrmResultInfo drmInfo) {
        APP.hideProgressDialog();
        if (isValviVio() && PayManager.isAutoOrder(drmInfo.bookId)) {
            DownloadCallback callback = new DownloadCallback() {
                @Override
                public void update(CallbackTask task, boolean success, Object data) {
                    APP.hideProgressDialog();
                    if (success) {
                        if (!BookBrowserFragment.isLayoutOpened(BookBrowserFragment.this)) {
                            BookBrowserFragment.onBookOpenedOf(BookBrowserFragment.this);
                        } else {
                            BookSession session = BookBrowserFragment.this.bookSession;
                            if (session != null && session.getBookItem() != null) {
                                BookBrowserFragment fragment = BookBrowserFragment.this;
                                fragment.openChapterWithDrm(fragment.bookSession.getBookItem().mBookID,
                                        drmInfo.chapterId, true);
                            } else {
                                loadSource = ("MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder");
                                BookBrowserFragment.notifyChapterDownloadedOf(BookBrowserFragment.this, drmInfo.bookId,
                                        drmInfo.chapterId, false);
                                BookBrowserFragment.this.refreshReadView(drmInfo.chapterId);
                            }
                        }
                    } else {
                        // On a failed order, the engine is told the chapter download failed and
                        // auto scroll stops, so it does not keep paging into the missing chapter.
                        BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                        BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                    }
                }
            };
            OpenBookSilentUploader.getInstance().appendLog("chapFee,handleDrmErrorNeedBuy,isAutoOrder,bookId=" + drmInfo.bookId
                    + ",chapter=" + drmInfo.chapterId);
            OnlineDownloadManager.getInstance().orderChapter(drmInfo.bookId, drmInfo.chapterId, callback, false);
            return;
        }
        String message = StringUtil.isEmpty(drmInfo.msg)
                ? getString(R.string.tip_openbook_fail_drm_usr_invalid) : drmInfo.msg;
        ActivityBase activity = (ActivityBase) getActivity();
        activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int iEvent, Object object) {
                // Event 13 resets the position or reopens the book only for statuses other than 1
                // and 3. For 1 and 3 it does nothing.
                if (iEvent == 13) {
                    int status = drmInfo.mStatus;
                    if (1 != status && 3 != status) {
                        if (BookBrowserFragment.isOnlineBookOf(BookBrowserFragment.this)) {
                            // The read position is kept unchanged if createPosition yields null.
                            String position = core.createPosition(0, 0, false);
                            if (position != null) {
                                BookBrowserFragment.this.bookSession.setReadPosition(position);
                            }
                            BookBrowserFragment.onBookOpenedOf(BookBrowserFragment.this);
                        } else if (BookBrowserFragment.this.bookSession.getBookType() == CONSTANT.BOOKTYPE_OEB) {
                            BookBrowserFragment.getBrowserActivity(BookBrowserFragment.this).reopenBook(
                                    BookBrowserFragment.this.bookSession.getBookItem().mBookID,
                                    BookBrowserFragment.this.bookPath);
                        }
                        return;
                    }
                }
                if (iEvent == 13) {
                    return;
                }
                // Event 11 while no dialog is showing starts an order or free reading.
                // With no network (-1), opening fails with code 10 and nothing is ordered.
                if (iEvent == 11 && !BookBrowserFragment.isDialogShowingOf(BookBrowserFragment.this)) {
                    // no network available
                    if (Device.getNetType() == -1) {
                        BookBrowserFragment.callOpenFail(BookBrowserFragment.this, 10);
                        if (!BookBrowserFragment.isOnlineBookOf(BookBrowserFragment.this)
                                || !BookBrowserFragment.isLayoutOpened(BookBrowserFragment.this)) {
                            BookBrowserFragment.this.finish();
                        }
                        return;
                    }
                    isOrderShown = true;
                    // Marks the order as waiting for login, so the back key can abandon it.
                    BookBrowserFragment.setAwaitingTokenLogin(BookBrowserFragment.this, true);
                    if (BookBrowserFragment.isOnlineBookOf(BookBrowserFragment.this)) {
                        pendingChapterIndex = drmInfo.chapterId;
                        APP.showProgressDialog(APP.getString(R.string.loading_order),
                                new OnlineDownloadManager.OrderCancelListener() {
                                    @Override
                                    public void onCancel(Object data) {
                                        super.onCancel(data);
                                        if (!BookBrowserFragment.isLayoutOpened(BookBrowserFragment.this)) {
                                            BookBrowserFragment.this.finish();
                                        }
                                    }
                                }, null);
                        OpenBookSilentUploader.getInstance().appendLog("chapFee,handleDrmErrorNeedBuy,showDialog,bookId=" + drmInfo.bookId
                                + ",chapter=" + drmInfo.chapterId);
                        OnlineDownloadManager.getInstance().orderChapter(drmInfo.bookId, drmInfo.chapterId, null, false);
                    } else {
                        isFeeShown = true;
                        BookSession session = BookBrowserFragment.this.bookSession;
                        if (session != null && session.getBookItem() != null) {
                            String url = "iReaderEpub://book?bookid=" + BookBrowserFragment.this.bookSession.getBookItem().mBookID;
                            BookBrowserFragment.getBookDataSourceOf(BookBrowserFragment.this)
                                    .handleUrl(BookBrowserFragment.this.getActivity(), BookBrowserFragment.this.bookSession, url);
                        }
                    }
                } else {
                    if (!BookBrowserFragment.isOnlineBookOf(BookBrowserFragment.this)
                            || !BookBrowserFragment.isLayoutOpened(BookBrowserFragment.this)) {
                        BookBrowserFragment.this.finish();
                    }
                    TtsManager.applyBehavior(BID.b.fee);
                    if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null
                            && BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).isShown()) {
                        BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).refreshChapUI();
                    }
                }
            }
        });
        String cancelText = getString(R.string.btn_cancel);
        String positiveText = getString(R.string.drm_error_dialog_positive);
        // Reset on every call. Only status 3 sets it, with a single button and empty cancel and
        // neutral texts.
        isSingleButtonDialog = false;
        int status = drmInfo.mStatus;
        String neutralText;
        if (1 == status) {
            neutralText = getString(R.string.drm_error_dialog_neutral);
        } else if (3 == status) {
            positiveText = getString(R.string.drm_error_dialog_single_btn);
            isSingleButtonDialog = true;
            cancelText = "";
            neutralText = "";
        } else if (!isOnlineBook) {
            neutralText = getString(R.string.drm_error_dialog_free_read);
        } else {
            neutralText = "";
        }
        activity.getAlertDialogController().showDialog(activity, message, getString(R.string.ask_tital), cancelText,
                neutralText, positiveText, true, false);
    }

    /**
     * Keeps the screen on during auto read. The pending off-screen runnable is removed first so it
     * cannot turn the screen off mid-read.
     */
    private final void startAutoRead() {
        activity.mForceScreenOn = true;
        if (getHandler() != null) {
            getHandler().removeCallbacks(activity.mOffScreenRunnable);
        }
        activity.setScreenOn();
        if (readStateListener != null) {
            readStateListener.onAutoReadStart();
        }
        closeReadMenu();
        // TTS playing this file is paused. quitAutoRead resumes it only if it is still paused.
        if (TtsManager.isPlayingFile(bookSession.getBookItem().mFile)) {
            TtsManager.stopSpeaking();
        }
        updateTtsReturnView(true);
    }

    private void onMultiWindowChanged() {
        if (mControl != null && mControl.hasShowWindow()) {
            mControl.resetByMultiWindow(activity.isScreenPortrait());
            mControl.onMultiWindowModeChanged(APP.isInMultiWindowMode);
        }
    }

    public static WindowControl getControlWindow(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static Bundle getSavedBundle(BookBrowserFragment fragment) {
        return fragment.savedBundle;
    }

    public static void invokeAnimateSnapshotFade(BookBrowserFragment fragment, Runnable runnable) {
        fragment.animateSnapshotFade(runnable);
    }

    public static ReadMenuListener getReadMenuListener(BookBrowserFragment fragment) {
        return fragment.readMenuListener;
    }

    private void showGuideIfNeeded() {
        // The null check means the guide is shown at most once per fragment instance.
        if (GuideManager.shouldShow("GuideReadCenter") && guidePopManager == null) {
            guidePopManager = new GuidePopManager();
            guidePopManager.showReadCenterGuide(getActivity());
        }
    }

    /**
     * Undoes startAutoRead in reverse: screen-on flag, auto-read window, listeners, then TTS.
     */
    private final void quitAutoRead() {
        layoutCore.mIsAutoScrolling = false;
        ActivityBase activity = this.activity;
        activity.mForceScreenOn = false;
        activity.restScreenOn();
        APP.showToast(R.string.auto_read_quit);
        mControl.dissmiss(900000001);
        activity.offScreenOn();
        if (autoReadStateListener != null) {
            autoReadStateListener.setAutoReading(false);
        }
        if (readStateListener != null) {
            readStateListener.onAutoReadStop();
        }
        // Cleared after being told to stop, so later quits do not notify it again.
        autoReadStateListener = null;
        if (TtsManager.isPausedFile(bookSession.getBookItem().mFile)) {
            TtsManager.resumeSpeaking();
        }
    }

    private void registerBrightObserver() {
        // new Handler() binds to the calling thread's looper, so this must run on a thread that
        // has one. The observer is kept in settingsObserver so it can be unregistered.
        settingsObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (getReadMenuBar(BookBrowserFragment.this) != null)
                    getReadMenuBar(BookBrowserFragment.this).onChangeBright(false);
            }
        };

        // true also reports changes on descendant URIs of the brightness setting.
        getActivity().getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, settingsObserver);
    }
    public BookMarkSlider bookDocument;
    public int gotoChapterIndex;
    public Rect selectionRect;
    public boolean reopenPending;
    public int openErrorCount;
    public boolean drmPending;
    public int chapterErrorCount;

    public static void exitHighlightOf(BookBrowserFragment fragment, boolean notify) {
        fragment.exitHighlight(notify);
    }

    public static Bundle setSavedState(BookBrowserFragment fragment, Bundle state) {
        fragment.savedState = state;
        return state;
    }

    public static void callUpdateSystemBar(BookBrowserFragment fragment) {
        fragment.updateSystemBar();
    }

    public static ListenerWindowStatus getListenerWindowStatus(BookBrowserFragment fragment) {
        return fragment.windowCloseListener;
    }

    /**
     * Null is ignored, and "theme_user" (any case) leaves style and layout as they are. Style is
     * applied before layout.
     */
    private void applyReadStyle(Config_Read_Summary itemConfig) {
        if (itemConfig == null) return;
        if (!itemConfig.file.equalsIgnoreCase("theme_user")) {
            configChanger.styleTo(itemConfig.file);
            configChanger.layoutTo(itemConfig.file, 0, isNavigationHidden());
        }
    }

    /**
     * A DRM failure closes with error 4, anything else with error 1. The cover is hidden before
     * finishing.
     */
    private final void closeReader(boolean drm) {
        coverImage.setVisibility(View.GONE);
        openFail(drm ? 4 : 1);
        finish();
    }

    private void pauseIfPlaying() {
        if (bookPosition != null && bookPosition.isPlaying())
            bookPosition.pause();
    }

    public static ChapterAdHandler getBookDataSourceOf(BookBrowserFragment fragment) {
        return fragment.bookDataSource;
    }

    public static void callStartNoteDetailActivity(BookBrowserFragment fragment, Bundle bundle) {
        fragment.startNoteDetailActivity(bundle);
    }

    public static void callApplyReadStyle(BookBrowserFragment fragment, Config_Read_Summary summary) {
        fragment.applyReadStyle(summary);
    }

    public static FontChangeListener getFontChangeListenerOf(BookBrowserFragment fragment) {
        return fragment.fontChangeListener;
    }

    private void closeWindow(int flag) {
        dismissWindow(flag, true);
    }

    private final void closeBookView() {
        activity.finish();
    }

    /**
     * Before the page is ready, offline books simply finish opening, and online books retry the
     * pending chapter's token with a fresh upload log. A ready page only needs message 410.
     */
    private void resumeDrmChapter() {
        if (isValviVio()) {
            if (!isOnlineBook) {
                onBookOpened();
            } else {
                OpenBookSilentUploader.getInstance().clearLog();
                OpenBookSilentUploader.getInstance().appendLog("chapFee,resumeDrm,bookId=" + getBookId3() + ",chapter=" + pendingChapterIndex);
                openChapterWithDrm(getBookId3(), pendingChapterIndex, true);
            }
        } else {
            getHandler().sendEmptyMessage(410);
        }
    }

    public static WindowControl getWindowControl5(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static void showNoteBubblesOf(BookBrowserFragment fragment, String text) {
        fragment.showNoteBubbles(text);
    }

    public static void callRefreshReadView(BookBrowserFragment fragment) {
        fragment.refreshReadView(-1);
    }

    public static IWindowMenu getWindowMenu(BookBrowserFragment fragment) {
        return fragment.windowMenuListener;
    }

    /**
     * Only the flag is used; close has no effect.
     */
    private void dismissWindow(int flag, boolean close) {
        mControl.dissmiss(flag);
    }

    /**
     * Runs once the engine reports the book as opened. The order matters. The catalog for fine
     * books is loaded before the success check. Failures return early. Positioning, TTS and the
     * presenter are set up only after a successful open.
     */
    private final void onBookOpened() {
        coverImage.setVisibility(View.GONE); //close cover
        activity.dismissPreLayout();
        reopenPending = false;
        drmPending = false;
        // 同步加载目录
        if (isValviVio()) {
            if (bookSession.isFineBook()) {
                if (loadCatalog()) {
                    refreshMenuUI();
                    layoutCore.setCatalogStatus(((ZyEpubBook) bookSession).isReadyForChapters());
                    if (bookSession.getBookItem() != null)
                        bookSession.getBookItem().mBookOverStatus = ((ZyEpubBook) bookSession).isReadyForChapters() ? 1 : 0;
                }
            }
        } else if (bookSession.getBookItem() != null && bookSession.getBookItem().mBookOverStatus == 1) {
            layoutCore.setCatalogStatus(true);
        }

        if (!isValviVio()) {
            if (bookSession.isFineBook()) {
                refreshMenuUI();
            }
        }

        boolean isBookOpenSuccess = bookSession.supportsOpenPosition();

        // A zero-type book that cannot be opened ends with error 4 before fee, name or error-code
        // handling runs.
        if (ReadCoverHelper.isZeroType(getBookId3()) && !isBookOpenSuccess) {
            openFail(4);
            finish();
            return;
        }

        // Message 90056 is cancelled only on a successful open; on failure it stays queued.
        if (isBookOpenSuccess && getHandler() != null)
            getHandler().removeMessages(90056);

        // A positive fee unit from the download manager overrides the item's value. The presenter
        // always takes the item's value afterwards, so 0 or below keeps the stored unit.
        int feeUnit = OnlineDownloadManager.getInstance().getFeeUnitOf(getBookId3());
        if (feeUnit > 0) {
            if (bookSession.getBookItem().mFeeUnit != feeUnit) bookSession.getBookItem().mFeeUnit = feeUnit;
        }
        mPresenter.feeType = bookSession.getBookItem().mFeeUnit;

        String orderName = OnlineDownloadManager.getInstance().getBookDisplayName(getBookId3());
        // The display name replaces the item name only when it is non-empty and differs.
        if (!TextUtils.isEmpty(orderName) && !orderName.equals(bookSession.getBookItem().mName)) {
            bookSession.getBookItem().mName = orderName;
        }

        // Engine open failed. While the page is not ready, codes 601, 603, 607–610 and 613 keep
        // the reader alive behind a progress dialog and return without finishing. 601/603 count
        // toward openErrorCount, 610 toward chapterErrorCount, and 613 also sets reopenPending.
        if (!isBookOpenSuccess) {
            //打开引擎失败
            if (isValviVio()) {
                ZLError openError = layoutCore.getOpenError();
                if (openError != null && (openError.code == 601 || openError.code == 603 || openError.code == 607
                        || openError.code == 608 || openError.code == 609 || openError.code == 610 || openError.code == 613)) {
                    int code = openError.code;
                    if (code == 601 || code == 603) {
                        openErrorCount++;
                    } else if (code == 610) {
                        chapterErrorCount++;
                    }
                    showProgressDialog(getResources().getString(com.vellelor.iReaderFree.R.string.opening_tip), new APP.ProgressDialogListener() {

                        @Override
                        public void onCancel(Object tag) {
                            // Cancelling during TTS binding leaves the reader open. Otherwise the
                            // open is marked silent, the pending config task is cancelled and the
                            // reader closes.
                            if (!isLayoutOpened(BookBrowserFragment.this)) {
                                setSkipOpenErrorReport(BookBrowserFragment.this, true);
                                ConfigManager.getInstance().cancelTask();
                                BookBrowserFragment.this.finish();
                            }
                        }
                    }, null);
                    if (openError.code == 613) {
                        reopenPending = true;
                    }
                    return;
                }
            }

            // -1 stands for no engine error. The error path reports with code 9 only when
            // layoutCore is null or the engine claims the book is open, then always finishes.
            int code = -1;
            if (layoutCore != null && layoutCore.getOpenError() != null) {
                code = layoutCore.getOpenError().code;
            }

            if (layoutCore == null || layoutCore.isBookOpened()) {
                handleOpenFail(9, null, "on onJNIEventBookOpenSuccess -- getOpenError=" + code + "::");
            }
            finish();
            return;
        }


        // Non-fine books load their catalog only after the success check. Fine books were handled
        // above.
        if (isValviVio() && !bookSession.isFineBook()) {
            //加载目录
            if (loadCatalog()) {
                refreshMenuUI();
                layoutCore.setCatalogStatus(((ZyEpubBook) bookSession).isReadyForChapters());
                if (bookSession.getBookItem() != null)
                    bookSession.getBookItem().mBookOverStatus = ((ZyEpubBook) bookSession).isReadyForChapters() ? 1 : 0;
            }
        }


        IdeaSyncer.stateReady = 1;
        IdeaSyncer.stateActive = 1;
        BaseIdeaController.modeOne = 1;
        BaseIdeaController.modeTwo = 1;
        BaseIdeaController.limit = 4;
        // Stored one-based: engine chapter index 0 becomes 1.
        currentChapterIndex = layoutCore.getChapIndexCur() + 1;
        ideaManager.refreshIdeas(currentChapterIndex, configListener);
        setReadProgress(bookSession.getCurrentChapterIndex());
        initTtsPlayer();
        setupTouchListener();
        initKeyListener();

        bookDocument = new BookMarkSlider(activity, contentRoot, highLighter, layoutCore, bookSession);
        bookDocument.setBrowserFragment(this);
        // The widget is built only once. If the proxy returns null, it is tried again on the next
        // open.
        if (readWidget == null) {
            BusinessProxy businessProxy = ProxyFactory.createProxy(BusinessProxy.class);
            readWidget = businessProxy.getReadWidget(getActivity(), nightFrame);
            if (readWidget != null) {
                readWidget.initDataManager(String.valueOf(bookSession.getBookItem().mBookID), bookSession.getBookItem().mFile);
                readWidget.setBookName(bookSession.getBookItem().mName);
                readWidget.setFileName(bookPath2);
            }
        }

        // 本地没有封面时下载封面
        BookItem item = bookSession.getBookItem();
        // "0" when there is no book item. The cover is fetched only for a positive id whose cover
        // file does not exist.
        bookId2 = item == null ? "0" : String.valueOf(item.mBookID);
        if (item != null && item.mBookID > 0 && !FILE.isExist(item.mCoverPath)) {
            String url = BookUtils.buildCoverUrl(item.mType, item.mBookID);
            String cover = PATH.getCoverPathName(item.mType, item.mBookID);
            VolleyLoader.getInstance().get(url, cover, null);
        }
        // 显示读中引导
        if (GuideManager.shouldShow("GuideReadCenter")) {
            if (autoTurnController == null) {
                autoTurnController = new GuidePopManager();
            }
            autoTurnController.showReadCenterGuide(getActivity());
        }

        requestRelatedGroups();
        requestChapterShare();
        // Start position precedence: an explicit chapter first, then gotoPosition, then the TTS
        // position. gotoChapterIndex is one-based with 0 meaning unset, so 3 opens chapter 2 at
        // offset 0.
        if (gotoChapterIndex != 0) {
            layoutCore.onGotoPosition(core.createPosition(gotoChapterIndex - 1, 0, false));
        } else if (!TextUtils.isEmpty(gotoPosition)) {
            layoutCore.onGotoPosition(gotoPosition);
        } else if (TtsManager.isPlayingFile(getCurrentSelection())) {
            //若当前章节正在播放，当前章节若没有阅读记录，则优先定位到当前阅读段落；
            if (bookSession.getReadPosition() == null || bookSession.getReadPosition().equals(bookSession.getBookItem().mReadPosition))
                if (TtsManager.currentPosition() != null) {
                    layoutCore.onGotoPosition(TtsManager.currentPosition());
                }
        } else if (TtsManager.isCurrentFile(getCurrentSelection()) && bookSession.getReadPosition() == null) {
            if (TtsManager.currentPosition() != null)
                layoutCore.onGotoPosition(TtsManager.currentPosition());
        }
        // Set on every successful open. From then on, resumeDrmChapter takes the online branch and
        // openChapterWithDrm shows its progress dialog.
        isOnlineBook = true;
        if (contentRoot != null) contentRoot.setPostResize(true);
        // The engine's network chapter limit is set only when the item reports new chapters.
        if (bookSession != null && bookSession.getBookItem() != null && bookSession.getBookItem().mNewChapCount > 0)
            layoutCore.setNetMaxChapterIndex(bookSession.getBookItem().mNewChapCount);
        showDeleteContentDialog();
        if (mPresenter != null) {
            // A locally known refund asset sets asset status 2 without a request.
            if (RefundManager.hasAsset(bookSession.getBookItem().mBookID)) {
                mPresenter.assetStatus = 2;
            } else mPresenter.requestAssetStatus(bookSession.getBookItem().mBookID, null);

            if (ReadBookIds.isReadBook(bookSession.getBookItem().mBookID)) {
                mPresenter.loadCommonMessage(bookSession.getBookItem().mBookID);
            }
            mPresenter.loadRelationBookId(bookSession.getBookItem().mBookID);
        }
        showGuideIfNeeded();
        RefundManager.clearRefundLog(getBookId3());

        showTtsReturnButton();
        startTtsIfNeeded();
        mPresenter.markReadPageOpened();
        if (isRestoredViewShown)
            PositionHistory.getInstance().checkAnchor(layoutCore.getPosition());
        //检查下听书是否正在播放，如果正在播放，且属于本书，那强制把朗读模式开启；
        if (TtsManager.isCurrentFile(bookSession.getBookItem().mFile)) {
            layoutCore.startTTS();
            TtsManager.markCurrentTtsPlay(layoutCore);
        }
        TtsManager.putCallback(bookSession.getBookItem().mFile, ttsListener);
        // Bubbles are dismissed only when the menu is not showing.
        if (!isMenuShowing()) dismissBubble();
        //上报足迹数据
        if (!ReadCoverHelper.isZeroType(getBookId3())) {
            EventTracker.track(getChapterKey(), 24, layoutCore.getPosition());
        }
    }

    public static ListDialogHelper getListDialogHelper(BookBrowserFragment fragment) {
        return fragment.mListDialogHelper;
    }

    public static void callUpdateGuideState(BookBrowserFragment fragment) {
        fragment.showGuideIfNeeded();
    }

    public static void callUpdateBottomBar(BookBrowserFragment fragment, boolean value) {
        fragment.bottomVisible = value;
    }

    /**
     * The float view is added only while window 900000000 is showing and the menu bar exists.
     */
    private void addMenuFloatView() {
        WindowControl mControl = this.mControl;
        if (mControl != null && mControl.isShowing(900000000)) {
            WindowReadMenuBar menuBar = readMenuBar;
            if (menuBar != null) {
                menuBar.addFloatViewIfNeed();
            }
        }
    }

    private void hideWindowByType(int type) {
        highlightWithColor(type, true);
    }

    /**
     * Always allows retry.
     */
    private final void openChapter(int bookId, int chapIndex) {
        openChapterWithDrm(bookId, chapIndex, true);
    }

    /**
     * An empty source or any failure while reading, decoding or saving shows the failure toast.
     * The resource stream is closed in every case.
     */
    private void saveImageToAlbum(final String src, boolean isSave, boolean isShare) {
        if (!StringUtil.isEmpty(src)) {
            InputStream stream = null;
            try {
                String fileName;
                int pos = src.lastIndexOf("/");
                if (pos > 0) {
                    fileName = bookSession.getBookItem().mName + src.substring(pos + 1);
                } else {
                    fileName = bookSession.getBookItem().mName + src;
                }


                String dir = PATH.getImageSaveDir();
                String path = dir + fileName;
                stream = layoutCore.createResStream(src);
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                PluginRely.saveImageToSysAlbum(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                APP.showToast(com.vellelor.iReaderFree.R.string.image_save_fail);
            } finally {
                Util.close(stream);
            }

        } else {
            APP.showToast(com.vellelor.iReaderFree.R.string.image_save_fail);
        }
    }

    public static WindowReadNoteBubble setNoteBubble(BookBrowserFragment fragment, WindowReadNoteBubble bubble) {
        fragment.noteBubble = bubble;
        return bubble;
    }

    public static void callHandleReadEvent(BookBrowserFragment fragment, int type, String value) {
        EventTracker.track(fragment.getChapterKey(), type, value);
    }

    public static void callRefreshChapterMarks(BookBrowserFragment fragment) {
        fragment.highLighter.setBookMarks(fragment.bookSession.getBookMarks());
    }

    public static void callScheduleAutoRefresh(BookBrowserFragment fragment, long delay) {
        fragment.getHandler().postDelayed(fragment.refreshPageRunnable, delay);
    }

    /**
     * Only for the book currently loaded in TTS. The view is created once and re-attached only
     * when it has no parent: 22dp high, 11dp above the bottom, centred.
     */
    private void showTtsReturnButton() {
        if (TtsManager.isCurrentFile(getCurrentSelection())) {
            if (ttsReturnView == null) {
                ttsReturnView = new TTSReturnToTTSView(getContext());
                ttsReturnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The live TTS position is preferred. The saved TTS record is the
                        // fallback, and nothing moves if neither has a position.
                        if (!TextUtils.isEmpty(TtsManager.currentPosition())) {
                            layoutCore.onGotoPosition(TtsManager.currentPosition());
                        } else {
                            TTSSaveBean bean = TtsUtils.getSavedBean();
                            if (bean != null && !TextUtils.isEmpty(bean.getCurPositon())) {
                                layoutCore.onGotoPosition(bean.getCurPositon());
                            }
                        }
                        ttsTipHidden = true;
                    }
                });
            }
            if (ttsReturnView.getParent() == null) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Util.dipToPixel2(22));
                layoutParams.bottomMargin = Util.dipToPixel2(11);
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
                contentRoot.addView(ttsReturnView, layoutParams);
            }
            updateTtsReturnView(false);
        }
    }

    private void hideWindowWithFlag(int flag, boolean backkey) {
        highlightWithColor(flag, backkey);
    }

    /**
     * Opens a chapter by fetching a DRM token. The progress dialog is shown only for online books,
     * and cancelling it marks the open as silent. Failures end in message 405 and success in 410,
     * or in a relayout or refresh when the page is not ready yet.
     */
    private final void openChapterWithDrm(final int cBookId, final int cChapIndex, boolean retry) {
        if (isOnlineBook) {
            drmPending = false;
            showProgressDialog(getResources().getString(com.vellelor.iReaderFree.R.string.opening_tip), new OnlineDownloadManager.FeeProgressCancelListener() {
                @Override
                public void onCancel(Object tag) {
                    setSkipOpenErrorReport(BookBrowserFragment.this, true);
                    super.onCancel(tag);
                }
            }, null);
        }

        if (ReadCoverHelper.isZeroType(getBookId3()) && !isOnlineBook) {
            hideProgressDialog();
            openFail(4);
            finish();
            return;
        }

        // The item's book id is overwritten with the id being opened, before the network and lock
        // checks. It stays changed even when those checks abort.
        bookSession.getBookItem().mBookID = cBookId;

        int netType = DeviceInfor.getNetTypeImmediately(APP.getAppContext());

        // -1 from the network check means no connection. The open stops with error 6 before any
        // token task is submitted.
        if (netType == -1) {
            hideProgressDialog();
            openFail(6);
            getHandler().sendEmptyMessage(405);
            return;
        }

        boolean isLock;

        // For a serialized epub, a chapter counts as locked when dialogMode already
        // equals it. dialogMode is set to the chapter index after a successful token fetch, so a
        // second token request for the same chapter is refused with error 8 instead of fetching
        // again.
        if (isValviVio()) {
            isLock = dialogMode == cChapIndex;
        } else {
            isLock = chapterLocked;
        }

        if (isLock) {
            hideProgressDialog();
            openFail(8);
            getHandler().sendEmptyMessage(405);

            // Open failures are reported only for epub files. Online books go through the silent
            // uploader; others go through the rate-limited report.
            if (EpubFileChecker.isEpubFile(bookPath2)) {
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("book_id", String.valueOf(cBookId));
                params.put("bookPath", bookPath2);

                ZLError error;
                if (isValviVio()) {
                    error = layoutCore.getLastError();
                    params.put("serialized_epub_mark", String.valueOf(1));
                    params.put("chapter_id", String.valueOf(cChapIndex));
                } else {
                    error = layoutCore.getOpenError();
                }

                if (error != null) {
                    params.put("scene_reason_code", String.valueOf(error.code));
                    String detail = error.toString();
                    params.put("error_msg", isValviVio() ? "getLastError=" + detail + " ; getOpenError=" + (layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString()) + " ; " + lastErrorMsg : detail);
                }

                params.put("scene_reason", String.valueOf(3));
                params.put("isOpenBook", isOnlineBook ? "0" : "1");
                if (isOnlineBook) OpenBookSilentUploader.getInstance().postUpload(params);
                else ReportLimiter.report(ReportEvent.OPEN_BOOK, params);
            }
        } else {
            OpenBookSilentUploader.getInstance().appendLog("chapFee,onJNIEventDRMTokenInner,bookId=" + cBookId + ",chapter=" + cChapIndex);
            DrmTokenTask drmTask = new DrmTokenTask(cBookId, cChapIndex, retry);
            ConfigManager.getInstance().submitTask(drmTask, new DownloadCallback() {
                @Override
                public void update(CallbackTask callbackTask, boolean result, Object o) {
                    hideProgressDialog();

                    if (result) {
                        try {
                            // For a serialized epub the chapter is recorded in dialogMode before
                            // the download is reported or the open finishes. A repeat token request
                            // for the same chapter is then treated as locked.
                            if (isValviVioOf(BookBrowserFragment.this)) {
                                dialogMode = cChapIndex;
                                if (isLayoutOpened(BookBrowserFragment.this)) {
                                    setLastErrorMsg(BookBrowserFragment.this, "onJNIEventDRMTokenInner,chapterId=" + cChapIndex);
                                    notifyChapterDownloadedOf(BookBrowserFragment.this, cBookId, cChapIndex, true);
                                } else {
                                    onBookOpenedOf(BookBrowserFragment.this);
                                }
                            } else {
                                drmPending = true;
                                getHandler().sendEmptyMessage(410);
                            }
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            getHandler().sendEmptyMessage(405);
                            return;
                        }
                    }

                    // 20708 gets its own handling and no report. The other codes show an error and
                    // send 405. They are reported only for non-silent epub opens whose code is not
                    // -9527, 20706, 20707 or 20704.
                    if (o instanceof DrmResultInfo) {
                        DrmResultInfo errorInfo = (DrmResultInfo) o;
                        int code = errorInfo.code;

                        if (20708 == code) {
                            handleDrmErrorNeedBuy(errorInfo);
                        } else {
                            handleOpenFail(code, errorInfo.msg, "");
                            getHandler().sendEmptyMessage(405);

                            if (!isSkipOpenErrorReport(BookBrowserFragment.this) &&
                                    EpubFileChecker.isEpubFile(bookPath2) &&
                                    errorInfo.code != -9527 &&
                                    errorInfo.code != 20706 &&
                                    errorInfo.code != 20707 &&
                                    errorInfo.code != 20704) {
                                ArrayMap<String, String> params = new ArrayMap<>();
                                params.put("book_id", getChapterKey());

                                if (isValviVioOf(BookBrowserFragment.this)) {
                                    params.put("serialized_epub_mark", String.valueOf(1));
                                    params.put("chapter_id", String.valueOf(cChapIndex));
                                }

                                params.put("bookPath", bookPath2);
                                params.put("scene_reason_code", String.valueOf(errorInfo.code));

                                params.put("error_msg", errorInfo.msg);
                                params.put("scene_reason", String.valueOf(2));
                                // 区分听书中获取token与阅读器内获取token两个场景
                                params.put("isOpenBook", isLayoutOpened(BookBrowserFragment.this) ? "0" : "1");
                                if (isLayoutOpened(BookBrowserFragment.this))
                                    OpenBookSilentUploader.getInstance().postUpload(params);
                                else ReportLimiter.report(ReportEvent.OPEN_BOOK, params);
                            }
                        }
                    }
                }
            });
        }
    }
    public ReadLogListener ttsReadLogListener;
    public Runnable hideTtsTipsTask;
    public int touchState;
    public boolean chapterTailPending;
    public boolean destroyed;
    public long noteId;
    public boolean isOpenError;
    public boolean fontChanged;
    public String chapterName;
    public boolean menuShowing;
    public boolean fromShelf;
    public boolean catalogLoaded;
    public boolean pageReady;
    public boolean layoutDone;
    public boolean highlightMode = false;
    /**
     * Holds -1 until a page is queued.
     */
    public int pendingPage = -1;
    public boolean exitRequested = false;
    /**
     * Runnable that does nothing, for callers that need a non-null task.
     */
    public Runnable emptyTask = new Runnable() {
        @Override
        public void run() {}
    };

    public static int getBookId3Of(BookBrowserFragment fragment) {
        return fragment.getBookId3();
    }

    public static void refreshReadStateOf(BookBrowserFragment fragment) {
        fragment.refreshCurrentChapter();
    }

    /**
     * Shows the TTS double-tap tip at the bottom of the reading view, or removes it when the
     * session says it should not show. Nothing happens before the content root exists or while the
     * return-to-TTS view is visible.
     */
    private void showTtsDoubleClickTips() {
        if (contentRoot == null) {
            return;
        }
        if (hasParent(ttsReturnView) && ttsReturnView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (TtsUtils.shouldShowTipFor(bookSession)) {
            // The tip view is built once and reused on later calls. Its click listener hides it.
            if (ttsDoubleClickTips == null) {
                ttsDoubleClickTips = new TTSDoubleClickTipsView(getContext());
                LinearLayout tipsLayout = ttsDoubleClickTips.closeContainer;
                if (tipsLayout != null) {
                    tipsLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            removeTtsTips();
                        }
                    });
                }
            }
            // The view is added only when it is not already attached, so repeated calls never add
            // it twice.
            if (ttsDoubleClickTips.getParent() == null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = Util.dipToPixel2(60);
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                contentRoot.addView(ttsDoubleClickTips, params);
            }
            if (getHandler() != null) {
                // Hides the tip after 5000 ms. This step is skipped when there is no handler, and
                // then the tip stays until it is hidden some other way.
                hideTtsTipsTask = new Runnable() {
                    @Override
                    public void run() {
                        removeTtsTips();
                    }
                };
                getHandler().postDelayed(hideTtsTipsTask, 5000L);
            }
            ttsTipHidden = false;
        } else {
            removeTtsTips();
        }
    }

    private void highlightWithColor(int color, boolean refresh) {
        applyHighlight(color, 0, refresh);
    }

    private final void onDivideChange(int progress) {
        JNIDividePageCallback callback = dividePageCallback;
        if (callback != null) {
            callback.onChange(progress);
        }
    }

    public static boolean needAddToShelfOf(BookBrowserFragment fragment) {
        return fragment.needAddToShelf();
    }

    public static WindowControl menuControlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    /**
     * Like the other static setters, this returns the value it stored, so a call can be used
     * inside an expression.
     */
    public static boolean setPaused(BookBrowserFragment fragment, boolean paused) {
        fragment.paused = paused;
        return paused;
    }

    public static void updateBookMarksOf(BookBrowserFragment fragment, ArrayList list) {
        fragment.highLighter.setBookMarks(list);
    }

    /**
     * Night mode uses the night tint and passes false to the status-bar mode. Day mode uses the
     * menu background tint and passes true. The tint is skipped when no tint manager exists, but
     * the mode is still updated.
     */
    private void updateStatusBarTheme() {
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            SystemBarTintManager manager = statusBarTint;
            if (manager != null) {
                manager.setStatusBarTintResource(com.vellelor.iReaderFree.R.color.nightReadLayout);
            }
            StatusBarHelper.updateStatusBarMode(getActivity(), false);
        } else {
            SystemBarTintManager manager = statusBarTint;
            if (manager != null) {
                manager.setStatusBarTintResource(com.vellelor.iReaderFree.R.color.read_menu_bg);
            }
            StatusBarHelper.updateStatusBarMode(getActivity(), true);
        }
    }

    private void highlightWithType(int color, int notesType) {
        applyHighlight(color, notesType, true);
    }

    /**
     * Runs after page division finishes. The info bar is refreshed first. For EPUB books, which
     * name their own fonts, unsupported font names are passed through the font manager, logged one
     * by one, and shown to the user.
     */
    private final void onDivideEnd() {
        layoutCore.onRefreshInfobar();
        if (bookSession.isEpubType()) {
            String[] unSupportFonts = layoutCore.getUnSupportFonts();
            TypefaceManager.getInstance().fixZYFontName(unSupportFonts);
            if (unSupportFonts != null) {
                for (int index = 0; index < unSupportFonts.length; index++) {
                    LOG.E("LOG", "unsp font:" + unSupportFonts[index]);
                }
            }
            showFontDownloadTip(unSupportFonts);
        }
        JNIDividePageCallback callback = dividePageCallback;
        if (callback != null) {
            callback.onEnd();
        }
        // The menu's chapter navigation state is refreshed only while the menu bar is on screen.
        WindowReadMenuBar menuBar = readMenuBar;
        if (menuBar != null && menuBar.isShown()) {
            readMenuBar.onChangeDivideStatus(bookSession.hasPrevChapter(), bookSession.hasNextChapter(), true);
        }
    }

    public static void reloadBookOf(BookBrowserFragment fragment) {
        fragment.reloadBook(0);
    }

    public static IReadWidget readWidgetOf(BookBrowserFragment fragment) {
        return fragment.readWidget;
    }

    public static boolean isOnlineBookOf(BookBrowserFragment fragment) {
        return fragment.isOnlineBook;
    }

    /**
     * Stores the colour and notes type as the defaults for later highlights, then applies them to
     * the current selection or highlight.
     */
    private void applyHighlight(int color, int notesType, boolean refresh) {
        SPHelper.getInstance().setInt("HighlightColor", color);
        // Only notes types 0, 1 and 4 are kept. Any other value, for example 2, is stored and
        // applied as 1.
        if (notesType != 0 && notesType != 1 && notesType != 4) {
            notesType = 1;
        }
        SPHelper.getInstance().setInt("HighlightNotesType", notesType);
        HighLighter lighter = highLighter;
        if (lighter != null) {
            lighter.setSelectColor(color);
        }
        // Three cases. With no current highlight, a new one is made from the selection, and a
        // negative id means it already exists. A note only changes type, and a negative result
        // means failure. A plain highlight is edited in place.
        BookHighLight current = highLight;
        if (current == null) {
            if (bookSession.insertHighlight(null, color, notesType) < 0L) {
                APP.showToast(com.vellelor.iReaderFree.R.string.add_bookNote_isExist);
            }
        } else if (current.isNote()) {
            if (bookSession.insertNote(highLight, notesType) < 0L) {
                APP.showToast(com.vellelor.iReaderFree.R.string.add_failed);
            }
        } else {
            BookHighLight edited = highLight;
            // The old type is read before updateHighlight so the engine can move the item from its
            // old type to its new one.
            int oldNotesType = edited.notesType;
            bookSession.updateHighlight(edited, color, notesType);
            LayoutCore core = layoutCore;
            BookHighLight updated = highLight;
            core.editHighlightItem(updated.id, oldNotesType, updated.getType());
            layoutCore.onRefreshPage(true);
            ideaManager.addHighLight(highLight);
        }
        // The menu closes in every case, including after a failure toast.
        clearHighLight();
        EventTracker.trackClick(this, "", "a_highlight", "\u5212\u7ebf");
    }

    private final void onDivideStart() {
        JNIDividePageCallback callback = dividePageCallback;
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * Open failure with no message and no extra text.
     */
    private void openFail(int failCode) {
        openFailWithMessage(failCode, null);
    }

    public static WindowPublicNoteBubble setPublicNoteBubble(BookBrowserFragment fragment, WindowPublicNoteBubble bubble) {
        fragment.publicNoteBubble = bubble;
        return bubble;
    }

    public static void initBookViewOf(BookBrowserFragment fragment) {
        fragment.initContentRoot();
    }

    public static boolean setSearching(BookBrowserFragment fragment, boolean searching) {
        fragment.isSearching = searching;
        return searching;
    }

    public static WindowControl dialogControlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    /**
     * The pending flag is cleared first, so it is reset even on the early return. Zero-type books
     * show a last-page toast instead of opening the chapter tail page.
     */
    private void openChapterTail(boolean fromMenu) {
        chapterTailPending = false;
        if (ReadCoverHelper.isZeroType(getBookId3())) {
            PluginRely.showToast(getResources().getString(com.vellelor.iReaderFree.R.string.read_next_page_last));
            return;
        }
        BookSession session = bookSession;
        if (session != null && session.getBookItem() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("id", String.valueOf(bookSession.getBookItem().mBookID));
            bundle.putInt("chapterId", bookSession.getCurrentChapterIndex() + 1);
            bundle.putInt("fromType", 2);
            bundle.putString("name", bookSession.getBookItem().mName);
            // overStatus is 0 only when the book item's status (set from the catalog) is 0.
            // Otherwise it is 1.
            if (bookSession.getBookItem().mBookOverStatus == 0) {
                bundle.putInt("overStatus", 0);
            } else {
                bundle.putInt("overStatus", 1);
            }
            // The book counts as free when the presenter's asset status is free.
            bundle.putBoolean("isBookFree", ((ReadOrderPresenter) mPresenter).assetStatus == ReadOrderPresenter.STATUS_FREE);
            if (getActivity() != null) {
                PageRouter.openUrlInternal(true, getActivity(),
                        PageRouter.buildPluginUrl("pluginweb_pub_bookstore2") + "/ChapterTailFragment", bundle, -1, true);
            }
        }
    }

    /**
     * The selection is converted when the language flag is set. The toast appears only if the
     * clipboard write succeeds, but the menu always closes.
     */
    private void copySelectedText() {
        String text = getHighlightSummary();
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            text = core.convertStrFanJian(text, 1);
        }
        if (Util.setClipTxt(text)) {
            APP.showToast(getResources().getString(com.vellelor.iReaderFree.R.string.content_copy));
        }
        clearHighLight();
        EventTracker.trackClick(this, text, "a_copy", "\u590d\u5236");
    }

    private void openFailWithMessage(int failCode, String failMessage) {
        handleOpenFail(failCode, failMessage, "");
    }

    public static WindowControl popupControlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static BookInfoStore bookInfoStoreOf(BookBrowserFragment fragment) {
        return fragment.bookInfoStore;
    }

    public static int touchStateOf(BookBrowserFragment fragment) {
        return fragment.touchState;
    }

    /**
     * Feeds the serial EPUB catalogue to the engine. Returns false with no engine, for other book
     * types, or for a null or empty chapter list. The engine sees clear, start, items and then
     * over, and catalogLoaded becomes true only after that full sequence.
     */
    private boolean loadCatalog() {
        LayoutCore core = layoutCore;
        int index = 0;
        if (core == null) {
            return false;
        }
        if (isValviVio()) {
            List list = bookSession.getChapterList(false, null);
            if (list != null) {
                int size = list.size();
                if (size <= 0) {
                    return false;
                }
                layoutCore.clearCatalogList();
                layoutCore.addCatalogStart(bookSession.getTotalPageCount(), bookSession.getPageCount());
                for (; index < size; index++) {
                    ChapterItem item = (ChapterItem) list.get(index);
                    // Entries that are not SerialEpubChapterItem are skipped without stopping the
                    // loop.
                    if (item != null && item instanceof SerialEpubChapterItem) {
                        SerialEpubChapterItem serialItem = (SerialEpubChapterItem) item;
                        layoutCore.addCatalogItem(serialItem.mName, serialItem.mWordCount, serialItem.getChapIndex(),
                                serialItem.getEditVersion(), serialItem.isDeleted());
                        // A null file list is replaced so the split below can run.
                        if (serialItem.mChapFiles == null) {
                            serialItem.mChapFiles = "";
                        }
                        boolean noWords = TextUtils.isEmpty(serialItem.mChapWords);
                        int[] sizes = null;
                        // Word counts and sizes are semicolon lists; for example, "120;340" splits
                        // into two entries. Either array stays null when its string is empty.
                        int[] words = noWords ? null : parseIntArray(serialItem.mChapWords.split(";"));
                        LayoutCore catalogCore = layoutCore;
                        int chapIndex = serialItem.getChapIndex();
                        int level = serialItem.mLevel;
                        String[] files = serialItem.mChapFiles.split(";");
                        if (!TextUtils.isEmpty(serialItem.mChapSizes)) {
                            sizes = parseIntArray(serialItem.mChapSizes.split(";"));
                        }
                        catalogCore.addCatalogData(chapIndex, level, files, words, sizes);
                    }
                }
                layoutCore.addCatalogOver();
                catalogLoaded = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the current highlight locally, and also in the cloud when the book has a cloud id,
     * using the highlight's unique key. With no current highlight, only the selection is removed.
     */
    private void deleteHighlight() {
        BookHighLight current = highLight;
        if (current != null) {
            bookSession.updateChapterNote(current);
            if (highLight != null) {
                String cloudBookId = CloudUtils.getBookKey(bookSession.getBookItem());
                if (!StringUtil.isEmpty(cloudBookId)) {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(highLight.unique);
                    CloudManager.getInstance().queueItems(2, cloudBookId, list);
                }
                highLight = null;
            }
        } else {
            // closeBook drops the stored highlights that the selection overlaps.
            bookSession.closeBook();
        }
        clearHighLight();
    }

    /**
     * Chapter add, change and update events are ignored unless the book is a serial EPUB.
     */
    private final void onSerialChapterAdd(int chapter, int version) {
        if (isValviVio()) {
            updateSerialChapter(chapter, version);
        }
    }

    /**
     * Result code is 0 when bottomVisible is set, otherwise 4. For fail code 4 the message is the
     * book's file path, or bookPath2 when there is no session or book item. openBookOrderKeep is
     * true only when no session exists.
     */
    private void handleOpenFail(int failCode, String failMessage, String extra) {
        boolean visible = bottomVisible;
        int resultCode;
        if (visible) {
            resultCode = 0;
        } else {
            resultCode = 4;
        }
        if (resultIntent == null) {
            resultIntent = new Intent();
        }
        resultIntent.putExtra("OpenFailCode", failCode);
        if (failCode == 4) {
            Intent intent = resultIntent;
            BookSession session = bookSession;
            intent.putExtra("OpenFailMessage",
                    session != null && session.getBookItem() != null ? bookSession.getBookItem().mFile : bookPath2);
        } else {
            resultIntent.putExtra("OpenFailMessage", failMessage);
        }
        resultIntent.putExtra("openBookOrderKeep", bookSession == null);
        // The same result is set on both the fragment and its activity.
        setResult(resultCode, resultIntent);
        getActivity().setResult(resultCode, resultIntent);
        ReadCounter result = openResult;
        result.errorCode = failCode;
        result.errorMessage = failMessage;
        isOpenError = true;
        // The book will not open, so finish no longer waits for it.
        forceFinish = true;
        // Zero-type books record the error but show no failure page.
        if (!ReadCoverHelper.isZeroType(bookSession == null ? 0 : bookSession.getBookType())) {
            showOpenBookError(extra);
        }
    }

    public static ReadLogListener readLogListenerOf(BookBrowserFragment fragment) {
        return fragment.ttsController;
    }

    public static BookInfoStore setBookInfoStore(BookBrowserFragment fragment, BookInfoStore store) {
        fragment.bookInfoStore = store;
        return store;
    }

    public static int setTouchState(BookBrowserFragment fragment, int state) {
        fragment.touchState = state;
        return state;
    }

    /**
     * Opens the annotation editor. With no highlight, a new one is created in the stored colour,
     * or -36352 if none is stored, with type 2. Type 2 is passed straight through here, not
     * through the normalisation in applyHighlight. A plain highlight is first turned into a note.
     */
    private void annotate() {
        BookHighLight current = highLight;
        long id;
        if (current == null) {
            int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
            id = bookSession.insertHighlight(null, color, 2);
            noteId = id;
        } else if (!current.isNote()) {
            id = bookSession.insertBookMark2(highLight);
            noteId = id;
        } else {
            id = highLight.id;
        }
        // After this, highLight is reloaded from the database by id.
        TaskMgr.getInstance().addFeatureTask(16);
        // Aborts only when the reload finds nothing and noteId is not positive. In the
        // existing-note branch noteId is not updated here.
        if ((highLight = DBAdapter.getInstance().queryHighLightByKeyID(id)) == null && noteId <= 0L) {
            APP.showToast(com.vellelor.iReaderFree.R.string.add_bookNote_isExist);
            exitHighlight(false);
            return;
        }
        BookHighLight note = highLight;
        String remark = note.remark;
        String summary = note.summary;
        String summaryText = ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(summary)
                ? core.convertStrFanJian(summary, 1) : summary;
        // The public flag is the inverse of the default-private setting.
        PluginRely.jumpPublisherAnnotation(bookId2, String.valueOf(id), remark, summaryText,
                !ConfigMgr.getInstance().getReadConfig().mEnableNoteDefaultPrivate, 8466, true);
        EventTracker.trackClick(this, "", "a_annotate", "\u6279\u6ce8");
    }

    private final void onSerialChapterChange(int chapter, int version) {
        if (isValviVio()) {
            updateSerialChapterRange(chapter, version, true);
        }
    }

    /**
     * Offers to add the book to the shelf. This happens only when the read time is known, no other
     * window is showing, at least 300 seconds (five minutes) have been read, and no prompt has
     * been accepted yet.
     */
    private void showAddShelfNotice() {
        ReadLogListener listener = ttsController;
        if (listener == null) {
            return;
        }
        int readSeconds = listener.getReadSeconds();
        if (readSeconds < 0) {
            return;
        }
        if (mControl.hasShowWindow()) {
            LOG.eOnlyDebug("\u52a0\u5165\u4e66\u67b6\u63d0\u9192",
                    "\u6709\u5f39\u7a97\u5728\u663e\u793a\uff0c\u8fd4\u56de");
            return;
        }
        LOG.eOnlyDebug("\u52a0\u5165\u4e66\u67b6\u63d0\u9192", "\u5df2\u8bfb\u79d2\u6570=" + readSeconds);
        if (readSeconds < 300) {
            return;
        }
        // Counting stops once the threshold is reached, even when the book turns out to be on the
        // shelf already.
        ttsController.setCounting(false);
        if (addShelfPrompted || !needAddToShelf()) {
            LOG.eOnlyDebug("\u52a0\u5165\u4e66\u67b6\u63d0\u9192", "\u5df2\u52a0\u5165\u4e66\u67b6\uff0c\u8fd4\u56de");
            return;
        }
        final WindowAddShelfNotice notice = new WindowAddShelfNotice(getActivity());
        notice.setListenerMenuBar(new ListenerMenuBar() {
            @Override
            public void onMenuBar(int menuId, int buttonId, int x, int y) {
                Handler handler = BookBrowserFragment.this.getHandler();
                if (handler != null) {
                    // The pending auto-close message is removed so it cannot fire after the notice
                    // has already closed.
                    handler.removeMessages(920029);
                }
                if (notice != null) {
                    notice.close();
                }
                // Only button 18 marks the prompt as done and adds the book as the menu bar's add
                // button does.
                if (buttonId == 18) {
                    addShelfPrompted = true;
                    menuBarListener.onMenuBar(menuId, buttonId, x, y);
                }
            }
        });
        mControl.show(900000012, notice);
        Handler handler = getHandler();
        if (handler != null) {
            // closes the notice after five seconds
            handler.sendEmptyMessageDelayed(920029, 5000);
        }
        EventTracker.trackShow("toast_add_bookshelf", "\u52a0\u5165\u4e66\u67b6");
    }

    public static JNINavigationCallback setNavigationCallback(BookBrowserFragment fragment, JNINavigationCallback callback) {
        fragment.navigationCallback = callback;
        return callback;
    }

    public static int chapterIndexOf(BookBrowserFragment fragment) {
        return fragment.chapterIndex;
    }

    public static MotionEvent lastMotionEventOf(BookBrowserFragment fragment) {
        return fragment.lastMotionEvent;
    }

    public static boolean isExitRequested(BookBrowserFragment fragment) {
        return fragment.exitRequested;
    }

    /**
     * Order: close the highlight window, clear the selection picture, then leave highlight mode in
     * the engine. The exit callback runs only when notify is true.
     */
    private void exitHighlight(boolean notify) {
        mControl.dissmiss(900000003);
        highLighter.clearPicture();
        layoutCore.exitHighlight();
        if (notify) {
            onHighlightExit();
        }
    }

    /**
     * The action and text are ignored. The highlight menu is only closed.
     */
    private void onHighlightAction(int action, String text) {
        clearHighLight();
    }

    private final void onSerialChapterUpdate(int chapter, int version) {
        if (isValviVio()) {
            updateSerialChapter(chapter, version);
        }
    }

    /**
     * A new font window is built on each call. When it closes, the menu bar's font display is
     * refreshed if a menu bar exists.
     */
    private void showAllFontWindow() {
        allFontWindow = new WindowAllFont(getActivity());
        allFontWindow.setConfigChanger(configChanger);
        allFontWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int status) {
                if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null) {
                    BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).refreshFont();
                }
            }

            @Override
            public void onOpened(int status) {}
        });
        mControl.show(900000011, allFontWindow);
    }

    public static ReadLogListener ttsReadLogListenerOf(BookBrowserFragment fragment) {
        return fragment.ttsReadLogListener;
    }

    public static FragmentPresenter basePresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static MotionEvent setLastMotionEvent(BookBrowserFragment fragment, MotionEvent event) {
        fragment.lastMotionEvent = event;
        return event;
    }

    public static boolean setExitRequested(BookBrowserFragment fragment, boolean requested) {
        fragment.exitRequested = requested;
        return requested;
    }

    /**
     * The book's auto-order value is overwritten only when the store holds an entry for that book
     * id. Otherwise it is left unchanged.
     */
    private void syncAutoOrder() {
        BookSession session = bookSession;
        if (session != null) {
            BookItem item = session.getBookItem();
            if (item != null && PageStateStore.getInstance().contains(item.mBookID)) {
                item.mAutoOrder = PageStateStore.getInstance().getState(item.mBookID);
            }
        }
    }
    public int fontSize;
    public boolean restoringState;

    /**
     * Does nothing if a highlight is already selected. A negative id from the session means the
     * note already exists, and the user is told so. The selection is cleared in both cases.
     */
    private void addDefaultHighlight() {
        if (highLight == null) {
            int readHighColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
            int notesType = SPHelper.getInstance().getInt("HighlightNotesType", HighLighter.NOTES_TYPE_LINE_DEFAULT);
            long bookNoteId = bookSession.insertHighlight(null, readHighColor, notesType);

            // The feature task is recorded whether or not the insert succeeded.
            TaskMgr.getInstance().addFeatureTask(16);

            if (bookNoteId < 0) {
                APP.showToast(com.vellelor.iReaderFree.R.string.add_bookNote_isExist);
            }
            clearHighLight();
        }
    }

    /**
     * 检测DRM授权的时间戳
     */
    private final void checkDrmTimeStamp() {
        LOG.E("LOG", "down DRM TimeStamp");
        // With no network the fetch is skipped. A null timestamp makes verifyTimeStamp fall back
        // to the phone clock.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            verifyTimeStamp(null, "NET_TYPE_INVALID=true");
            return;
        }

        // While paused, no fetch is started and the open fails the same way a rejected time does.
        if (paused) {
            openFail(7);
            getHandler().sendEmptyMessage(406);
            return;
        }
        DRMHelper drmHelper = new DRMHelper();
        drmHelper.setListener(new SimpleCallback() {

            // DRMHelper callbacks are posted back to the main thread before they touch the
            // fragment or the engine.
            @Override
            public void onSuccess(final String timeStamp) {
                // Return to main thread
                IreaderApplication.getInstance().runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        verifyTimeStamp(timeStamp, "onComplete");
                    }
                });
            }

            @Override
            public void onError(String errorMsg) {
                // Return to main thread
                IreaderApplication.getInstance().runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        // A null timestamp again means the phone clock is used. The error text is
                        // cut to 500 characters so the report reason stays bounded.
                        verifyTimeStamp(null, "onError="
                                + (errorMsg.length() > 500 ? errorMsg.substring(0, 500) : errorMsg));
                    }
                });
            }

        });
        drmHelper.fetchTimeStamp();

    }

    /**
     * Returns early if the contents window is already showing, so a second one is never stacked.
     */
    private void showTableOfContents(boolean initialTab) {
        if (mControl.isShowing(900000017)) {
            return;
        }

        chapterMarkWindow = new WindowChapterMark(getActivity(), layoutCore, bookSession, configChanger.getRenderConfig());
        if (ttsController != null) {
            chapterMarkWindow.setTotalReadTime(ttsController.getTotalReadTime());
        }
        chapterMarkWindow.setIsUserAssets(mPresenter.isUserAssets());
        chapterMarkWindow.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onClosed(int windowId) {
                if (isOnlineBookOf(BookBrowserFragment.this)) {
                    // "0" is used when no book item is loaded. Closing detaches the download
                    // listener for that id by passing null.
                    String bookId = "";
                    if (bookSession != null && bookSession.getBookItem() != null) {
                        bookId += bookSession.getBookItem().mBookID;
                    } else {
                        bookId = "0";
                    }

                    OnlineDownloadManager.getInstance().attachListener(bookId, null);
                }
            }

            @Override
            public void onOpened(int windowId) {

            }
        });

        chapterMarkWindow.setListenerItemClick(new PairCallback() {

            @Override
            public void onPairRemoved(Object item, Object second, int index) {
                // All three reader windows are closed before the jump, so none stays over the new
                // page.
                getWindowControl(BookBrowserFragment.this).dissmiss(900000001);
                getWindowControl2(BookBrowserFragment.this).dissmiss(900000008);
                getWindowControl(BookBrowserFragment.this).dissmiss(900000017);
                if (item instanceof ChapterItem) {
                    // Chapters are reached by id and bookmarks by stored position. Either way the
                    // history anchor is reset afterwards.
                    layoutCore.onGotoChap(((ChapterItem) item).getId());
                    PayManager.getInstance().setPackageRegion("CLI_bkmu0901", "chapList");
                } else if (item instanceof BookMark) {
                    layoutCore.onGotoPosition(((BookMark) item).mPositon);
                }
                PositionHistory.getInstance().setAnchor(null, -1);
            }

            @Override
            public void onPairAdded(Object item, Object second, int index) {
            }
        });

        mControl.show(900000017, chapterMarkWindow);
        BrightnessLogger.logEvent(this, getChapterKey(), "a_toc", "目录");
    }

    /**
     * Returns the window it stores so callers can use the result in an expression.
     * setLastPageIndex does the same with the index.
     */
    public static AbsWindow setActiveWindow(BookBrowserFragment fragment, AbsWindow window) {
        fragment.activeWindow = window;
        return window;
    }

    public static void doShowSearchWindowWithRecord(BookBrowserFragment fragment, boolean flag) {
        fragment.showSearchWindowWithRecord(flag);
    }

    private void addBookNote(String text, String remark, String chapterName, int noteType, long timeStamp) {
        int bookId = bookSession.getBookItem().mBookID;

        // The add time is stored in the style field, and the case 8 handler reads it back from
        // there.
        IdeaNote readHighlight = new BookHighLight();
        readHighlight.notesType = noteType;
        readHighlight.summary = text;
        readHighlight.remark = remark;
        readHighlight.style = timeStamp;
        readHighlight.chapterName = chapterName;
        readHighlight.bookId = bookId;

        // The selection is cleared before the share image is built.
        clearHighLight();

        ShareNoteHelper.shareNoteImage(bookId, bookSession.getBookItem().mType, bookSession.getBookItem().mName,
                bookSession.getBookItem().mAuthor, readHighlight, getEventPageUrl());
    }

    /**
     * Returns true only when the engine accepted a time. The server timestamp is tried first; if
     * it is empty or setMemTime rejects it, the phone clock in seconds is used instead, so a null
     * timestamp always falls back to device time.
     */
    private boolean verifyTimeStamp(String timeStamp, String reason) {
        int result = -1;
        String error = "";
        if (!StringUtil.isEmpty(timeStamp)) {
            result = core.setMemTime(timeStamp);
            if (result != 0) {
                error = "setMemTime=" + result + ",timeStamp=" + timeStamp;
            }
        }
        // Still -1 here when no timestamp was given, so the fallback also runs in that case.
        // Errors from both attempts are joined into one string for the report.
        if (result != 0) {
            long curTime = System.currentTimeMillis() / 1000l;
            result = core.setPhoneCurtTime(curTime);
            if (result != 0) {
                error += " ; setPhoneCurtTime=" + result + ",curTime=" + curTime;
            }
        }
        // On success a local book that has no page yet is opened here. An online book with no page
        // is left alone, and a book whose page is already laid out only gets message 410.
        if (result == 0) {
            if (isValviVio()) {
                if (!isOnlineBook) {
                    onBookOpened();
                }
            } else {
                getHandler().sendEmptyMessage(410);
            }
        } else {
            openFail(7);
            getHandler().sendEmptyMessage(406);

            error += " ; SPtime=" + SPHelper.getInstance().getString("DRM_CORE_PREFIX_EpubServiceTime", "") + " ; "
                    + reason;
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("book_id", getChapterKey());
            params.put("bookPath", bookPath2);
            params.put("error_msg", error);
            params.put("scene_reason", String.valueOf(8));
            // The value is "0" for online books and "1" for local ones. Online failures go through
            // the silent uploader, and local ones go through ReportLimiter.
            params.put("isOpenBook", isOnlineBook ? "0" : "1");
            if (isOnlineBook)
                OpenBookSilentUploader.getInstance().postUpload(params);
            else
                ReportLimiter.report(ReportEvent.OPEN_BOOK, params);
        }
        return result == 0;
    }

    private final void showHighlightWindow(TwoPointF point, final boolean focusable, boolean resetHighlight) {
        // Passing false drops any current highlight, so the window opens for a fresh selection,
        // not for an existing note.
        if (!resetHighlight) {
            highLight = null;
        }
        int maxW = 0;
        int maxH = 0;

        int width = contentRoot.getMeasuredWidth();
        int height = contentRoot.getMeasuredHeight();
        maxW = width;
        maxH = height;

        int color = -36352;
        int notesType = HighLighter.NOTES_TYPE_LINE_DEFAULT;
        boolean selected = false;
        // For an existing highlight the rubber is offered unless it is a note, and its own colour
        // and line style are reused.
        if (highLight != null) {
            selected = !highLight.isNote();
            color = highLight.color;
            notesType = highLight.notesType;
        } else {
            // The rubber is shown when a stored highlight covers the whole selection
            if (layoutCore.isHighlightOverlap(0)) {
                // Keys are joined as a comma list for the DB query, e.g. keys 12 and 15 give
                // "12,15". The trailing comma is removed, and no keys give an empty string.
                long[] keys = layoutCore.findHighlightInCurtPage(0);
                StringBuilder sb = new StringBuilder();
                for (long key : keys) {
                    sb.append(key).append(",");
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                List<BookHighLight> dbList;
                dbList = DBAdapter.getInstance().queryHighLightByKeyIds(sb.toString());
                for (IdeaNote idea : dbList) {
                    if (null != idea) {
                        // A stored highlight counts only if it starts at or before the selection
                        // start and ends at or after the selection end. The first match is enough
                        // to show the rubber.
                        boolean isCure = core.comparePosition(idea.positionS, layoutCore.getHighlightPosition(true)) <= 0
                                && core.comparePosition(idea.positionE,
                                layoutCore.getHighlightPosition(false)) >= 0;
                        selected = isCure;
                        if (selected) {
                            break;
                        }
                    }
                }
            } else {
                selected = false;
            }
            // A new selection takes the last colour and line style the user chose, with -36352 and
            // the default line type when nothing is stored.
            color = SPHelper.getInstance().getInt("HighlightColor", -36352);
            notesType = SPHelper.getInstance().getInt("HighlightNotesType", HighLighter.NOTES_TYPE_LINE_DEFAULT);
        }
        final int highlightColor = color;
        final int highlightNotes = notesType;
        final WindowReadHighlight highlightWindow = new WindowReadHighlight(getActivity().getApplicationContext(),
                point);
        highlightWindow.setShowRubber(selected);
        highlightWindow.setLocalBook(ReadCoverHelper.isZeroType(getBookId3()));
        highlightWindow.noPaddingTop = true;
        highlightWindow.setNotesType(notesType);
        if (focusable) {
            highlightWindow.enableFocus();
        } else {
            highlightWindow.disableFocus();
        }
        highlightWindow.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onClosed(int windowId) {

                // Only the close of this window is handled, not other windows sharing the
                // listener.
                if (windowId == highlightWindow.getId()) {

                    // TTS page turning is re-enabled only if no note bubble is still on screen.
                    if (!(noteBubble != null || publicNoteBubble != null)) {
                        enableTtsPageTurn(true);
                    }

                    // Only a focusable window entered highlight mode, so only it clears the
                    // picture and exits that mode.
                    if (focusable) {
                        getHighLighter(BookBrowserFragment.this).clearPicture();
                        layoutCore.exitHighlight();
                    }

                    if (getAutoTurnController(BookBrowserFragment.this) != null) {
                        if (getAutoTurnController(BookBrowserFragment.this).getGuideSerial() == 9527) {
                            getAutoTurnController(BookBrowserFragment.this).dismissGuide();
                        }
                    }
                }
            }

            @Override
            public void onOpened(int windowId) {

                // TTS page turning stays off while the window is open.
                enableTtsPageTurn(false);
            }
        });

        highlightWindow.setListener(new WindowReadHighlight.OnHighlightClickListener() {

            @Override
            public void onClick(int action, int distance, int selStart, int selEnd) {
                switch (action) {
                    case 1:
                        highlightWithTypeOf(BookBrowserFragment.this, highlightColor, highlightNotes);
                        break;

                    case 2:
                        deleteHighlightOf(BookBrowserFragment.this);
                        break;

                    case 3: // marker pen
                        highlightWithTypeOf(BookBrowserFragment.this, -36352, 1);
                        BrightnessLogger.logEvent(BookBrowserFragment.this, getBookIdOf(BookBrowserFragment.this),
                                "line_mark", "划线马克笔");
                        break;

                    case 4: // straight line
                        highlightWithTypeOf(BookBrowserFragment.this, -36352, 0);
                        BrightnessLogger.logEvent(BookBrowserFragment.this, getBookIdOf(BookBrowserFragment.this),
                                "line_straight", "划线_直线");
                        break;

                    case 5:
                        addDefaultHighlight();
                        BrightnessLogger.logEvent(BookBrowserFragment.this, "", "a_highlight", "划线");
                        break;

                    // Search here is only logged. The actual searches are actions 10 and 11.
                    case 6: {
                        BrightnessLogger.logEvent(BookBrowserFragment.this, getChapterKey(), "a_search", "搜索");
                        break;
                    }

                    case 8:
                        String anIdea = getSelectedTextOf(BookBrowserFragment.this);
                        int type = getNotesTypeOf(BookBrowserFragment.this);
                        String remark = "";
                        String mChapterName = "";
                        long addTimeNot = System.currentTimeMillis();
                        if (getBookHighLight(BookBrowserFragment.this) != null) {
                            mChapterName = getBookHighLight(BookBrowserFragment.this).chapterName;
                            remark = getBookHighLight(BookBrowserFragment.this).remark;
                            addTimeNot = getBookHighLight(BookBrowserFragment.this).style;
                        } else {
                            // Without a chapter name, the label uses the 1-based chapter number,
                            // e.g. index 0 shows as 1.
                            if (TextUtils.isEmpty(layoutCore.getChapterNameCur())) {
                                mChapterName = String.format(APP.getString(com.vellelor.iReaderFree.R.string.idea_from_chapter),
                                        layoutCore.getChapIndexCur() + 1);
                            } else {
                                mChapterName = layoutCore.getChapterNameCur();
                            }
                        }
                        // When the language option is set, the text is converted before it is
                        // logged.
                        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                            anIdea = core.convertStrFanJian(anIdea, 1);
                        }

                        invokeAddBookNote(BookBrowserFragment.this, anIdea, remark, mChapterName, type, addTimeNot);
                        break;

                    case 9: {
                        // It is used to prohibit or allow copying
                        if (bookSession != null && !bookSession.isComic()) {
                            APP.showToast(com.vellelor.iReaderFree.R.string.book_forbiden_copy);
                            clearHighLightOf(BookBrowserFragment.this);

                            return;
                        }
                        copySelectedTextOf(BookBrowserFragment.this);

                        break;
                    }

                    case 10:
                    case 11:
                        enableTtsPageTurn(false);

                        String text = getSelectedTextOf(BookBrowserFragment.this);

                        // Action 11 searches inside this book. Action 10 opens the external search
                        // result. Both stop TTS page turning and close the window.
                        if (11 == action) {

                            invokeShowSearchWindow(BookBrowserFragment.this, text, false);
                        } else {

                            PluginRely.jumpToSearchResult(text);
                        }
                        clearHighLightOf(BookBrowserFragment.this);

                        break;

                    case 12:

                        invokeOpenBaikeSearch(BookBrowserFragment.this);

                        break;

                    case 13: // wave
                        highlightWithTypeOf(BookBrowserFragment.this, -36352, 4);
                        BrightnessLogger.logEvent(BookBrowserFragment.this, getBookIdOf(BookBrowserFragment.this),
                                "line_wave", "划线_波浪");
                        break;

                    case 14: {
                        String cText = getSelectedTextOf(BookBrowserFragment.this);
                        // An empty selection has nothing to correct, so the window just closes.
                        if (StringUtil.isEmpty(cText)) {
                            clearHighLightOf(BookBrowserFragment.this);
                            return;
                        }
                        enableTtsPageTurn(false);
                        String bId = "";
                        // The session's book id is preferred, with getBookId3 as the fallback when
                        // no book item is loaded.
                        if (bookSession != null && bookSession.getBookItem() != null) {
                            bId += bookSession.getBookItem().mBookID;
                        } else {
                            bId = getBookIdOf(BookBrowserFragment.this);
                        }
                        // Short selections are sent together with their whole paragraph
                        String tmpText = null;
                        // A selection of fewer than 4 characters, e.g. "ab", gives too little
                        // context. Its whole paragraph is highlighted and sent as context, while
                        // cText stays the reported text.
                        if (cText.length() >= 4) {
                            tmpText = cText;
                        } else {
                            layoutCore.highlightParagraph(layoutCore.getHighlightParagraphID());
                            tmpText = layoutCore.getHighlightContent(-1, 0);
                        }

                        ReadCoverHelper.openCorrectionFragment(cText, bId, layoutCore.getChapIndexCur(),
                                layoutCore.getPositionPercent(), tmpText);
                        clearHighLightOf(BookBrowserFragment.this);
                    }
                    break;

                    default:
                        break;
                }
            }
        });
        // The window is shown first, then given the measured size of the content root as its
        // bounds.
        mControl.show(900000003, highlightWindow);
        highlightWindow.setParams(maxW, maxH);

        if (isDictPluginInstalled()) {
            String selectedText = getHighlightSummary();
            // Any failure while lowercasing is ignored, and the original text is kept.
            try {
                selectedText = selectedText.toLowerCase();
            } catch (Throwable ignored) {
            }
            // With nothing to look up, the highlight is cleared and no dictionary text is set.
            if (StringUtil.isEmpty(selectedText)) {
                clearHighLight();
            } else {
                // The dictionary is passed as null when the plugin object is absent.
                highlightWindow.setDictText(selectedText, dictPlugin != null ? dictPlugin.loadDictionary() : null);
            }
        }
    }

    public static GestureDetector getGestureDetector(BookBrowserFragment fragment) {
        return fragment.gestureDetector;
    }

    public static void doRequestAssetsStatus(BookBrowserFragment fragment, int index) {
        fragment.requestAssetsStatus(index);
    }

    private void animateSnapshotFade(Runnable onReady) {
        // Both the background and text bitmaps are needed for the snapshot. Without either,
        // onReady runs at once with no fade.
        final Bitmap bgBitmap = layoutCore.getBgBitmap();
        final Bitmap fontBitmap = layoutCore.getFontBitmap();
        if (bgBitmap == null || fontBitmap == null) {
            // Don't cross fade if can't...
            if (onReady != null) {
                onReady.run();
            }
            return;
        }
        // Snapshot of old content.
        final FrameLayout container = new FrameLayout(getActivity());
        final ImageView bg = new ImageView(getActivity());
        final ImageView font = new ImageView(getActivity());
        bg.setScaleType(ImageView.ScaleType.FIT_XY);
        font.setScaleType(ImageView.ScaleType.FIT_XY);
        bg.setImageBitmap(bgBitmap);
        font.setImageBitmap(fontBitmap);
        FrameLayout.LayoutParams frameLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(bg, frameLP);
        container.addView(font, frameLP);
        // Cover it
        int index = nightFrame.indexOfChild(contentRoot);
        FrameLayout.LayoutParams frameLP1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                fontBitmap.getHeight());
        nightFrame.addView(container, index + 1, frameLP1);

        // After 100 ms onReady swaps the content under the cover, and then the snapshot fades out
        // over 250 ms.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onReady != null) {
                    onReady.run();
                }
                // Fade out alpha to 0
                ValueAnimator animator = ValueAnimator.ofFloat(0f, 1.0f);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        // The animated value runs from 0 to 1, so alpha runs from 1 to 0.
                        float alpha = 1.0f - value;
                        container.setAlpha(alpha);
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Remove the snapshot on the next message loop
                        getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                BookSHUtil.removeFromParent(container);
                            }
                        });

                    }
                });
                animator.setDuration(250);
                animator.start();
            }
        }, 100);
    }
    public boolean addedToShelf;
    public int groupCount;
    public boolean touchHandled;
    public ReadOverlay readOverlay;
    public boolean refunded;
    public boolean openedTemporarily;
    public boolean openedExternally;
    public boolean bookmarkVisible;
    public boolean forceFinish;
    public int layoutWidth;
    public boolean feePageOpened;
    public MotionEvent lastEvent = null;
    public boolean menuPending = false;

    /**
     * Update system column status bar
     */
    private void updateSystemBar() {
        // While any window is showing, the system bar is left as it is.
        if (mControl.hasShowWindow()) {
            return;
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            // FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN are opposites, so each branch clears
            // one before setting the other.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (!InfoBarMetrics.tintDisabled) {
                // The tint manager is created only in full-screen mode and only when
                // InfoBarMetrics.tintDisabled is false.
                statusBarTint = SystemBarUtil.getSystemBar(getActivity(), true);
            }
        } else {

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(getActivity());
        }
    }

    private void showLineNote(long sHighLightId) {
        // Does nothing while window 900000016 is already showing, so only one line-note window
        // exists.
        if (mControl.isShowing(900000016)) {
            return;
        }
        lineNoteWindow = new WindowLineNote(getActivity(), bookSession, configChanger.getRenderConfig(), restoreResponse == null ? null : restoreResponse.mOpenInfo);
        lineNoteWindow.setIdeaManager(ideaManager);
        WindowLineNote.sHighLightId = sHighLightId;
        lineNoteWindow.setFragment(this);
        lineNoteWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int index) {

            }

            @Override
            public void onClosed(int index) {
                // Drops the reference on close so the next showLineNote creates a fresh window.
                if (lineNoteWindow != null) {
                    lineNoteWindow = null;
                }
                if (isOnlineBookOf(BookBrowserFragment.this)) {
                    // "0" is used as the book id when no book item is loaded.
                    String id = "0";
                    if (bookSession != null && bookSession.getBookItem() != null) {
                        id = "" + bookSession.getBookItem().mBookID;
                    }
                    OnlineDownloadManager.getInstance().attachListener(id, null);
                }
            }
        });
        lineNoteWindow.setListenerItemClick(new PairCallback() {

            @Override
            public void onPairAdded(Object first, Object second, int index) {

            }

            @Override
            public void onPairRemoved(Object first, Object second, int index) {
                getControl(BookBrowserFragment.this).dissmiss(900000001);
                controlOf(BookBrowserFragment.this).dissmiss(900000008);
                // Note highlights are updated in place. Any other highlight records the current
                // position as an anchor, with the page index shifted to 1-based, then closes the
                // window and jumps to the highlight start. Items that are not BookHighLight are
                // cast to ScaleNote and jump to their end position.
                if (first instanceof BookHighLight) {
                    if (((BookHighLight) first).isNote()) {
                        callOpenNoteDetail(BookBrowserFragment.this, index, (BookHighLight) first);
                    } else {
                        PositionHistory h = PositionHistory.getInstance();
                        h.setAnchor(layoutCore.getPosition(), layoutCore.getPageIndexCur() + 1);
                        dismissWithoutAnimationOf(BookBrowserFragment.this, 900000016);
                        layoutCore.onGotoPosition(((BookHighLight) first).positionS);
                    }
                } else {
                    dismissWithoutAnimationOf(BookBrowserFragment.this, 900000016);
                    layoutCore.onGotoPosition(((ScaleNote) first).positionE);
                }
            }
        });
        mControl.show(900000016, lineNoteWindow);
    }

    private void refreshBrightness(boolean fromUser) {
        if (!fromUser) {
            // On a non-user refresh, following system brightness is turned off when the app cannot
            // write system settings, and the night frame and menu bar are redrawn to match.
            if (ConfigMgr.getInstance().getReadConfig().isEnableBrightnessFollowSys()) {
                if (!PermissionUtils.canWriteSettings(getActivity())) {
                    ConfigMgr.getInstance().getReadConfig().enableBrightnessFollowSys(false);
                    nightFrame.invalidate();
                    if (readMenuBar != null) {
                        readMenuBar.onChangeBright(true);
                        readMenuBar.invalidate();
                    }
                }
            }
        } else {
            if (readMenuBar != null) {
                readMenuBar.onChangeBright(true);
                readMenuBar.invalidate();
            }
            nightFrame.invalidate();
        }
    }

    private void initActiveTtsPlayer() {
        // Created lazily, once, and only after layoutCore exists.
        if (activeTtsPlayer == null && layoutCore != null) {
            activeTtsPlayer = new ReadLogListener(3, getBookId3(),
                    ReadLogListener.createFor(layoutCore), layoutCore);
        }
    }

    private final void onHighLightClick(int key) {
        LOG.I("LOG", "----------onJNIEventHighLightClick-----------");
        highLight = DBAdapter.getInstance().queryHighLightByKeyID(key);
        // Returns when the key matches no stored highlight.
        if (highLight == null) {
            return;
        }
        if (highLight.isNote()) {
            highLighter.clearPicture();
            layoutCore.exitHighlight();
            showReadMenu();
        } else {
            // The highlight window is shown only when a visible rect is known; its corners become
            // the two anchor points.
            if (visibleRect != null) {
                TwoPointF pf = new TwoPointF();
                pf.mPoint1 = new PointF(visibleRect.left, visibleRect.top);
                pf.mPoint2 = new PointF(visibleRect.right, visibleRect.bottom);
                showHighlightWindow(pf, true, true);
            }
        }
    }

    /**
     * Shows the font download tip at most once a day when the book lacks fonts.
     */
    private void showFontDownloadTip(String[] fontNames) {
        if (fontNames == null) {
            return;
        }
        // The tip is shown only when no position view is present.
        if (bookPosition == null) {
            SPHelperTemp instance = SPHelperTemp.getInstance();
            boolean hasMissingFont = false;
            // The stored value is the date of the last showing; a value from today suppresses the
            // tip, which limits it to once per day.
            if (Util.isToday(instance.getInt("showLostFonts", 0))) {
                return;
            }
            for (int i = 0; i < fontNames.length; i++) {
                // A single non-empty font name is enough to count as missing fonts.
                if (!TextUtils.isEmpty(fontNames[i])) {
                    hasMissingFont = true;
                    break;
                }
            }
            if (hasMissingFont && !mControl.hasShowWindow()) {
                // Today's date is stored before the window is shown, so dismissing it still counts
                // for the day.
                SPHelperTemp.getInstance().setInt("showLostFonts", Util.getCurrDate());
                WindowGravity gravity = new WindowGravity(getActivity().getApplicationContext());
                View view = LayoutInflater.from(getActivity().getApplicationContext())
                        .inflate(com.vellelor.iReaderFree.R.layout.read_fonts_download, null);
                gravity.setBodyView(view);
                // 80 is Gravity.BOTTOM, placing the tip at the bottom edge.
                gravity.setBodyGravity(80);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        windowControlOf(BookBrowserFragment.this).dissmiss(900000004);
                        // The font plugin starts 300 ms after the dismiss is requested.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Plugin.startFont(getActivity(), null, 18);
                            }
                        }, 300L);
                    }
                });
                gravity.setButtomBackground(com.vellelor.iReaderFree.R.drawable.bg_bar_buttom);
                mControl.show(900000004, gravity);
            }
        }
    }

    private boolean hasParent(View page) {
        return page != null && page.getParent() != null;
    }

    private void initContentRoot() {
        contentRoot = (BookViewContentRoot) rootView.findViewById(com.vellelor.iReaderFree.R.id.bookview_content_root);
        // layoutCore, its main view and the read config are set up only once. Later calls only
        // reapply the fine-book flag and the font setting.
        if (layoutCore == null) {
            layoutCore = new LayoutCore(new JNIHandler() {
                @Override
                public Handler getHandler() {
                    return APP.getCurrHandler();
                }
            });
            layoutCore.setEventCallback(this);
            layoutCore.setTokenLoader(this);
            MainView mainView = layoutCore.createMainView(getContext());
            contentRoot.addView(mainView);
            applyReadConfig();
        }

        layoutCore.setFineBook(bookSession.isFineBook());
        if (searcher == null) {
            this.searcher = new Searcher(layoutCore);
            initSearchListener();
        }

        // Fine books follow the user's EPUB font switch; all other books always use the system
        // font for main text.
        if (bookSession.isFineBook()) {
            layoutCore.setIsMainTextUseSystemFont(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        } else {
            layoutCore.setIsMainTextUseSystemFont(true);
        }

        contentRoot.setSizeListener((width, height) -> {
            exitHighlightOf(BookBrowserFragment.this, false);
            // The lambda's width and height are compared with the stored page and chapter values.
            // The relayout and surface change happen only when both are positive and at least one
            // differs.
            if ((screenWidth != width || screenHeight != height)
                    && width > 0 && height > 0) {
                screenWidth = width;
                screenHeight = height;

                BookBrowserFragment.invokeUpdateFullscreenBg(BookBrowserFragment.this);
                refreshWindowState(BookBrowserFragment.this, false);
                layoutCore.onSurfaceChange(width, height);
                setNeedRefresh(BookBrowserFragment.this, true);
            }
        });
    }

    private final void showNoLongPressTip() {
        APP.showToast(com.vellelor.iReaderFree.R.string.tip_no_longpress_on_scroll);
    }

    public void hideNavigationBar() {
        // The navigation bar is closed only when none of windows 900000001, 900000000 and
        // 800000000 is showing.
        if (!mControl.isShowing(900000001) && !mControl.isShowing(900000000) && !mControl.isShowing(800000000)) {
            SystemBarUtil.closeNavigationBar(getActivity());
        }
    }

    public String getChapterKey() {
        return String.valueOf(getBookId3());
    }

    public String getBookName() {
        if (bookSession != null && bookSession.getBookItem() != null) {
            return bookSession.getBookItem().mName;
        }
        // Returns an empty string rather than null when no book item is loaded.
        return "";
    }

    public String getCurrentSelection() {
        String url = null;
        if (bookSession != null && bookSession.getBookItem() != null) {
            url = bookSession.getBookItem().mFile;
        }
        // Returns the book item's file, or null when no book item is loaded.
        return url;
    }

    public ArrayList<View> getBottomViews() {
        ArrayList<View> list = new ArrayList<View>();
        if (readMenuBar != null && readMenuBar.getBottomView() != null) {
            list.add(readMenuBar.getBottomView());
        }
        if (allFontWindow != null && allFontWindow.getBottomView() != null) {
            list.add(allFontWindow.getBottomView());
        }
        if (pageTurnModeWindow != null && pageTurnModeWindow.getBottomView() != null) {
            list.add(pageTurnModeWindow.getBottomView());
        }
        if (activeWindow != null && activeWindow.getBottomView() != null) {
            list.add(activeWindow.getBottomView());
        }
        // Returns null instead of an empty list when no bottom view exists; getTopViews returns an
        // empty list instead.
        return list.size() > 0 ? list : null;
    }

    public void postVipBuyDialog(boolean isVip, int chapIndex, int PacketId) {
        // The VIP buy dialog is always created on the main thread, whichever thread calls this.
        IreaderApplication.getInstance().runOnMainThread(new VipBuyDialogTask(this, chapIndex, PacketId, isVip));
    }

    public ChapPackDownloadTask.ProgressListener getChapPackProgressListener() {
        return (chapterMarkWindow == null ? null : chapterMarkWindow
                .getChapPackDownloadListener());
    }

    public DownloadCallback getChapPackObserver() {
        return (chapterMarkWindow == null ? null : chapterMarkWindow
                .getChapPackDownloadObserver());
    }

    public boolean isFineBook() {
        return bookSession != null && bookSession.isFineBook();
    }

    public int getCurrentChapterNumber() {
        Object catalogItemCur = layoutCore.getCatalogItemCur();
        // ChapterItem ids are 0-based, so the result is 1-based; -1 means the current catalog item
        // is not a chapter.
        return catalogItemCur != null && catalogItemCur instanceof ChapterItem
                ? ((ChapterItem) catalogItemCur).getId() + 1 : -1;
    }

    public void openFeePage(int from) {
        openFeePage(from, false);
    }

    public String getCurrentChapterName() {
        Object catalogItemCur = layoutCore.getCatalogItemCur();
        return catalogItemCur != null && catalogItemCur instanceof ChapterItem
                ? ((ChapterItem) catalogItemCur).getName() : "";
    }

    public void openFeePage(int from, boolean force) {
        // A net type of -1 shows the network error toast and returns before feePageOpened is set,
        // so no fee activity is started.
        if (Device.getNetType() == -1) {
            APP.showToast(com.vellelor.iReaderFree.R.string.network_general_error);
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityFee.class);
        intent.putExtra("start_from", 1);
        int bookId = layoutCore.getBookProperty().getBookId();
        int chapterId = bookSession.getCurrentChapterIndex() + 1;
        if (layoutCore.isHtmlFeePageCur()) {
            chapterId = bookSession.getCurrentChapterIndex() + 1;
        }
        // advance to the first chapter that has to be bought
        for (; bookSession.getChapterCount() > chapterId
                && !((ZyEpubBook) bookSession).isCatalogMissing(chapterId - 1); chapterId++) {
        }
        // By here chapterId is 1-based and isCatalogMissing takes chapterId - 1. For example, if
        // the current index is 4, the search starts at chapter 5 and stops at the first chapter
        // needing purchase, or when chapterId reaches getChapterCount(). The cast means this
        // method expects a ZyEpubBook.
        feePageOpened = true;
        String feeUrl = URL.URL_PACKORDER + "?bookId=" + bookId + "&chapterId=" + chapterId + "&source=read_page";
        RequestManager.getInstance().setRequest(feeUrl);
        intent.putExtra("feeUrl", feeUrl);
        // Request code 4096 identifies the fee page result when it comes back to this fragment.
        startActivityForResult(intent, 4096);
        Util.overridePendingTransition(getActivity(), com.vellelor.iReaderFree.R.anim.slide_in_bottom_500, 0);
    }

    public boolean shouldPromptAddShelf() {
        return !addShelfPrompted && needAddToShelf();
    }

    public void refreshCurrentChapter() {
        try {
            // Any exception is only logged. When a hash failure
            // is reported, the failed chapter is reloaded and the failure state is reset.
            if (TtsManager.getInstance() != null && TtsManager.getInstance().isPendingChapter((int) bookId)
                    && layoutCore != null) {
                layoutCore.reloadChapterByCatalogIndex(TtsManager.getInstance().chapterIndex);
                layoutCore.reloadChapter();
                LOG.D("aboutHashFail", "\u5237\u65b0\u4e86\u9605\u8bfb\u9875\uff1a" + TtsManager.getInstance().chapterIndex);
                TtsManager.getInstance().reset();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public ArrayList<View> getTopViews() {
        ArrayList<View> list = new ArrayList<View>();
        if (readMenuBar != null && readMenuBar.getTopView() != null) {
            list.add(readMenuBar.getTopView());
        }
        return list;
    }

    /**
     * Refresh part of the chapter content
     *
     * @param chapIndex index of the chapter to refresh.
     *                  true index from 1.
     *                  -1 index of current redering chapter.
     *                  -2 all chapters.
     */
    public void refreshReadView(final int chapIndex) {
        // Fine books return at once: their fee pages are never reloaded through this path. For
        // other books the reload is posted to the handler rather than run inline.
        if (bookSession.isFineBook()) {
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                int[] elements = null;
                // Converts the 1-based chapIndex to the 0-based index reloadFeeHtml takes; for
                // example, chapIndex 3 gives element 2. -1 uses the current chapter, and -2 leaves
                // elements null so that all chapters are reloaded.
                if (chapIndex == -1) {
                    elements = new int[]{bookSession.getCurrentChapterIndex()};
                } else if (chapIndex != -2) {
                    elements = new int[]{chapIndex - 1};
                }
                layoutCore.reloadFeeHtml(elements);
            }
        });

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press resets the screen-on timer.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.restScreenOn();
        }
        // Back with the menu open closes only the innermost layer, in this order: the font window,
        // then the page-turn-mode window, then window 900000001, and finally the menu itself.
        if (event.getAction() == KeyEvent.ACTION_DOWN && mControl.isShowing(900000000) && mControl.canCloseMenu()
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (allFontWindow != null && allFontWindow.isShown()) {
                allFontWindow.close();
                return true;
            }
            if (pageTurnModeWindow != null && pageTurnModeWindow.isShown()) {
                pageTurnModeWindow.close();
                return true;
            }
            if (mControl.isShowing(900000001)) {
                mControl.dissmiss(900000001);
                return true;
            }
            mControl.dissmiss(900000000);
            return true;
        }
        // While the overlay is showing, every key is consumed here. Back dismisses it, and no key
        // reaches mControl or the superclass.
        if (readOverlay != null && readOverlay.isShowing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                readOverlay.dismiss();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
            if (readOverlay != null && readOverlay.isShowing()) {
                return true;
            }
        }
        if (mControl.dispathKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // touchDownY is recorded on every ACTION_DOWN before the event is dispatched.
            touchDownY = event.getY();
            activity.restScreenOn();
            removeTtsTips();
        }
        // On ACTION_UP a pending message 8000 is removed and its click is handled immediately, so
        // it does not fire later as well.
        if (event.getAction() == MotionEvent.ACTION_UP && getHandler() != null && getHandler().hasMessages(8000)) {
            getHandler().removeMessages(8000);
            handlePageTap(false);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void finish() {
        // Guards against re-entry once finishing has been set.
        if (mIsFinishing) {
            return;
        }
        try {
            // While the book has not finished opening, a back press is ignored unless forceFinish
            // is set.
            if (layoutCore != null && !layoutCore.isBookOpened() && !forceFinish) {
                return;
            }
            if (interceptFinish()) {
                return;
            }
            ReadTracker.getInstance().flush();
            boolean isRefund = true;
            boolean isTempBook = openedTemporarily && bookSession != null && bookSession.isTempBook();
            BookItem shelfItem = null;
            BookItem bookItem;
            if (bookSession == null) {
                bookItem = null;
            } else {
                bookItem = bookSession.getBookItem();
            }
            boolean defaultOpen = TextUtils.isEmpty(openFrom);
            // Only temporary books not yet added to the shelf are handled here, and an external
            // open counts only when no openFrom is recorded. An existing shelf record is
            // deleted; otherwise the add-to-shelf dialog is shown once and finish stops there, so
            // it must be called again after the dialog.
            if (!addedToShelf && isTempBook && (!openedExternally || defaultOpen)) {
                if (bookItem != null) {
                    shelfItem = DBAdapter.getInstance().queryBookIDWithoutPath(bookItem.mBookID, bookItem.mFile);
                }
                if (shelfItem != null) {
                    DBAdapter.getInstance().deleteBook(shelfItem.mID);
                } else if (!ConfigMgr.getInstance().mBakDBBookOpening && !addShelfPrompted) {
                    showAddToShelfDialog();
                    return;
                }
            }
            // isRefund stays true only when RefundManager reports a refund for this book, and
            // exitReader receives that result.
            if (RefundManager.isRefund(getBookId3())) {
                handleRefund();
                refunded = true;
            } else {
                isRefund = false;
            }
            exitReader(isRefund);
        } catch (Exception e) {
            APP.clearBookStatus();
            ReadStats.getInstance().release();
            getActivity().finish();
        }
    }

    @Override
    public String getEventPageKey() {
        return "id=" + getBookId3();
    }

    @Override
    public WindowControl getWindowControl() {
        return mControl;
    }
    public PageTurnEffect pageTurnEffect;
    public String reFeeUrl;
    public boolean ttsTipHidden;
    public boolean noWindowShown;
    public ChapterPanel chapterPanel;
    public String bookIdText;
    public boolean reopening;
    public int chapDownloadCount;
    public int resDownloadCount;
    public boolean silentFee;

    /**
     * Every code handled here reports the message as consumed, including the early returns.
     * Unknown codes go to the base fragment. Most branches touch layoutCore or bookSession without
     * a null check, so those branches expect the book to be open.
     */
    @Override
    public boolean handleMessage(Message message) {
        // Starts empty so that 90024 and 920005 pass a non-null string when message.obj is null.
        String text = "";
        switch(message.what) {
            case -119: {
                APP.hideProgressDialog();
                APP.showToast(this.getResources().getString(com.vellelor.iReaderFree.R.string.chapter_page_load_error));
                // Clears the token-login wait left by 413, so a later failure is not tied to a
                // chapter that is no longer pending.
                if(this.awaitingTokenLogin) {
                    this.awaitingTokenLogin = false;
                    this.pendingChapterIndex = -1;
                    // Stays open only for an online book whose first page is not ready yet. In
                    // every other case it closes.
                    if(!this.isValviVio() || !this.isOnlineBook) {
                        this.finish();
                    }
                    return true;
                }
                break;
            }
            case -114: {
                // message.obj must be a non-null Integer. A value of 1 marks the catalog as
                // complete in the core, and any other value marks it as not complete.
                this.bookSession.getBookItem().mBookOverStatus = (Integer) message.obj;
                this.layoutCore.setCatalogStatus(((Integer) message.obj).intValue() == 1);
                break;
            }
            case 111: {
                try {
                    String path = (String) message.obj;
                    // message.obj is the downloaded chapter path. Success needs a non-empty path
                    // that exists on disk.
                    if(!StringUtil.isEmpty(path) && FILE.isExist(path)) {
                        this.layoutCore.notifyDownLoadChapFinish(true);
                    }
                    else if(!this.isOnlineBook) {
                        this.handleOpenFail(9, null, "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::");
                        this.finish();
                    }
                    else {
                        this.layoutCore.onStopAutoScroll();
                        this.layoutCore.notifyDownLoadChapFinish(false);
                    }

                    this.refreshReadView(-1);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                // Placed outside the try so the progress dialog is hidden even when the steps
                // above throw.
                this.hideProgressDialog();
                break;
            }
            case 112: {
                // Only a failure for the chapter currently awaited (pageIndex) shows a toast and
                // resets pageIndex to -1. Any other chapter posts 118 instead.
                if(PATH.getChapIDByChapPathName((String) message.obj) == this.pageIndex) {
                    this.hideProgressDialog();
                    APP.showToast(this.getResources().getString(com.vellelor.iReaderFree.R.string.chapter_accept_fail));
                    this.pageIndex = -1;
                }
                else {
                    APP.sendEmptyMessage(118);
                }

                // The core hears about the failure in both branches, so its wait for the chapter
                // always ends.
                this.layoutCore.notifyDownLoadChapFinish(false);
                break;
            }
            case 113: {
                this.showTableOfContents(true);
                this.hideProgressDialog();
                break;
            }
            case 114: {
                this.hideProgressDialog();
                APP.showToast(APP.getString(com.vellelor.iReaderFree.R.string.refresh_tip_error));
                break;
            }
            // These codes are consumed without action so they do not reach the base handler.
            case 117:
            case 118:
            case 122:
            case 123:
            case 363:
            case 450:
            case 451:
            case 1000:
            case 7009:
            case 8000:
            case 8001:
            case 90039:
            case 90065: {
                break;
            }
            case 119: {
                this.hideProgressDialog();
                APP.showToast(APP.getString(com.vellelor.iReaderFree.R.string.pack_accept_fail));
                break;
            }
            case 121: {
                app.download.DownloadInfo2 downloadInfo2 = (app.download.DownloadInfo2) message.getData().getSerializable("downloadInfo");
                break;
            }
            case 250: {
                this.hideProgressDialog();
                APP.showToast(this.getResources().getString(com.vellelor.iReaderFree.R.string.chapter_accept_fail));
                this.pageIndex = -1;
                break;
            }
            case 300: {
                this.layoutCore.onRefreshPage(true);
                break;
            }
            case 309: {
                if(this.highLighter != null && this.bookSession != null) {
                    this.highLighter.setBookMarks(this.bookSession.getBookMarks());
                }

                break;
            }
            case 405:
            case 406: {
                this.hideProgressDialog();
                // Same rule as -119: an online book with no page ready stays open, and anything
                // else closes.
                if(this.isValviVio() && this.isOnlineBook) {
                    break;
                }

                this.finish();
                break;
            }
            case 410: {
                this.bookSession.ensureOpened();
                break;
            }
            case 411: {
                this.layoutCore.reloadChapterPatchItem(false);
                break;
            }
            case 413: {
                // Nothing is done once the fragment is finishing.
                if(this.isFinishing()) {
                    return true;
                }

                if(this.bookSession != null && this.bookSession.getBookItem() != null) {
                    // Set before branching so that -119 or a later fee result can see that a token
                    // login is pending.
                    this.awaitingTokenLogin = true;
                    this.chapFeePending = true;
                    int bookId = this.bookSession.getBookItem().mBookID;
                    if(this.isValviVio()) {
                        // With no page ready, a fee request needs a pending chapter of at least 1.
                        // Otherwise the message is consumed with the flags still set and nothing
                        // is requested.
                        if(this.pendingChapterIndex < 1) {
                            return true;
                        }

                        APP.showProgressDialog(APP.getString(com.vellelor.iReaderFree.R.string.loading_order), new OnlineDownloadManager.FeeProgressCancelListener() {
                            @Override
                            public void onCancel(Object obj) {
                                super.onCancel(obj);
                                // Cancelling the fee dialog closes the reader unless it is in the
                                // TTS-bound state.
                                if(!BookBrowserFragment.isLayoutOpened(BookBrowserFragment.this)) {
                                    BookBrowserFragment.this.finish();
                                }
                            }
                        }, null);

                        OpenBookSilentUploader.getInstance().appendLog("chapFee,MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + bookId + ",chapter=" + this.pendingChapterIndex);

                        OnlineDownloadManager.getInstance().requestFee(bookId, this.pendingChapterIndex, new DownloadCallback() {
                            @Override
                            public void update(CallbackTask task, boolean finished, Object data) {
                                APP.hideProgressDialog();
                                if(!BookBrowserFragment.isLayoutOpened(BookBrowserFragment.this)) {
                                    BookBrowserFragment.onBookOpenedOf(BookBrowserFragment.this);
                                }
                            }
                        }, false);
                        break;
                    }

                    // With a page already shown, the book link is handed to bookDataSource instead
                    // of a direct fee request.
                    String url = "iReaderEpub://book?bookid=" + bookId;
                    this.bookDataSource.handleUrl(this.getActivity(), this.bookSession, url);
                    break;
                }

                // Without a session or book item, no flags are set and nothing else happens.
                return true;
            }
            case 600: {
                // The callback is registered before either branch, so it is in place whether the
                // fee screen opens or the payment is cancelled.
                ChargeManager.getInstance().setJsCallback(this.jsBridgeCallback);
                // Opens the fee screen only when not stopped and the content root is enabled.
                // Disabling the root below keeps a second fee screen from stacking. When the
                // screen cannot open, the pending payment is cancelled instead.
                if(!this.isStoped() && this.contentRoot.isEnabled()) {
                    Intent intent = new Intent(this.getActivity(), ActivityFee.class);
                    intent.putExtra("start_from", 1);
                    // Request code 4096 (4097 for the re-fee screen) tells the two screens apart
                    // when their results return.
                    this.startActivityForResult(intent, 4096);
                    this.contentRoot.setEnabled(false);
                    Util.overridePendingTransition(this.getActivity(), com.vellelor.iReaderFree.R.anim.slide_in_bottom_500, 0);
                }
                else {
                    PayManager.getInstance().cancelPayment();
                }

                APP.hideProgressDialog();
                break;
            }
            case 607: {
                this.dirty = true;
                break;
            }
            case 627: {
                // Without a re-fee URL, or when getNetType reports -1, the message is consumed
                // without hiding the progress dialog.
                if(TextUtils.isEmpty(this.reFeeUrl)) {
                    return true;
                }

                if(Device.getNetType() == -1) {
                    return true;
                }

                if(!this.isStoped() && this.contentRoot.isEnabled()) {
                    Intent intent = new Intent(this.getActivity(), ActivityReFee.class);
                    intent.putExtra("url", this.reFeeUrl);
                    this.startActivityForResult(intent, 4097);
                    this.contentRoot.setEnabled(false);
                    Util.overridePendingTransition(this.getActivity(), com.vellelor.iReaderFree.R.anim.slide_in_bottom_500, 0);
                }
                else {
                    PayManager.getInstance().cancelPayment();
                }

                APP.hideProgressDialog();
                break;
            }
            case 1141: {
                // For online books the progress dialog is hidden even when the fragment is
                // finishing.
                if(this.isOnlineBook) {
                    this.hideProgressDialog();
                }

                if(this.isFinishing()) {
                    return true;
                }

                // A reopen only needs the first-page handling and skips the catalog check.
                if(this.reopening) {
                    this.hideProgressDialog();
                    this.onBookOpened();
                    break;
                }

                if(this.isOnlineBook) {
                    if(this.hasCatalogUpdate()) {
                        this.loadCatalog();
                        // Online books must carry a ZyEpubBook for this cast. The finished
                        // state is stored as 1 or 0 on the book item and passed to the core as a
                        // boolean.
                        int bookOverStatus = ((ZyEpubBook) this.bookSession).isReadyForChapters() ? 1 : 0;
                        if(this.bookSession.getBookItem() != null) {
                            this.bookSession.getBookItem().mBookOverStatus = bookOverStatus;
                        }

                        this.layoutCore.setCatalogStatus(bookOverStatus != 0);
                        this.layoutCore.setCatalogUpdated();
                    }

                    this.refreshMenuUI();
                }

                break;
            }
            case 2000: {
                Object obj = message.obj;
                if(obj == null) {
                    return true;
                }

                this.showHighlightWindow((TwoPointF) obj, false, false);
                break;
            }
            case 2001: {
                // Only the line selection mode saves a highlight, using the stored color and notes
                // type or their defaults. A failed save is swallowed so exitSelection always runs.
                if(message.arg1 == HighLighter.SelectMode.line.ordinal()) {
                    int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    int notesType = SPHelper.getInstance().getInt("HighlightNotesType", HighLighter.NOTES_TYPE_LINE_DEFAULT);
                    try {
                        this.bookSession.insertHighlight(null, color, notesType);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }

                    TaskMgr.getInstance().addFeatureTask(16);
                }

                this.clearHighLight();
                break;
            }
            case 2003: {
                this.mControl.dissmiss(900000003);
                break;
            }
            case 2006: {
                if(this.isFinishing()) {
                    return true;
                }

                // The chapter tree can load after teardown has begun, so a finishing fragment or
                // missing layoutCore drops the message.
                if(this.layoutCore == null) {
                    return true;
                }

                // Bookmark state is only updated when a window controller exists and the book is
                // open in the core.
                if(this.mControl != null && this.layoutCore.isBookOpened()) {
                    this.updateBookmarkState(true);
                }

                if(this.chapterPanel != null) {
                    this.chapterPanel.refresh();
                }

                this.refreshMenuUI();
                break;
            }
            case 10101: {
                PluginRely.startActivityOrFragment(this.getActivity(), (String) message.obj, null);
                break;
            }
            case 10102: {
                PluginRely.startActivityOrFragment(this.getActivity(), (String) message.obj, null);
                break;
            }
            case 90001: {
                this.onBookOpenStart();
                break;
            }
            case core.MSG_BOOK_OPEN_FAIL: {
                this.onBookOpenFail();
                break;
            }
            case 90003: {
                this.onLoadChapter(false);
                break;
            }
            case core.MSG_BOOK_OPEN_SUCCESS: {
                try {
                    // Throwable is caught so a failure in first-page setup cannot escape the
                    // handler.
                    this.onBookOpened();
                }
                catch(Throwable e) {
                    e.printStackTrace();
                }

                break;
            }
            case 90005: {
                this.onLoadChapter(true);
                break;
            }
            case 90006: {
                this.showFirstPageToast();
                break;
            }
            case 90007: {
                this.handlePageTap(false);
                break;
            }
            case 90008: {
                this.handlePageTap(true);
                break;
            }
            case 90009: {
                // A local book gives up after more than 2 chapter downloads. Online books always
                // request the chapter again. The counter is not changed here.
                if(!this.isOnlineBook && this.chapDownloadCount > 2) {
                    this.handleOpenFail(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
                    this.finish();
                    break;
                }

                this.downloadChapter(message.arg1, message.arg2);
                break;
            }
            case 90010: {
                this.onLayoutPageUpdate(message.arg1, message.arg2);
                break;
            }
            case 90012:
            case 90013: {
                this.refreshReadView(message.arg1);
                break;
            }
            case core.MSG_SHOW_MENU: {
                this.showReadMenu();
                break;
            }
            case 90016: {
                if(!this.isValviVio()) {
                    this.jumpToChapter(message.arg1);
                }

                break;
            }
            case core.MSG_BOOK_END: {
                this.openChapterTail(false);
                break;
            }
            case core.MSG_BOOK_START: {
                this.onReachBookStart();
                break;
            }
            case 90019: {
                this.turnPageByKey(-1);
                break;
            }
            case 90020: {
                this.turnPageByKey(1);
                break;
            }
            case 90022: {
                this.syncReadProgress();
                break;
            }
            case 90023: {
                this.setReadProgress(message.arg1);
                break;
            }
            case 90024: {
                Object obj = message.obj;
                // Falls back to the empty string when no JNIMessageStrs is attached.
                this.showNoteBubbles(obj != null ? ((JNIMessageStrs) obj).str2 : text);
                break;
            }
            case 90025: {
                this.showMessage((JNIMessageStrs) message.obj, this.visibleRect);
                break;
            }
            case 90026: {
                this.handleNavigationStrs((JNIMessageStrs) message.obj);
                break;
            }
            case 90028: {
                this.showNoteMenu((JNIMessageStrs) message.obj, this.visibleRect);
                break;
            }
            case 90029: {
                this.showReadPopup((JNIMessageStrs) message.obj, this.visibleRect);
                break;
            }
            case 90030: {
                this.showPinchImage((JNIMessageStrs) message.obj, message.arg1, this.visibleRect, false, false);
                break;
            }
            case 90031: {
                this.showPinchImage((JNIMessageStrs) message.obj, message.arg1, this.visibleRect, true, false);
                break;
            }
            case 90032: {
                this.bookDataSource.handleUrl(this.getActivity(), this.bookSession, ((JNIMessageStrs) message.obj).str1);
                break;
            }
            case core.MSG_DIVIDE_PROGRESS: {
                this.onDivideChange(message.arg1);
                break;
            }
            case core.MSG_DIVIDE_END: {
                this.onDivideEnd();
                break;
            }
            case 90036: {
                // JNIMessageInts is used as a Point here. arg1 and arg2 plus its x and y are the
                // four values passed to applyClipRect.
                Point ints = (JNIMessageInts) message.obj;
                this.setClipRect(message.arg1, message.arg2, ints.x, ints.y);
                break;
            }
            case core.MSG_NAVIGATION_READY: {
                try {
                    this.hideFloatViews();
                    // arg1 of 1 means true, and any other value means false. The float views are
                    // hidden first, and the readWidget is notified of paging afterwards.
                    this.onNavigationReady(message.arg1 == 1);
                    if(this.readWidget != null) {
                        this.readWidget.onPaging();
                    }
                }
                catch(Throwable e) {
                    e.printStackTrace();
                }

                break;
            }
            case 90038: {
                this.showNoLongPressTip();
                break;
            }
            case 90040: {
                this.highLighter.setDrawAnnotationAndLine(false);
                this.postRefreshPage();
                break;
            }
            case 90049: {
                if(this.autoTurnController != null && this.autoTurnController.isShowing()) {
                    this.autoTurnController.dismissGuide();
                }

                break;
            }
            case 90055: {
                this.handleTailPageAd((JNIMessageStrs) message.obj, message.arg1, message.arg2);
                break;
            }
            case 90056: {
                // -9527 stands in for the chapter when the book is not read chapter by chapter
                OpenBookSilentUploader.getInstance().clearLog();
                OpenBookSilentUploader.getInstance().appendLog("chapFee,MSG_JNI_NEED_DOWN_DRM_TOKEN,bookId=" + message.arg1 + ",chapter=" + (this.isValviVio() ? message.arg2 + 1 : -9527));
                this.openChapter(message.arg1, this.isValviVio() ? message.arg2 + 1 : -9527);
                break;
            }
            case 90057: {
                this.hideProgressDialog();
                this.closeReader(true);
                break;
            }
            case 90058: {
                OpenBookSilentUploader.getInstance().clearLog();
                OpenBookSilentUploader.getInstance().appendLog("chapFee,MSG_JNI_DRM_TOKEN_EXPIRE,bookId=" + message.arg1 + ",chapter=" + (this.isValviVio() ? message.arg2 + 1 : -9527));
                this.openChapter(message.arg1, this.isValviVio() ? message.arg2 + 1 : -9527);
                break;
            }
            case 90059: {
                this.hideFloatViews();
                // The page-turn effect is skipped on a fee HTML page, in effect mode 3 and during
                // auto-scroll.
                if(this.pageTurnEffect != null && !this.layoutCore.isHtmlFeePageCur()
                        && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3 && !this.layoutCore.mIsAutoScrolling) {
                    this.pageTurnEffect.onRefresh(message.arg1, message.arg2, this.scaleFactor);
                }

                break;
            }
            case 90060: {
                if(this.pageTurnEffect != null && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3 && !this.layoutCore.mIsAutoScrolling) {
                    // Uses the same effect-mode and auto-scroll checks as 90059, minus the
                    // fee-page check.
                    this.pageTurnEffect.onMove(message.arg1);
                }

                break;
            }
            case 90062: {
                JNIMessageStrs strs = (JNIMessageStrs) message.obj;
                if(strs != null) {
                    // Keyed by str1, so a repeated key overwrites the earlier value.
                    this.extraParams.put(strs.str1, strs.str2);
                }

                break;
            }
            case 90064: {
                this.showSelectionRect((JNIMessageStrs) message.obj, this.visibleRect);
                break;
            }
            case 90066: {
                this.updateChapterSelection();
                break;
            }
            case 90067: {
                // Same limit as chapter downloads: a local book closes after more than 2 resource
                // downloads.
                if(!this.isOnlineBook && this.resDownloadCount > 2) {
                    this.handleOpenFail(9, null, "on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES::");
                    this.finish();
                    return true;
                }

                final int bookId = message.arg1;
                int arg2 = message.arg2;
                String url = ApiUrlBuilder.buildEpubPubResUrl(bookId);
                // Downloads to the version-0 path first. The real version is read from the file
                // and the file is renamed to the path for that version.
                final String tempPath = PATH.getValviVioResPathName(bookId, 0);
                EpubDownloadTask task = new EpubDownloadTask(bookId, url, tempPath);
                ResDownloadManager.getInstance().download(task, new DownloadCallback() {
                    @Override
                    public void update(CallbackTask callbackTask, boolean finished, Object data) {
                        APP.hideProgressDialog();
                        String fileInfo = "";
                        boolean renamed;
                        String resPath;
                        if(finished) {
                            // If the temp file is gone but public resources for the book already
                            // exist, the book is simply treated as opened.
                            if(!BookBrowserFragment.isLayoutOpened(BookBrowserFragment.this) && !FILE.isExist(tempPath)
                                    && ValviVioUtils.hasResFiles(bookId)) {
                                BookBrowserFragment.onBookOpenedOf(BookBrowserFragment.this);
                                return;
                            }

                            int version = core.getSerialEpubPubResVersion(tempPath);
                            resPath = PATH.getValviVioResPathName(bookId, version);
                            // File details are captured before the rename, so the error text can
                            // show the state before and after.
                            fileInfo = BookBrowserFragment.buildRenameLogOf(BookBrowserFragment.this, tempPath, resPath, true);
                            renamed = FILE.rename(tempPath, resPath);
                            // A failed rename still counts as success when the target path already
                            // exists.
                            if(!renamed) {
                                renamed = FILE.isExist(resPath);
                            }

                            // Checks whatever is at resPath for an expired-login answer, whether or
                            // not the rename succeeded.
                            ExpiredResponseHandler.handleWithOptions(resPath, false, false);
                            if(renamed) {
                                if(!BookBrowserFragment.isLayoutOpened(BookBrowserFragment.this)) {
                                    BookBrowserFragment.onBookOpenedOf(BookBrowserFragment.this);
                                }
                                else {
                                    BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(true);
                                }
                            }
                        }
                        else {
                            resPath = "";
                            // finished is false here, so this always enters the failure handling
                            // below.
                            renamed = finished;
                        }

                        // Outside the TTS-bound state, the failure closes the reader with a
                        // detailed message. Inside it, auto-scroll stops and the core is told the
                        // download failed.
                        if(!renamed) {
                            if(!BookBrowserFragment.isLayoutOpened(BookBrowserFragment.this)) {
                                StringBuilder builder = new StringBuilder();
                                builder.append("on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES -- taskFinish=");
                                builder.append(finished);
                                if(!finished) {
                                    builder.append(" ; data=");
                                    builder.append(data == null ? "null" : data.toString());
                                }
                                else {
                                    builder.append(" \uff1b ");
                                    builder.append(Util.testWriteFile());
                                    builder.append(" \uff1b ");
                                    builder.append(fileInfo);
                                    builder.append(" \uff1b ");
                                    builder.append(BookBrowserFragment.buildRenameLogOf(BookBrowserFragment.this, tempPath, resPath, false));
                                }

                                builder.append("::");
                                BookBrowserFragment.callHandleOpenFail(BookBrowserFragment.this, 9, null, builder.toString());
                                BookBrowserFragment.this.finish();
                            }
                            else {
                                BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                                BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                            }
                        }
                    }
                });
                break;
            }
            case 90069: {
                if(this.bookSession != null && this.layoutCore != null) {
                    // Jumps only when the target differs from the current chapter, then falls
                    // through to 90070.
                    int currentChapter = this.bookSession.getCurrentChapterIndex();
                    int targetChapter = message.arg1;
                    if(currentChapter != targetChapter) {
                        this.layoutCore.onGotoChap(targetChapter);
                    }
                }
                // falls through to sync the chapter index
            }
            case 90070: {
                this.syncReadProgress();
                // If the chapter still differs after syncing, the core is asked to advance a page.
                if(this.bookSession.getCurrentChapterIndex() != message.arg1) {
                    this.layoutCore.onNextPage(0, 0);
                }

                break;
            }
            case 90071: {
                // Fine books skip read-order handling. An order for a different book is ignored.
                if(message.obj != null && this.bookSession != null && !this.bookSession.isFineBook()) {
                    ReadOrder readOrder = (ReadOrder) message.obj;
                    if(readOrder != null) {
                        DownloadInfo downloadInfo = readOrder.downloadInfo;
                        if(downloadInfo != null && downloadInfo.bookId == this.bookSession.getBookItem().mBookID) {
                            // The cache key is bookId and chapterId joined as text. For example,
                            // book 12 and chapter 3 give "123".
                            String key = String.valueOf(readOrder.downloadInfo.bookId) + readOrder.downloadInfo.chapterId;
                            ReadOrder cachedOrder = ReadOrderPresenter.readOrderCache.get(key);
                            if(cachedOrder != null) {
                                ReadOrderPresenter.readOrderCache.remove(cachedOrder);
                                // Keeps preview text already fetched for this chapter, unless that
                                // text is the load-error marker.
                                if(!TextUtils.isEmpty(cachedOrder.mPreReadValue)
                                        && !"fee_preview_load_error".equals(cachedOrder.mPreReadValue)) {
                                    readOrder.mPreReadValue = cachedOrder.mPreReadValue;
                                }
                            }

                            ReadOrderPresenter.readOrderCache.put(String.valueOf(readOrder.downloadInfo.bookId) + readOrder.downloadInfo.chapterId, readOrder);
                            if(readOrder.downloadInfo != null) {
                                ChargingInfo chargingInfo = readOrder.chargingInfo;
                                if(chargingInfo != null && chargingInfo.price > 0.0F) {
                                    // A feeType of 0 means none has been set yet. Only the first
                                    // priced order triggers the -2 refresh.
                                    boolean firstFeeUnit = ((ReadOrderPresenter) this.mPresenter).feeType == 0;
                                    ((ReadOrderPresenter) this.mPresenter).feeType = readOrder.downloadInfo.feeUnit;
                                    if(firstFeeUnit) {
                                        this.refreshReadView(-2);
                                    }
                                }
                            }

                            ChargingInfo chargingInfo = readOrder.chargingInfo;
                            // Free chapters (price 0) skip the preview step. Orders without
                            // charging info still go through it.
                            if(chargingInfo == null || chargingInfo.price != 0.0F) {
                                if(TextUtils.isEmpty(readOrder.mPreReadValue)) {
                                    // With no preview URL the chapter is refreshed right away.
                                    // With a URL, the refresh is left to the preview load.
                                    if(TextUtils.isEmpty(readOrder.downloadInfo.chapterPreReadUrl)) {
                                        ((ReadOrderPresenter) this.mPresenter).useHtmlContent = false;
                                        this.refreshReadView(readOrder.downloadInfo.chapterId);
                                    }
                                    else {
                                        ReadOrderPresenter presenter = (ReadOrderPresenter) this.mPresenter;
                                        presenter.useHtmlContent = true;
                                        presenter.fetchPreReadContent(String.valueOf(readOrder.downloadInfo.bookId), readOrder);
                                    }
                                }
                                else {
                                    ((ReadOrderPresenter) this.mPresenter).useHtmlContent = true;
                                }
                            }
                        }
                    }
                }

                break;
            }
            case 90072: {
                if(this.bookSession != null && !this.bookSession.isFineBook()) {
                    int bookId = message.arg1;
                    if(bookId != this.bookSession.getBookItem().mBookID) {
                        break;
                    }

                    int chapterId = message.arg2;
                    String key = String.valueOf(bookId) + chapterId;
                    ReadOrder cachedOrder = ReadOrderPresenter.readOrderCache.get(key);
                    // A failed preview load is recorded with the marker, so 90071 will not copy it
                    // over a later order. The view is refreshed only when the marker is newly set,
                    // and existing preview text is left alone.
                    if(cachedOrder == null) {
                        ReadOrder errorOrder = new ReadOrder();
                        errorOrder.mPreReadValue = "fee_preview_load_error";
                        ReadOrderPresenter.readOrderCache.put(key, errorOrder);
                        this.refreshReadView(chapterId);
                    }
                    else if(TextUtils.isEmpty(cachedOrder.mPreReadValue)) {
                        cachedOrder.mPreReadValue = "fee_preview_load_error";
                        this.refreshReadView(chapterId);
                    }
                }

                if(this.readMenuBar != null && this.readMenuBar.isShown()) {
                    this.readMenuBar.refreshChapUI();
                }

                break;
            }
            case 90073: {
                try {
                    // message.obj must be an Integer chapter. A bad value is swallowed.
                    if(message.obj != null && this.bookSession != null && !this.bookSession.isFineBook()) {
                        this.refreshReadView((Integer) message.obj);
                    }
                }
                catch(Exception e) {
                    // ignored
                }

                break;
            }
            case 90100: {
                // Set only when no window is showing. 90101 clears it.
                if(!this.mControl.hasShowWindow()) {
                    this.noWindowShown = true;
                }

                break;
            }
            case 90101: {
                this.noWindowShown = false;
                this.updateTtsReturnView(this.ttsTipHidden);
                break;
            }
            case 90102: {
                this.updateTtsReturnView(true);
                TtsManager.showTip(((JNIMessageStrs) message.obj).str1);
                break;
            }
            case 90103: {
                TtsManager.hideTip();
                this.ttsTipHidden = true;
                break;
            }
            case 90104: {
                this.ttsTipHidden = false;
                TtsManager.showTip(((JNIMessageStrs) message.obj).str1);
                break;
            }
            case 99999: {
                if(message.obj == null) {
                    break;
                }

                DownloadTask downloadTask = (DownloadTask) message.obj;
                if(this.allFontWindow != null) {
                    this.allFontWindow.onDownloadStatus(downloadTask);
                }

                // For online books, a finished font download of these types reloads the page so it
                // redraws with the font.
                if(this.isOnlineBook && downloadTask.progress.status == 4) {
                    int type = downloadTask.type;
                    if(type == 10 || type == 7) {
                        this.layoutCore.reloadPage();
                    }
                }

                if(this.mControl.isShowing(900000003)) {
                    ((WindowReadHighlight) this.mControl.getWindow(900000003)).onDownloadStatus(downloadTask);
                }

                if(this.autoTurnController != null) {
                    this.autoTurnController.resumeTtsDownload(downloadTask);
                }

                break;
            }
            case 910036: {
                if(message.obj == null) {
                    break;
                }

                DownloadTask downloadTask = (DownloadTask) message.obj;
                if(this.allFontWindow != null) {
                    this.allFontWindow.onDownloadStatus(downloadTask, true);
                }

                break;
            }
            case 920001: {
                // A silent fee result never notifies the core. silentFee is cleared afterwards, so
                // it applies to one fee result only.
                if(!this.silentFee && message.arg1 == 1) {
                    this.layoutCore.notifyDownLoadChapFinish(true);
                }

                this.refreshReadView(-1);
                this.silentFee = false;
                APP.hideProgressDialog();
                break;
            }
            case 920002: {
                if(this.reopening) {
                    APP.showToast(APP.getString(com.vellelor.iReaderFree.R.string.refresh_tip_error));
                    this.finish();
                }

                break;
            }
            case 920003: {
                if(!this.silentFee) {
                    // The progress dialog is skipped for silent fees.
                    APP.showProgressDialog(StringResources.dealingTip, new OnlineDownloadManager.FeeProgressCancelListener());
                }
                // falls through to refresh the chapter UI
            }
            case 920004: {
                // A fee update for a local book closes the reader.
                if(!this.isOnlineBook) {
                    this.finish();
                    break;
                }

                if(this.readMenuBar != null && this.readMenuBar.isShown()) {
                    this.readMenuBar.refreshChapUI();
                }

                break;
            }
            case 920005: {
                if(!this.isOnlineBook) {
                    if(message.obj != null) {
                        text = String.valueOf(message.obj);
                    }

                    this.handleOpenFail(9, null, "on case MSG.MSG_SERIALIZED_EPUB_CHAPFEE_FEETASK_FAIL::"
                            + (text.length() > 3000 ? text.substring(0, 3000) : text));
                    this.finish();
                }
                else {
                    this.layoutCore.onStopAutoScroll();
                    this.layoutCore.notifyDownLoadChapFinish(false);
                }

                if(this.readMenuBar != null && this.readMenuBar.isShown()) {
                    this.readMenuBar.refreshChapUI();
                }

                break;
            }
            case 920008: {
                this.onFeeOrderUpdated();
                break;
            }
            case 920017: {
                this.showDeleteContentDialog();
                break;
            }
            case 920018: {
                this.handleChapPackFee(message);
                break;
            }
            case 920029: {
                LOG.D("add2", "MSG_READ_DISMISS_ADD_SHELF_WINDOW mControl: " + this.mControl);
                if(this.mControl != null) {
                    this.mControl.dissmiss(900000012);
                }

                break;
            }
            case 920035: {
                // The instanceof check also rejects a null obj before the cast.
                if(message.obj != null && (message.obj instanceof RectF)) {
                    this.showNoteHighlight((RectF) message.obj);
                }

                break;
            }
            case 920036: {
                this.postRefreshPage();
                break;
            }
            case 920040: {
                if(this.lineNoteWindow != null) {
                    this.lineNoteWindow.everNoteLoginState((Boolean) message.obj);
                }

                break;
            }
            default: {
                return super.handleMessage(message);
            }
        }

        return true;
    }
    public boolean isCacheLimitBook;
    /**
     * -1 means no chapter has been recorded yet.
     */
    public int chapIndex = -1;

    public void resetScrollOffset() {
        // The scroll offset is reset to zero only when a session exists.
        if (this.bookSession != null) {
            bookSession.onPageScroll(0.0F, 0.0F);
        }
    }

    /**
     * JNI 回调：获取 token，并在主线程处理返回的信息
     */
    @Override
    public byte[] loadToken(int aChapID, int aBookId) {
        final StringBuilder builder = new StringBuilder();
        byte[] token = DrmTokenTask.getDrmToken(aChapID, aBookId, builder);
        // The token goes back to the native caller right away. The text that DrmTokenTask wrote
        // into builder is applied later on the main thread, because this method can be called off
        // the UI thread.
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BookBrowserFragment.setLastErrorMsg(BookBrowserFragment.this, builder.toString());
            }
        });
        return token;
    }

    /**
     * 设置排版边距
     *
     * @param aLayout
     */
    public void setLayoutPadding(int[] aLayout) {
        // The array is stored as given, not copied. The default is four zeros.
        layoutPadding = aLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9:
                applyReadConfig();
                initTouchListeners();
                bindLayoutCore();
                break;
            case 4096:
                if (resultCode == 0) {
                    TtsManager.setPendingFile(null);
                    // This early return skips the state reset below and also skips
                    // afterActivityResult.
                    if (checkExitOnCancel()) {
                        return;
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getBooleanExtra("downloadWholeBook", false)) {
                        downloadChapPack();// 下载整本章节包
                    }
                    resumeAfterLogin(awaitingTokenLogin, pendingChapterIndex);
                    if (data != null && data.getBooleanExtra("from_login", false)) {
                        reloadCurrentChapter(0, false);
                    }
                    if (chapterMarkWindow != null) {
                        OnlineDownloadManager.getInstance().attachListener(getChapterKey(), getChapPackProgressListener());
                    }
                    showGuideIfNeeded();
                    RefundManager.clearRefundLog(getBookId3());

                    // Fee unit 20 keeps its asset status. Every other fee unit is reset to status
                    // 2, both here in the presenter and on a visible menu bar.
                    if (20 != bookSession.getBookItem().mFeeUnit) {
                        // 重置资产状态
                        mPresenter.assetStatus = 2;
                    }
                    if (readMenuBar != null && readMenuBar.isShown()) {
                        //更新菜单栏资产状态
                        if (20 != bookSession.getBookItem().mFeeUnit) {
                            readMenuBar.setAssetsStatus(2);
                        }
                        // 更新加书架按钮
                        readMenuBar.setAddBkVisible(false);
                    }
                }
                // Whatever the result, the pending token login is dropped: -1 means no pending
                // chapter, and auto-scroll is turned back on.
                awaitingTokenLogin = false;
                pendingChapterIndex = -1;
                isAutoScroll = true;
                break;
            case 8451:
                // A pending exit wins over the login result. The fragment finishes without running
                // afterActivityResult.
                if (isExitPending) {
                    isExitPending = false;
                    finish();
                    return;
                }
                if (Activity.RESULT_OK == resultCode) {
                    onLoginResultOk();
                } else {
                    layoutCore.onStopAutoScroll();
                    onLoginCanceled();
                }
                // On success, message 413 continues the token login. On failure the pending state
                // is cleared, and the reader stays open only for an online book whose page is not
                // ready yet. Both paths return before afterActivityResult.
                if (awaitingTokenLogin) {
                    // JNI token 登录
                    if (Activity.RESULT_OK == resultCode) {
                        getHandler().sendEmptyMessage(413);
                    } else {
                        awaitingTokenLogin = false;
                        pendingChapterIndex = -1;
                        if (!isValviVio() || !isOnlineBook) {
                            finish();
                        }
                    }
                    return;
                }
                break;
            case 8472:
                if (resultCode == 8473 && data != null) {
                    IdeaNote ideaNote = (IdeaNote) data.getSerializableExtra("detailData");
                    int position = data.getIntExtra("originPosition", -1);

                    // A position of -1 means the extra was missing, so nothing is deleted. Only
                    // the first matching handler gets the deletion, in this order: the visible
                    // line-note window, the note bubble, the public bubble, and finally the
                    // session with cloud sync. The page is refreshed in every case.
                    if (position >= 0 && ideaNote != null) {
                        if (lineNoteWindow != null && lineNoteWindow.isShown()) {
                            lineNoteWindow.deleteNoteFromDetail(ideaNote, position);
                        } else if (noteBubble != null) {
                            // 删除没有修改任何东西,不需要重新加载书摘
                            noteBubble.notifyDataDelete(position);
                        } else if (publicNoteBubble != null) {
                            publicNoteBubble.notifyDataDelete(position, ideaNote);
                        } else if (bookSession != null) {
                            bookSession.updateChapterNote(ideaNote);
                            String bookKey = CloudUtils.getBookKey(bookSession.getBookItem());
                            // The deletion is queued for cloud sync only when the book has a
                            // non-empty key.
                            if (!StringUtil.isEmpty(bookKey)) {
                                ArrayList<String> uniList = new ArrayList<>();
                                uniList.add(ideaNote.unique);
                                CloudManager.getInstance().queueItems(2, bookKey, uniList);
                            }
                        }
                    }
                    postRefreshPage();
                } else if (resultCode == 8480 && data != null) {
                    // The current place is saved first so the reader can come back after the jump.
                    // The page index is stored plus one, so index 0 is saved as 1.
                    PositionHistory.getInstance().setAnchor(layoutCore.getPosition(), layoutCore.getPageIndexCur() + 1);
                    String llocatpos = data.getStringExtra("noteJumpToBookPosition");
                    // savedState is replaced even when no jump position was returned.
                    savedState = data.getBundleExtra(Activity_BookBrowser_TXT.noteInfoExtra);
                    if (!TextUtils.isEmpty(llocatpos)) {
                        if (lineNoteWindow != null) {
                            mControl.dismissWithoutAnimation(900000016);//行间笔记
                        }
                        if (noteBubble != null) {
                            mControl.dismissWithoutAnimation(900000013);//弹出的书籍笔记
                        }
                        if (publicNoteBubble != null) {
                            mControl.dismissWithoutAnimation(900000015);//弹出的公开笔记列表
                        }
                        layoutCore.onGotoPosition(llocatpos);
                    }
                } else if (resultCode == 8481) {
                    IdeaNote ideaNote = (IdeaNote) data.getSerializableExtra("detailData");
                    int position = data.getIntExtra("originPosition", -1);
                    if (position >= 0 && ideaNote != null) {
                        if (lineNoteWindow != null && lineNoteWindow.isShown()) {
                            lineNoteWindow.updateNoteFinish(String.valueOf(ideaNote.id), ideaNote.remark, ideaNote.isOpen, true);
                        } else if (noteBubble != null) {
                            noteBubble.notifyDataUpdate(position, ideaNote.remark, ideaNote.isOpen);
                        }
                    }
                }
                break;
            case 8483:
                if (resultCode == 8484) {
                    ReadSettingChangeRecorder changeRecorder = data.getParcelableExtra("KEY_DATA");
                    if (changeRecorder != null) {
                        if (changeRecorder.rowSpaceChanged && changeRecorder.summary != null) {
                            applyReadStyle(changeRecorder.summary);
                        }
                        if (changeRecorder.brightnessFollowSysChanged) {
                            refreshBrightness(true);
                        }
                        if (changeRecorder.volumeTurnPageChanged) {
                            configChanger.enableVolumeKey(ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey);
                        }
                        if (changeRecorder.fullScreenTurnPageChanged) {
                            configChanger.enableFullScreenNextPage(ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage);
                        }
                    }
                }
                break;
            case CODE.CODE_TTS_ACTIVITY:
                if (data != null && data.getStringExtra(TtsPlayerPresenter.CLOSE_WITH_POSITION_KEY) != null) {
                    layoutCore.onGotoPosition(data.getStringExtra(TtsPlayerPresenter.CLOSE_WITH_POSITION_KEY));
                }
                break;
            case 28672:
                if (isExitPending) {
                    isExitPending = false;
                    finish();
                    return;
                }
                if (resultCode == Activity.RESULT_OK) {
                    onLoginResultOk();
                } else {
                    onLoginCanceled();
                }
                break;
            case 17:
            case 18:
                // Config is applied before the core re-reads it, then layout and touch handling
                // are rebuilt, and the content is loaded last.
                applyReadConfig();
                layoutCore.applyConfigChange();
                updateFullscreenBg();
                initTouchListeners();
                contentRoot.requestLayout();
                bindLayoutCore(); // 使之重新layout排版
                break;
            case 8465:
            case 8466:
                // -1 equals Activity.RESULT_OK. Changed content is published. If the content is
                // unchanged and empty, or the editor was cancelled, the highlight made for the
                // note is removed.
                if (resultCode == -1 && data != null) {
                    boolean isContentChanged = !data.getBooleanExtra("publisherNoChange", false);
                    //新发布的内容
                    String content = data.getStringExtra("publisherContent");
                    if (isContentChanged) {
                        String p_id = data.getStringExtra("publisherId");
                        boolean isFollow = data.getBooleanExtra("isPublicNote", false);
                        // Public notes are always turned off on unknown devices.
                        if (NetworkTools.isUnknownDevice()) {
                            isFollow = false;
                        }

                        if (requestCode == 8466) {
                            saveNote(content, isFollow);
                        } else {
                            // 行间笔记
                            if (lineNoteWindow != null && lineNoteWindow.isShown()) {
                                lineNoteWindow.updateNoteFinish(p_id, content, isFollow, false);
                            }
                        }

                        APP.showToast(R.string.release_success);
                    } else if (TextUtils.isEmpty(content)) {
                        //手动清空笔记内容，再点保存就会到这儿
                        if (mPresenter != null && highLight != null && bookId > 0) {
                            // bookId is set to -1 before removal so a later result cannot remove
                            // the same highlight again. The bookId > 0 guard depends on this.
                            bookId = -1;
                            mPresenter.orderChapter(bookSession, highLight);
                        }
                    }
                } else {
                    //点取消到这儿
                    if (mPresenter != null && highLight != null && bookId > 0) {
                        bookId = -1;
                        mPresenter.orderChapter(bookSession, highLight);
                    }
                }

                // Request 8466 always leaves highlight mode, whatever the result was.
                if (requestCode == 8466) {
                    exitHighlight(false);
                }
                break;
            default:
                break;
        }
        updateSystemBar();
    }

    @Override
    public boolean onBackPress() {
        // Back always closes the reader and is always reported as handled.
        finish();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Outside multi-window mode playback is paused. Inside it, at most one floating panel is
        // hidden: the position panel first, otherwise the info panel.
        if (!activity.isInMultiWindow()) {
            pauseIfPlaying();
        } else {
            if (bookPosition != null && bookPosition.isShowing()) {
                bookPosition.hide();
            } else if (bookInfoStore != null && bookInfoStore.isShowing()) {
                bookInfoStore.hide();
            }
        }
        initTouchListeners();
        // These are posted through the handler, so they run only after this method and
        // super.onConfigurationChanged have returned.
        getHandler().sendEmptyMessageDelayed(910038, 100L);

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshWindowState(BookBrowserFragment.this, true);
                updateSystemBar();
            }
        }, 500L);
        if (bookPosition != null) {
            bookPosition.setOffset(0);
        }

        clearHighLight();
        if (readWidget != null) {
            readWidget.onConfigurationChanged(newConfig);
        }
        updateFullscreenBg();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The TTS add-to-shelf flag is cleared on every view creation, including re-creation.
        SPHelperTemp.getInstance().setString("sp_tts_isaddshelf", null);
        activity = (Activity_BookBrowser_TXT) this.getActivity();
        chapterLoaded = false;
        dirty = false;
        fontSize = 0;
        chapterCount = 0;
        dialogMode = -1;
        OpenBookSilentUploader.getInstance().clearLog();

        // A non-null session means the view is being re-created. In that case the arguments are
        // not read again and the existing session is kept.
        if (bookSession == null) {
            Bundle bundle = getArguments();
            savedState = bundle.getBundle(Activity_BookBrowser_TXT.noteInfoExtra);
            bookPath2 = bundle.getString(Activity_BookBrowser_TXT.filePathExtra);
            bookId2 = bundle.getString(Activity_BookBrowser_TXT.bookIdExtra, "");

            int chapId = bundle.getInt(Activity_BookBrowser_TXT.chapIndexExtra, -1);
            boolean isOnlineBook = bundle.getBoolean(Activity_BookBrowser_TXT.onlineReadExtra, false);
            boolean isShelfHide = bundle.getBoolean(Activity_BookBrowser_TXT.shelfHideExtra, false);
            chapterLoaded = bundle.getBoolean(Activity_BookBrowser_TXT.fromWebExtra, false);
            gotoChapterIndex = bundle.getInt(Activity_BookBrowser_TXT.gotoChapterExtra, 0);
            gotoPosition = bundle.getString(Activity_BookBrowser_TXT.readPositionExtra);
            openFrom = bundle.getString(Activity_BookBrowser_TXT.openFromExtra);
            if (null != savedState) {
                isRestoredViewShown = savedState.getBoolean(CONSTANT.INTENT_EXTRA_SHOW_RESTORED_VIEW, false);
            }

            // An empty or missing path clears the pending flag, reports error 5, finishes the
            // activity and returns no view.
            if (bookPath2 == null || "".equals(bookPath2)) {
                Activity_BookBrowser_TXT.sPendingFlag = false;
                this.openFail(5);
                getActivity().finish();
                return null;
            }

            bookSession = BookSession.createBook(bookPath2);
            if (bookSession != null) {
                bookSession.setRestorePosition(chapterLoaded);
                if (bookSession.getBookItem() != null && TextUtils.isEmpty(bookId2)) {
                    bookId2 = String.valueOf(bookSession.getBookItem().mBookID);
                }
            }

            if (bookSession != null && !isOnlineBook) {
                if (chapId >= 0) {
                    // The chapter index from the arguments is used only when sPendingFlag was set.
                    // gotoPosition is used only when no chapter index was given. Online books skip
                    // both.
                    if (Activity_BookBrowser_TXT.sPendingFlag) {
                        String pos = core.createPosition(chapId, 0, false);
                        if (pos != null) {
                            bookSession.setReadPosition(pos);
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(gotoPosition)) {
                        bookSession.setReadPosition(gotoPosition);
                    }
                }
            }

            if ((bookSession != null) && isShelfHide) {
                bookSession.getBookItem().mShelfHide = true;
            }

            // sPendingFlag is one-shot and is cleared after every open attempt that reaches this
            // point.
            Activity_BookBrowser_TXT.sPendingFlag = false;
            // A restored view anchors the saved read position, with -1 as its page index.
            if ((bookSession != null) && (bookSession.getBookItem() != null) && isRestoredViewShown) {
                PositionHistory.getInstance().setAnchor(bookSession.getBookItem().mReadPosition, -1);
            }
        }
        // The reader is always locked to landscape.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        rootView = View.inflate(getActivity(), R.layout.browser_txt, null);
        coverImage = (ImageView) rootView.findViewById(R.id.read_cover);
        Bitmap bitmap = ReadCoverHelper.loadCover(bookId2);
        // A null or recycled cover bitmap hides the cover view instead of showing it.
        if (BitmapUtil.isRecycledOrNull(bitmap)) {
            coverImage.setVisibility(View.GONE);
        } else {
            coverImage.setImageBitmap(bitmap);
            coverImage.setVisibility(View.VISIBLE);
        }

        nightFrame = (NightReadFrameLayout) rootView.findViewById(R.id.brower_txt_id);

        ConfigMgr.getInstance().mBakDBBookOpening = false;
        PluginStateManager.getInstance().setCurrentPlugin("");

        // The trial check runs before the session null check. Both paths finish and return no
        // view.
        if (checkTrialBook()) {
            finish();
            return null;
        }
        if (bookSession == null) {
            APP.showToast(R.string.tip_openbook_fail);
            openFail(4);
            finish();
            return null;
        }

        int cacheLimitBookId = OnlineDownloadManager.getInstance().getCacheLimit();
        // A cache limit of 0 or below means no book is limited.
        if ((cacheLimitBookId > 0) && (cacheLimitBookId == getBookId3())) {
            isCacheLimitBook = true;
        } else {
            isCacheLimitBook = false;
        }

        String readPos = bookSession.getReadPosition();
        if (!StringUtil.isEmpty(readPos)) {
            core.getPositionChapIndex(readPos);
        }
        selectedText = ReadCoverHelper.getFormatName(bookSession.getBookItem().mType);
        bottomVisible = false;
        bookDataSource = new ChapterAdHandler();
        bookDataSource.setBook(bookSession);

        readExceptionDetector = new ReadExceptionDetector();

        DownloadInfo2.getInstance().setStartTime(bookSession.getBookItem().mID);

        // Only on Meizu devices running API 14 to 22 is the navigation bar hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (!TextUtils.isEmpty(Build.BRAND) && "Meizu".equalsIgnoreCase(Build.BRAND)) {
                nightFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }

        // The chapter window's static tab is reset on every open, so a new book starts on the
        // chapter tab.
        WindowChapterMark.gTabIndex = WindowChapterMark.CHAPTER_INDEX;

        // The layout core is built and the book handed to it once the views exist.
        initContentRoot();
        initTouchListeners();
        bindLayoutCore();
        GlobalObserver.getInstance().registerEpubFontSwitchObserver(this);
        configListener = new ConfigChangeListener(this);
        ideaManager = new IdeaManager(bookSession.getBookItem());
        // The session holds the idea manager only weakly. The reference is cleared again in
        // onDestroy.
        bookSession.setListenerRef(new WeakReference<>(ideaManager));
        registerBrightObserver();

        registerChapterListener();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The highlighter is recycled before the layout core is closed.
        super.onDestroy();

        TtsManager.setPendingFile(null);
        if (bookSession != null && bookSession.getBookItem() != null && bookSession.getBookItem().mFile != null) {
            TtsManager.removeCallback(bookSession.getBookItem().mFile);
        }
        PlayerCallbackHolder.getInstance().setCallback(null);
        PageStateStore.getInstance().clearStates();

        GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this);
        if (settingsObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(settingsObserver);
        }
        if (highLighter != null) {
            highLighter.recycle();
        }
        if (layoutCore != null) {
            layoutCore.close();
        }

        if (mControl != null) {
            mControl.clear();
        }

        uploadReadTime();
        // The screen brightness is handed back to the system setting when the reader is destroyed.
        activity.setBrightnessToSystem();

        if (ideaManager != null) {
            // chapIndex is still -1 here if no chapter was ever recorded.
            ideaManager.release(chapIndex);
        }
        ideaManager = null;
        configListener = null;
        if (bookSession != null) {
            bookSession.setListenerRef(null);
        }
        // 清除 PayManager 解析结果
        PayManager.getInstance().clearParams();
    }

    @Override
    public void onEpubFontSwitchRefresh(boolean mIsUseSystemFont) {
        if (null != layoutCore) {
            if (bookSession instanceof ZyEpubBook && bookSession.isFineBook()) {
                layoutCore.setIsMainTextUseSystemFont(mIsUseSystemFont);
            } else {
                layoutCore.setIsMainTextUseSystemFont(mIsUseSystemFont);
            }
        }

        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "font";
        eventMapData.cli_res_type = "font_change";
        ArrayMap<String, String> ext = new ArrayMap<>();
        // "open" is reported when the system font is in use, and "close" otherwise.
        ext.put("type", mIsUseSystemFont ? "open" :"close");
        eventMapData.ext = ext;
        Util.clickEvent(eventMapData);
    }
    public boolean isReady;
    public float lastTouchY;
    public int openMode;
    public boolean hasResumed;
    public boolean isStopped;
    public int lastOrientation = -1;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handlers are tried in a fixed order, and the first one that consumes the key ends
        // dispatch. The audio player is asked only while it is playing.
        if (bookInfoStore != null && bookInfoStore.onKeyDown(keyCode, event)) {
            return true;
        } else if (bookPosition != null && bookPosition.onKeyDown(keyCode, event)) {
            return true;
        } else if (actionMenu != null && actionMenu.canPlay() && actionMenu.handleVolumeKey(keyCode, event)) {
            return true;
        }

        // Back navigation inside the web window takes priority over closing it.
        if (webWindow != null && webWindow.canGoBack()) {
            webWindow.goBack();
            return true;
        }

        if (commonWindow != null && commonWindow.isShown()) {
            CityWindowManager.getInstance().dismiss(CityWindowManager.TYPE_READER, commonWindow);
            return true;
        }
        if (keyListener != null) {
            boolean handled = keyListener.onKey(null, keyCode, event);
            if (handled) {
                return handled;
            }
        }
        // The search key opens the search window only when no other window is showing, and it
        // still falls through to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && !mControl.hasShowWindow()) {
            showSearchWindowWithRecord(false);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up goes to bookPosition first, then to the shared key listener.
        if (bookPosition != null && bookPosition.onKeyUp(keyCode, event)) {
            return true;
        }
        if (keyListener != null) {
            boolean handled = keyListener.onKey(null, keyCode, event);
            if (handled) {
                return handled;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // readExceptionDetector must be non-null here.
        readExceptionDetector.suspend();
        // The flag stays true while paused and is cleared again in onResume.
        autoScrolling = true;
        cancelPendingActions();
        if (layoutCore != null) {
            layoutCore.onSuspendAutoScroll();
        }
        // Reset the scroll offset so resuming starts with no leftover drag; this also saves the
        // read position and progress.
        if (bookSession != null) {
            bookSession.onPageScroll(0.0F, 0.0F);
        }
        ReadTracker.getInstance().pauseTiming();
        refreshWindowState();
        if (ttsController != null) {
            ttsController.pause();
        }
        if (activeTtsPlayer != null) {
            activeTtsPlayer.pause();
        }
    }

    public void enableTtsPageTurn(boolean turn) {
        // TTS page turning is changed only for the file TTS is currently reading. isFirstRender
        // mirrors the flag.
        if (layoutCore == null || !TtsManager.isCurrentFile(getCurrentSelection())) {
            return;
        }
        isFirstRender = turn;
        layoutCore.setEnableTTSPageTurn(turn);
        // Turning page turning back on hides the TTS return view.
        if (turn) {
            updateTtsReturnView(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        // This branch needs bookSession to be non-null whenever layoutCore is.
        if (isOnlineBook && layoutCore != null) {
            if (TtsManager.isCurrentFile(bookSession.getBookItem().mFile)) {
                TtsManager.markCurrentTtsPlay(layoutCore);
                // Coming back from search skips re-enabling TTS page turning once and clears the
                // flag.
                if (!isSearching) {
                    enableTtsPageTurn(true);
                } else {
                    isSearching = false;
                }
            }
            TtsManager.putCallback(bookSession.getBookItem().mFile, ttsListener);
        }
        // readExceptionDetector, contentRoot and rootView must be set by now, because they are used
        // without null checks.
        readExceptionDetector.resume();
        autoScrolling = false;
        syncAutoOrder();
        initDictPlugin();
        if (checkSdcardUnavailable()) {
            return;
        }
        applyReadConfig();
        DownloadInfo2 info = DownloadInfo2.getInstance();
        // For a non-ebk3 download the book record is deleted and the reader closes before the
        // download starts. Nothing after this runs.
        if (info.isTypeOneDownload()) {
            chapterLoaded = false;
            if (!DownloadInfo2.getInstance().isEbk3File()) {
                BookSession.deleteBookRecord(bookSession.getBookItem());
                finish();
                DownloadInfo2.getInstance().startDownload();
                return;
            }
        }

        if (PayManager.getInstance().isRetryPending()) {
            dirty = true;
            if (PayManager.getInstance().hasPendingAutoOrder() && bookSession.getBookItem() != null) {
                bookSession.getBookItem().mAutoOrder = PayManager.getInstance().getAutoOrderMode();
            }
            boolean currentPending = PayManager.getInstance().isCurrentPending();
            String currentExtra = PayManager.getInstance().getCurrentExtra();
            // A pending chapter fee cancels the retry and shows the fee prompt again in place of
            // retrying the payment.
            if (chapFeePending) {
                PayManager.getInstance().cancelPayment();
                OpenBookSilentUploader.getInstance().clearLog();
                OpenBookSilentUploader.getInstance().appendLog("chapFee,onResume,bookId="
                        + bookSession.getBookItem().mBookID + ",chapter=-9527");
                openChapter(bookSession.getBookItem().mBookID, -9527);
            } else {
                // Only when the pending payment belongs to this file is the book marked with
                // download status 3 and given the payment's extra info as its URL.
                if (currentPending && bookSession.getBookItem().mFile.equals(currentExtra)) {
                    bookSession.getBookItem().mDownStatus = 3;
                    bookSession.getBookItem().mDownUrl = PayManager.getInstance().getCurrentExtraInfo();
                }
                PayManager.getInstance().retryPending();
            }
            // A pending payment for this file closes the reader, unless a chapter fee is being
            // shown. Otherwise the chapter fee flag is consumed here.
            if (currentPending && bookSession.getBookItem().mFile.equals(currentExtra) && !chapFeePending) {
                finish();
                return;
            } else {
                chapFeePending = false;
            }
        } else if (BookManager.getInstance().isUpdated()) {
            chapterLoaded = false;
            BookManager.getInstance().setUpdated(false);
            finish();
            return;
        }
        if (OnlineDownloadManager.getInstance().isDispatching()) {
            dirty = true;
            OnlineDownloadManager.getInstance().setDispatching(false);
        }
        syncReadProgress();
        refreshBookState();
        registerTimeBatteryReceiver();
        restoreScreenTimeout();
        contentRoot.setEnabled(true);
        refreshStatus();
        // Auto scroll resumes only while window 900000001 is not showing.
        if (layoutCore != null && mControl != null
                && !mControl.isShowing(900000001)) {
            layoutCore.onResumeAutoScroll();
        }
        if (mControl != null) {
            mControl.setHasWindowListener(windowListener);
        }
        if (Build.VERSION.SDK_INT >= 14 && bookDocument != null
                && !getHandler().hasMessages(910038)
                && contentRoot != null && contentRoot.getTranslationY() != 0) {
            bookDocument.onDragSettle();
        }

        // The pending DRM resume is consumed only once, and it also resets the pending chapter
        // index.
        if (pendingResume) {
            resumeDrmChapter();
            pendingResume = false;
            pendingChapterIndex = -1;
        }
        if (readMenuBar != null && readMenuBar.isShown()) {
            readMenuBar.refreshChapUI();
        }
        // With an active player, TTS resumes only while the layout core is auto scrolling.
        // Otherwise the controller resumes unless TTS is already playing the current selection.
        if (activeTtsPlayer != null) {
            if (layoutCore != null && layoutCore.mIsAutoScrolling) {
                activeTtsPlayer.resume();
            }
        } else {
            if (!TtsManager.isPlayingFile(getCurrentSelection()) && ttsController != null) {
                ttsController.resume();
            }
        }
        boolean isNightMode = ConfigMgr.getInstance().getGeneralConfig().mReadNightMode;
        if (isNightMode) {
            rootView.invalidate();
        }
        updateSystemBar();
        if (isOnlineBook && !isMenuShowing()) {
            dismissBubble();
        }
        addMenuFloatView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable, including Errors, closes the host activity instead of continuing with
        // partly registered observers.
        try {
            registerTimeBatteryReceiver();
            initHighLighter();
        } catch (Throwable e) {
            getActivity().finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The position is saved on stop only when the app has left the foreground, and only for
        // online books.
        if (!APP.sIsFontground) {
            if (layoutCore != null && isOnlineBook) {
                savePosition(true);
            }
        }
    }

    public final void setReadProgress(int pageIndex) {
        bookSession.prepareChapter(pageIndex);
    }

    public void showReadMenu() {
        // The menu opens only on an opened book while the read-center guide is not showing.
        if ((layoutCore != null && layoutCore.isBookOpened())
                && !(autoTurnController != null && autoTurnController.isShowing())) {
            cancelPendingActions();
            // The same call toggles the menu: if it can close, it closes and nothing is opened.
            if (mControl.canCloseMenu()) {
                mControl.dissmiss(900000000);
                return;
            }
            if (!mControl.canOpenMenu()) {
                if (!mControl.isShowing(900000004)) {
                    return;
                }
                mControl.dissmiss(900000004);
            }
            SystemBarUtil.openNavigationBar(this.getActivity());
            // Read now so the posted task uses the immersive state from when the menu was asked
            // for. Immersive mode gets a 100 ms delay, otherwise 0.
            final boolean immersive = isImmersiveRead();
            // 沉浸式功能开启时延迟
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The menu state can change during the delay, so the close/open checks are
                    // repeated here and not trusted from before posting.
                    if (getWindowControl3(BookBrowserFragment.this).canCloseMenu()) {
                        getWindowControlForNote(BookBrowserFragment.this).dissmiss(900000000);
                    } else {
                        if (!getControlForMenu(BookBrowserFragment.this).canOpenMenu()) {
                            if (!getControlForBubble(BookBrowserFragment.this).isShowing(900000004)) {
                                return;
                            }
                            getWindowControl(BookBrowserFragment.this).dissmiss(900000004);
                        }
                        WindowReadMenuBar readMenuBar = getReadMenuBar(BookBrowserFragment.this);

                        // Take the slider state from the previous menu bar before it is replaced,
                        // so the new bar opens at the same position. Without a previous bar, all
                        // three stay 0.
                        int maxValue = 0;
                        int minValue = 0;
                        int progress = 0;
                        if (readMenuBar != null) {
                            maxValue = getReadMenuBar(BookBrowserFragment.this).mMaxValue;
                            minValue = getReadMenuBar(BookBrowserFragment.this).mMinValue;
                            progress = getReadMenuBar(BookBrowserFragment.this).mCurProgress;
                        }

                        int size = configChanger.getRenderConfig().getFontSize();
                        setReadMenuBar(BookBrowserFragment.this, new WindowReadMenuBar(getActivity(),
                                layoutCore,
                                bookSession,
                                size,
                                ((ReadOrderPresenter) getPresenter3(BookBrowserFragment.this)).assetStatus,
                                ((ReadOrderPresenter) getPresenter3(BookBrowserFragment.this)).commonMessage));

                        getReadMenuBar(BookBrowserFragment.this).setProgress(maxValue, minValue, progress);
                        getReadMenuBar(BookBrowserFragment.this).isImmersive = immersive;
                        getReadMenuBar(BookBrowserFragment.this).setStatusBar(getTintManager(BookBrowserFragment.this));
                        // Night mode is detected by the theme name prefix.
                        nightMode = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
                        // When the system bar is hidden during reading, the menu forces it on and
                        // pads its header by MENU_HEAD_HEI to clear it.
                        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                            SystemBarUtil.setSystemBarEnabled(getTintManager(BookBrowserFragment.this), true);
                            getBrowserActivity(BookBrowserFragment.this).showSystemStatusBar();
                            getReadMenuBar(BookBrowserFragment.this).setBarPadding(IMenu.MENU_HEAD_HEI);
                            refreshMenuUI();
                        }
                        getReadMenuBar(BookBrowserFragment.this).setHeaderMenuListener(getMenuBarListener(BookBrowserFragment.this));
                        getReadMenuBar(BookBrowserFragment.this).setChapterListener(getViewScrollListener(BookBrowserFragment.this));
                        getReadMenuBar(BookBrowserFragment.this).setBrightListener(getReadSettingListener(BookBrowserFragment.this));
                        getReadMenuBar(BookBrowserFragment.this).setSettingStyleListener(getReadMenuListener(BookBrowserFragment.this));
                        getReadMenuBar(BookBrowserFragment.this).setListenerWindowStatus(getListenerWindowStatus(BookBrowserFragment.this));
                        getReadMenuBar(BookBrowserFragment.this).setFontLisener(getFontChangeListenerOf(BookBrowserFragment.this));
                        getReadMenuBar(BookBrowserFragment.this).setIWindowMenu(getWindowMenu(BookBrowserFragment.this));
                        getReadMenuBar(BookBrowserFragment.this).setAddBkVisible(!isSkipOpenErrorReport(BookBrowserFragment.this) && !layoutCore.isHtmlFeePageCur());
                        getReadMenuBar(BookBrowserFragment.this).setRestoredPositionListener(stateListener);
                        getWindowControl(BookBrowserFragment.this).show(900000000, getReadMenuBar(BookBrowserFragment.this));
                        ReadLogCollector.attachTouchMonitor(getReadMenuBar(BookBrowserFragment.this).getHeaderMoreView(), ReadTracker.getInstance());
                        setNavigationCallback(BookBrowserFragment.this, new JNINavigationCallback() {
                            @Override
                            public void onNavigationSuccess() {
                                if (getReadMenuBar(BookBrowserFragment.this) != null) {
                                    getReadMenuBar(BookBrowserFragment.this).onChangeDivideStatus(bookSession.hasPrevChapter(), bookSession.hasNextChapter(), false);
                                }
                                if (layoutCore != null) {
                                    PositionHistory.getInstance().onScroll(
                                            layoutCore.getPosition());
                                    PositionHistory.getInstance().record(
                                            layoutCore.getPageIndexCur(),
                                            layoutCore.getPosition());
                                    if (getReadMenuBar(BookBrowserFragment.this) != null) {
                                        // The last page index is the page count minus one.
                                        getReadMenuBar(BookBrowserFragment.this).showLastProgressIndex(false, layoutCore.getPageIndexCur(), layoutCore.getBookPageCount() - 1, true);
                                    }
                                    PositionHistory.getInstance().checkAnchor(layoutCore.getPosition());
                                }
                            }
                        });
                        BrightnessLogger.trackClick(BookBrowserFragment.this, getChapterKey(), "a_buy", "购买");
                    }
                }
            }, immersive ? 100L : 0L);
        }
    }

    public void onMenuClick(View view) {
    }

    private void refreshPageViews() {
    }

    private void releaseResources() {
    }

    private void initBottomViews() {
    }

    private void jumpToChapter(int lastIndex) {
        layoutCore.onGotoChap(lastIndex);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindow) {
        super.onMultiWindowModeChanged(isInMultiWindow);
        if (bookPosition != null && bookPosition.isShowing()) {
            bookPosition.dismiss();
        }
        if (bookInfoStore != null && bookInfoStore.isShowing()) {
            bookInfoStore.dismiss();
        }
        onMultiWindowChanged();
        if (readWidget != null) {
            readWidget.onCustomMultiWindowChanged(isInMultiWindow);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Exits launched from landscape ask the target to skip its exit animation.
        // startActivityForResult does the same.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        intent.putExtra("disable_exit_anim", landscape);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        intent.putExtra("disable_exit_anim", landscape);
        super.startActivityForResult(intent, requestCode);
    }

    private void openWebLink(String url) {
        // url is the delete-content dialog's choice: "confirm", "cancel" or "unshow".
        EventTracker.trackClick(this, getChapterKey(), url, url);
    }

    private void prepareViews() {
    }

    private void prepareListeners() {
    }

    private final void onStatusMessage(JNIMessageStrs statusMsg, int top, int bottom) {
    }

    private void savePosition(boolean bNeedPageXml) {
        BookItem item = bookSession.getBookItem();
        item.mReadPosition = layoutCore.getPosition();
        item.mLastDate = System.currentTimeMillis();
        if (bNeedPageXml) {
            item.mLastPageTitle = getCurrentChapterName();
        }
        DBAdapter.getInstance().updateBook(item);
    }

    @Override
    public String getEventPageName() {
        return "书籍阅读页";
    }

    private void syncReadProgress() {
        if (layoutCore != null && bookSession != null) {
            bookSession.setReadPosition(layoutCore.getPosition());
        }
    }

    @Override
    public String onLoadInformationIdeaCountEvent(int chapIndex,
                                                  float startPercent,
                                                  int endChapIndex,
                                                  float endPercent) {
        // When the range spans two chapters, the end fraction becomes 1.0 so the count runs to the
        // end of the starting chapter. queryChapIndex stays chapIndex either way. For example, (4,
        // 0.3F, 5, 0.2F) queries getPercentIdeaCount(5, 0.3F, 1.0F).
        float toPercent = endPercent;
        int queryChapIndex = chapIndex;
        if (chapIndex != endChapIndex) {
            toPercent = 1.0F;
            queryChapIndex = chapIndex;
        }
        // Each early exit reports "0" rather than an empty string, so the caller always gets a
        // number.
        if (layoutCore.mIsAutoScrolling) {
            return "0";
        }
        if (TeenagerModeManager.getInstance().isTeenagerMode()) {
            return "0";
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowPublicNote) {
            return "0";
        }
        int count = 0;
        try {
            // The chapter is passed one-based here. If the query throws, count stays 0 and "0" is
            // returned.
            count = ideaManager.getPercentIdeaCount(queryChapIndex + 1, startPercent, toPercent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(count);
    }

    @Override
    public void onPageEventChange(int type, int eventTypeId, int chapIndex,
                                  int componentPos, int eventArg) {
        // Only the first show event for the pending TTS book starts the voice. Clearing the
        // pending file keeps later show events from doing it again.
        if (type == JNIEventCallback.EventType.EventTypeShow.value && TtsManager.isPendingFile(bookId2)) {
            TtsManager.setPendingFile(null);
            VoicePlayer.getInstance().onPageShown();
            TtsManager.setVoiceName(layoutCore.getPosition());
        }
    }

    public void showDeleteContentDialog() {
        // The dialog appears at most once per fragment, only when this book's preference flag is
        // set, and only with an ActivityBase host, which the dialog controller comes from.
        if (deleteDialogShown || !TmpBookPrefs.getInstance().getBoolean("chapter_content_delete_dialog" + getBookId3(), false) || getActivity() == null || !(getActivity() instanceof ActivityBase)) {
            return;
        }
        // Only epub books that are not fine books get this dialog.
        if (bookSession instanceof ZyEpubBook && !bookSession.isFineBook()) {
            deleteDialogShown = true;
            final AlertDialogController controller = ((ActivityBase) getActivity()).getAlertDialogController();
            final ViewGroup view = (ViewGroup) View.inflate(getActivity(), com.vellelor.iReaderFree.R.layout.delete_content_check, null);
            Util.applyAlertDialogCenterMargin(view);
            ((TextView) view.findViewById(com.vellelor.iReaderFree.R.id.delete_content_show)).setText(com.vellelor.iReaderFree.R.string.read_chap_error_delete_content);
            final CheckBox checkBox = (CheckBox) view.findViewById(com.vellelor.iReaderFree.R.id.delete_source_checkbox);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkBox.isChecked()) {
                        openWebLinkFor(BookBrowserFragment.this, "unshow");
                    }
                }
            });
            view.findViewById(com.vellelor.iReaderFree.R.id.checkbox_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports "unshow" before toggling, so the report fires when the box goes from
                    // unchecked to checked, the same as a direct tap on it.
                    if (!checkBox.isChecked()) {
                        openWebLinkFor(BookBrowserFragment.this, "unshow");
                    }
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            controller.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object tag) {
                    // Button 1 does nothing. Button 11 confirms and deletes content. Any other
                    // button counts as cancel.
                    if (which == 1) {
                        return;
                    }
                    if (which == 11) {
                        BookBrowserFragment.this.finish();
                        // The reader closes first, then the .zycp chapter files in the book's
                        // directory are removed.
                        File file = new File(PATH.getValviVioBookDir(getBookId3()));
                        if (file.isDirectory()) {
                            File[] listFiles = file.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) {
                                    if (TextUtils.isEmpty(name) || !name.endsWith(".zycp")) {
                                        return false;
                                    }
                                    return true;
                                }
                            });
                            for (File chapterFile : listFiles) {
                                chapterFile.delete();
                                if (file.isFile() && file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                        // The flag is cleared after deleting, so the dialog is not offered again
                        // for this book.
                        TmpBookPrefs.getInstance().removeValue("chapter_content_delete_dialog" + getBookId3());
                        openWebLinkFor(BookBrowserFragment.this, "confirm");
                    } else {
                        // On cancel, the flag is cleared only if the user ticked the box.
                        // Otherwise the dialog can show again.
                        if (checkBox.isChecked()) {
                            TmpBookPrefs.getInstance().removeValue("chapter_content_delete_dialog" + getBookId3());
                        }
                        openWebLinkFor(BookBrowserFragment.this, "cancel");
                    }
                }
            });
            controller.showDialogSingle(getActivity(), view, APP.getString(com.vellelor.iReaderFree.R.string.ask_tital),
                    APP.getString(com.vellelor.iReaderFree.R.string.btn_cancel), "", APP.getString(com.vellelor.iReaderFree.R.string.btn_ok), false, true);
        }
    }
    public int lastIndex = -1;

    public class FragmentGestureListener extends GestureDetector.SimpleOnGestureListener {
        public FragmentGestureListener() {
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector can deliver a null start event, and then nothing is forwarded.
            if (e1 == null || e2 == null) {
                return false;
            }
            // The read-exception detector sees every scroll, whether or not the layout core consumes it.
            getReadExceptionDetector(BookBrowserFragment.this).onFirstTouch(e1, e2, distanceX, distanceY);
            if (layoutCore.onScroll((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(), distanceX, distanceY)) {
                return true;
            }
            // A vertical drag the page does not take pulls the bookmark slider.
            if (Math.abs(e2.getY() - e1.getY()) > Math.abs(e2.getX() - e1.getX())) {
                bookDocument.onDragMove((int) e1.getX(), (int) -distanceY, e2.getY() - e1.getY());
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            if (layoutCore.onFliping((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(), velocityX, velocityY)) {
                return true;
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        public void onLongPress(MotionEvent e) {
            if (e == null) {
                return;
            }
            // The default long-press handling runs only when the layout core declines the press.
            if (!layoutCore.onLongPress((int) e.getX(), (int) e.getY())) {
                super.onLongPress(e);
            }
        }

        public boolean onSingleTapUp(MotionEvent e) {
            if (e == null) {
                return false;
            }
            getReadExceptionDetector(BookBrowserFragment.this).onSecondTouch(e);
            // While pages turn by themselves, a tap shows the auto-scroll panel.
            if (layoutCore.mIsAutoScrolling) {
                startAutoScroll();
                return true;
            }
            if (layoutCore.onSingleTap((int) e.getX(), (int) e.getY())) {
                return true;
            }
            return super.onSingleTapUp(e);
        }
    }

    public class FragmentTouchDetector extends GestureDetector {


        public FragmentTouchDetector(OnGestureListener listener) {
            super(BookBrowserFragment.this.getActivity(), listener);
        }

        public boolean onTouchEvent(MotionEvent event) {
            if (event == null) {
                return false;
            }
            // A non-negative strong note id means a note is emphasised. The window state is
            // refreshed on every touch until it drops below zero.
            if (HighLighter.sNoteIdForStrong >= 0) {
                BookBrowserFragment.refreshWindowState(BookBrowserFragment.this, true);
            }
            // While the note guide is showing, the touch only dismisses it and is consumed, so
            // neither the layout core nor the gesture detector sees it.
            if (BookBrowserFragment.getAutoTurnController(BookBrowserFragment.this) != null && BookBrowserFragment.getAutoTurnController(BookBrowserFragment.this).isShowing()) {
                BookBrowserFragment.getAutoTurnController(BookBrowserFragment.this).dismissGuide();
                return true;
            }
            int action = Util.getJNIMotionEventAction(event);
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Coordinates shifted by the content root's offset, passed to the layout core beside the raw ones
            int offsetX;
            int offsetY;
            // Below API level 14 no shift is applied, so both coordinate pairs are identical.
            if (Build.VERSION.SDK_INT >= 14) {
                offsetX = (int) (((float) x) + BookBrowserFragment.getTranslationOf(BookBrowserFragment.this, BookBrowserFragment.this.contentRoot, true));
                offsetY = (int) (((float) y) + BookBrowserFragment.getTranslationOf(BookBrowserFragment.this, BookBrowserFragment.this.contentRoot, false));
            } else {
                offsetX = x;
                offsetY = y;
            }
            // The layout core gets first refusal, before gesture recognition. A consumed event
            // never reaches the detector or the after-hook.
            boolean handled = layoutCore.onTouchEventBeforeGST(x, y, offsetX, offsetY, action);
            if (handled) {
                return true;
            }
            // An exception from the detector is logged and swallowed, leaving handled false so the
            // after-hook still runs.
            try {
                handled = super.onTouchEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (handled) {
                return true;
            }
            // Runs only when neither the layout core nor the detector consumed the event, and the
            // event is still reported as unhandled.
            layoutCore.onTouchEventAfterGST(x, y, offsetX, offsetY, action);
            return false;
        }
    }

    // Reflective access to the hidden buttonBrightness field of WindowManager.LayoutParams
    public static class ButtonBrightnessHelper {
        public static Field buttonBrightnessField;

        /**
         * The field is looked up once and cached. On lookup failure it stays null and the method
         * returns false.
         */
        public static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e2) {
                e2.printStackTrace();
            }
            return false;
        }

        /**
         * Does nothing until initButtonBrightnessField has found the field. Reflection errors are
         * logged, not thrown.
         */
        public static void setButtonBrightness(WindowManager.LayoutParams attr, float brightness) {
            Field field = buttonBrightnessField;
            if (field == null) {
                return;
            }
            try {
                field.setFloat(attr, brightness);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            }
        }
    }

    public JNIAdItem onLoadPageAdItem(int first, int second, int third, int fourth, RectF firstRect, RectF secondRect, int type, boolean flag) {
        return null;
    }

    public boolean startNewActivityWhenJumpPage() {
        return true;
    }

    public JNIHtmlItem onLoadFeeHtml(int index) {
        return null;
    }

    public JNIHtmlItem onLoadPageAdHtml(int first, int second, RectF firstRect, RectF secondRect, int type, boolean flag) {
        return null;
    }

    public JNIHtmlItem onLoadPagePatchHtml(int first, int second, boolean firstFlag, boolean secondFlag) {
        return null;
    }

    public void onNightChanged() {
    }

    public static boolean isLayoutOpened(BookBrowserFragment fragment) {
        return fragment.layoutCore != null && fragment.layoutCore.isBookOpened();
    }

    private boolean needAddToShelf() {
        return !addedToShelf && bookSession != null && bookSession.isTempBook();
    }

    // The add-to-shelf dialog's "add" button: the temporary book gets its shelf record.
    private void handleAddShelfDialog() {
        DBAdapter.getInstance().insertBook(bookSession.getBookItem());
    }

    // finish() stopped at the add-to-shelf dialog; it is asked only once and the reader then closes.
    private void onShelfDialogResult(boolean added) {
        addShelfPrompted = true;
        addedToShelf |= added;
        finish();
    }

    public boolean isNavigationHidden() {
        // Vertical layout keeps the reader in portrait and leaves the notch padding alone.
        return bookSession != null && bookSession.isVerticalLayout();
    }

    private boolean canStartTts() {
        return TtsManager.isPendingFile(bookId2);
    }

    // Drops a tap that is still waiting (message 8000) for a possible second tap.
    private void cancelPendingActions() {
        getHandler().removeMessages(8000);
    }

    // The fee page was left without buying: a book that never opened is closed.
    private boolean checkExitOnCancel() {
        if (!isLayoutOpened(this)) {
            finish();
            return true;
        }
        return false;
    }

    // A trial epub without a book id cannot be bought, so it is not opened.
    private boolean checkTrialBook() {
        return bookSession != null && bookSession.isTrailEpub() && ReadCoverHelper.isZeroType(getBookId3());
    }

    private void clearKeepScreenOn() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void closePendingPopup() {
        if (bookPosition != null && bookPosition.isShowing()) {
            bookPosition.hide();
        }
    }

    private void closeReadMenu() {
        mControl.dissmiss(900000000);
    }

    // Note bubble (900000013) and public note list (900000015).
    private void dismissBubble() {
        mControl.dissmiss(900000013);
        mControl.dissmiss(900000015);
    }

    // The engine needs a chapter that is not on disk yet; it hears back through message 111.
    private void downloadChapter(int bookId, int chapterIndex) {
        chapDownloadCount++;
        OnlineDownloadManager.getInstance().downloadChapter(bookId, chapterIndex + 1, null);
    }

    private void handleRefund() {
        RefundManager.clearRefundLog(getBookId3());
    }

    private boolean hasCatalogUpdate() {
        return bookSession.getChapterCount() > layoutCore.getCatalogCount();
    }

    private void hideFloatViews() {
        closePendingPopup();
        if (bookInfoStore != null && bookInfoStore.isShowing()) {
            bookInfoStore.hide();
        }
    }

    // A back press with the read menu open closes the menu instead of the reader.
    private boolean interceptFinish() {
        if (mControl != null && mControl.isShowing(900000000)) {
            mControl.dissmiss(900000000);
            return true;
        }
        return false;
    }

    private void onBookOpenStart() {
        isBookLoading = true;
    }

    private void onBookOpenFail() {
        openFail(layoutCore.getOpenError().code);
        getHandler().sendEmptyMessage(405);
    }

    private void onLoadChapter(boolean finished) {
        isBookLoading = !finished;
    }

    private void onLayoutPageUpdate(int chapter, int page) {
        chapIndex = chapter;
        pageIndex = page;
    }

    private void onFeeOrderUpdated() {
        refreshReadView(-1);
    }

    private void onHighlightExit() {
        enableTtsPageTurn(true);
    }

    private void onLoginResultOk() {
        resumeDrmChapter();
    }

    private void onLoginCanceled() {
        if (!isLayoutOpened(this)) {
            finish();
        }
    }

    private void onReachBookStart() {
        APP.showToast(com.vellelor.iReaderFree.R.string.read_pre_Chap_frist);
    }

    private void turnPageByKey(int direction) {
        if (direction < 0) {
            layoutCore.onPrevPage();
        } else {
            layoutCore.onNextPage();
        }
    }

    private void refreshMenuUI() {
        if (readMenuBar != null && readMenuBar.isShown()) {
            readMenuBar.refreshChapUI();
        }
    }

    // Work that set dirty while the reader was away is shown on return.
    private void refreshBookState() {
        if (dirty) {
            dirty = false;
            refreshReadView(-2);
        }
    }

    private void refreshStatus() {
        layoutCore.onRefreshInfobar();
    }

    // chapIndex is 1-based, 0 means the current chapter.
    private void reloadCurrentChapter(int chapIndex, boolean refreshFee) {
        if (chapIndex > 0) {
            layoutCore.reloadChapterByCatalogIndex(chapIndex - 1);
        }
        layoutCore.reloadChapter();
        if (refreshFee) {
            refreshReadView(-1);
        }
    }

    private void resumeAfterLogin(boolean tokenLogin, int chapIndex) {
        if (tokenLogin && chapIndex >= 0) {
            awaitingTokenLogin = false;
            openChapterWithDrm(getBookId3(), chapIndex, true);
        }
    }

    private void updateBookmarkState(boolean refresh) {
        highLighter.setBookMarks(bookSession.getBookMarks());
        if (refresh) {
            postRefreshPage();
        }
    }

    private void updateChapterSelection() {
        if (chapterPanel != null) {
            chapterPanel.refresh();
        }
    }

    // type is the position in the error report list, text the passage selected by the user.
    private void trackErrorReport(int type, String text) {
        EventTracker.trackClick(this, getChapterKey(), "a_error_report_" + type, text);
    }

    private void updateSerialChapter(int chapter, int version) {
        layoutCore.setNetMaxChapterIndex(chapter);
        refreshMenuUI();
    }

    private void updateSerialChapterRange(int chapter, int version, boolean reload) {
        updateSerialChapter(chapter, version);
        if (reload) {
            refreshReadView(chapter);
        }
    }

    private void uploadReadTime() {
        if (ttsController != null) {
            ttsController.flush();
        }
    }

    public static ReadOrderPresenter getPresenter4(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static ReadOrderPresenter getPresenter5(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static ReadOrderPresenter getPresenter6(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static ReadOrderPresenter getPresenter7(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static ReadOrderPresenter getPresenter8(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static ReadOrderPresenter getPresenter9(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static ReadOrderPresenter getPresenterState(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static ReadOrderPresenter getPresenterForState(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    // Confirmed in the VIP buy dialog: the chapter is ordered like a paid one.
    public void buyBookWithVip(int chapIndex) {
        OnlineDownloadManager.getInstance().orderChapter(getBookId3(), chapIndex, null, false);
    }

    public void handleBackPressed() {
        handleBackKey();
    }

    public void onLayoutChanged(View contentView) {
        updateFullscreenBg();
    }

    // TTS downloaded a chapter again after a hash failure; the reader shows the new copy.
    public void onChapterRecached() {
        refreshCurrentChapter();
    }

    public int getPageNumber() {
        return bookSession.getPageIndex();
    }

    public void setFeeState(int state) {
        isFeeShown = state != 0;
    }

    // Asks before buying; confirming (event 11) opens the fee page.
    public void showFeeDialog(final boolean fromFeeInfo, String message, String title) {
        isFeeShown = true;
        APP.showDialog(title, message, new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object params) {
                isFeeShown = false;
                if (event == 11) {
                    openFeePage(fromFeeInfo ? 1 : 0);
                }
            }
        }, null);
    }
}
