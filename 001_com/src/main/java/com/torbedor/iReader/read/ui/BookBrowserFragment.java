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
import tracking.EventTracker;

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
                if (themeIds.contains(BookBrowserFragment.getCurrentThemeId(fragmentRef.get()))) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                }
            }
        }
    }

    public static final int MODE_CATALOG = 1;
    public static final int MODE_SCROLL = 2;
    public static final int MODE_BOOKMARK = 3;
    /**
     * -1 means no book id has been recorded yet. It is static, so it is shared by every instance
     * of this fragment.
     */
    public static long lastBookId = -1L;
    public IReadWidget readWidget;
    public boolean autoScrollPending;
    public ConfigChanger mConfigChanger;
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
    public int chapterIndex;
    public int chapterCount;
    public BookInfoStore bookInfoStore;
    /**
     * Four padding values, all zero until layout sets them.
     */
    public int[] layoutPadding = new int[]{0, 0, 0, 0};
    public DictPlugin dictPlugin;
    public IdeaManager ideaManager;
    public AudioPlayerController audioPlayerController;
    public GalleryManager galleryManager;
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
            // Both handled items close the menu bar and navigation bar first. Other ids do
            // nothing.
            switch (itemForm.mId) {
                case 20:
                    if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null) {
                        BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).close();
                    }
                    SystemBarUtil.closeNavigationBar(getActivity());
                    BookBrowserFragment.setNavigationBarShown(BookBrowserFragment.this, false);
                    break;
                case 23:
                    if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null) {
                        BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).close();
                    }
                    SystemBarUtil.closeNavigationBar(getActivity());
                    // Passes -1L rather than a real bookmark id.
                    BookBrowserFragment.gotoBookmark(BookBrowserFragment.this, -1L);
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
    public List<String> dialogItems;
    public int dialogMode;
    public String bookKey;
    public WindowWebView webWindow;
    public ForegroundListener foregroundListener;
    public ReadLogListener ttsActionPlayer;
    public Runnable pendingRunnable;
    public boolean guideShown;
    public boolean isFullScreen;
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
    public Activity_BookBrowser_TXT mActivity;
    public WindowAllFont allFontWindow;
    public View.OnKeyListener keyListener;
    public SystemBarTintManager mTintManager;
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
    public ChapterAdHandler chapterAdHandler;
    public boolean layoutReady;
    public boolean webWindowShown;
    public boolean themeChanged;
    public String pendingPosition;
    public boolean menuShown;
    public boolean pageTurning;
    public boolean layoutChanged = false;
    public int screenWidth;
    public int screenHeight;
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
                    && !BookBrowserFragment.getDialogWindowControl(BookBrowserFragment.this).isShowing(800000000)) {
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(BookBrowserFragment.getSystemBarTintManager(BookBrowserFragment.this), false);
                    BookBrowserFragment.getBookActivity(BookBrowserFragment.this).hideSystemStatusBar();
                }
                // The navigation bar stays as it is while the menu window with this id is open.
                if (!BookBrowserFragment.getMenuWindowControl(BookBrowserFragment.this).isShowing(900000001)) {
                    SystemBarUtil.closeNavigationBar(getActivity());
                }
                // The flag is cleared before logging, so one brightness session logs one event
                // when the window closes.
                if (BookBrowserFragment.isBrightnessAdjusting(BookBrowserFragment.this)) {
                    BookBrowserFragment.setBrightnessChanging(BookBrowserFragment.this, false);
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
                PayManager.getInstance().logEvent("CLI_bkmu1001", "ReadMenu");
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
            String path2 = layoutCore.getPosition();
            bookSession.setBookPath(path2);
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
            mConfigChanger.brightnessTo(bright / 100.0f);
            if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null) {
                BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).invalidate();
            }
            // Marks an adjustment so windowCloseListener logs the brightness when the window
            // closes.
            BookBrowserFragment.setBrightnessChanging(BookBrowserFragment.this, true);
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
                BookBrowserFragment.applyNightTheme(BookBrowserFragment.this);
                BookBrowserFragment.refreshAfterRestore(BookBrowserFragment.this);
                return;
            }
            // All other themes are applied later through the posted runnable, so summary is read
            // after this call returns and must stay final.
            BookBrowserFragment.postRunnable(BookBrowserFragment.this, new Runnable() {

                @Override
                public void run() {
                    // "theme_user" skips every theme and night-mode change below. The view is
                    // still refreshed and theme listeners are still notified.
                    if (!summary.file
                            .equalsIgnoreCase("theme_user")) {
                        BookBrowserFragment.setFontSwitched(BookBrowserFragment.this, false);
                        if (BookBrowserFragment.getHighLighter(BookBrowserFragment.this) != null) {
                            BookBrowserFragment.getHighLighter(BookBrowserFragment.this)
                                    .setNightMode(BookBrowserFragment.isNightMode(BookBrowserFragment.this));
                        }
                        // Night mode is set before themeTo, so the new theme is applied with the
                        // current night state.
                        mConfigChanger.enableNightMode(BookBrowserFragment.isNightMode(BookBrowserFragment.this),
                                bookSession.isFineBook());
                        mConfigChanger.themeTo(summary.file);
                        if (summary.file.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(summary.file);
                            //也记录普通的夜间模式
                            ConfigMgr.getInstance().getGeneralConfig().changeReadNight(true);
                        } else {
                            //改成非夜间模式
                            BookBrowserFragment.applyNightTheme(BookBrowserFragment.this);
                            // Leaving night mode stores the read config's theme as the general
                            // style, then clears the night flag.
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeReadNight(false);
                        }
                    }
                    BookBrowserFragment.this.refreshReadView(-2);
                    ThemeManager2.getInstance().notifyThemeChanged(true);//主题切换
                    BookBrowserFragment.onThemeApplied(BookBrowserFragment.this);

                }
            });
        }

    };
    public FontChangeListener fontChangeListener = new FontChangeListener() {
        @Override
        public void onChangeFont(String path) {
            BookBrowserFragment.onFontChanged(BookBrowserFragment.this);
        }

        @Override
        public void onChangeFontSize(int size) {
            // The highlighter gets the changer again after each size change. It is used here
            // without a null check.
            mConfigChanger.sizeTo(size);
            BookBrowserFragment.getHighLighter(BookBrowserFragment.this).setConfigChanger(mConfigChanger);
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

        @Override
        public void onDismiss() {
            BookBrowserFragment.refreshLayout2(BookBrowserFragment.this);
        }


        @Override
        public void onChangeConfig(final Config_Read_Summary summary,
                                   int flag) {
            // Unlike onSummaryChange, this path has no null check here, so a null summary reaches
            // applyConfigSummary.
            BookBrowserFragment.applyConfigSummary(BookBrowserFragment.this, summary);
        }
    };

}
