package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.model.ScaleNote;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.JNIHandler;
import com.torbedor.iReader.JNI.controler.MainView;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.View.box.NightReadFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cloud3.vo.CRestoreRsp;
import com.torbedor.iReader.core.fee.RefundManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowAllFont;
import com.torbedor.iReader.ui.window.WindowChapterMark;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowGravity;
import com.torbedor.iReader.ui.window.WindowLineNote;
import com.torbedor.iReader.ui.window.WindowPageTurnMode;
import com.torbedor.iReader.ui.window.WindowReadMenuBar;

import tts2.TtsManager;
import java.util.ArrayList;

import app.presenter.ReadOrderPresenter;

import http.HttpRequest;
import http.RequestManager;

import app.util.InfoBarMetrics;

import reader.overlay.BookMarkSlider;
import reader.overlay.BookPosition;
import reader.ReadDelegate;
import reader.ReadHelper;
import reader.ReadPopup;
import reader.ReadTipWindow;

import readlog.ReadLogListener;
import app.reader.notes.BookSession;
import book.OnlineBookSession;
import overlay.ReadOverlay;
import idea.IdeaManager;
import plugin.PluginHelper;
import app.valvivio.ChapPackDownloadTask;
import app.valvivio.OnlineDownloadManager;
import callback.DownloadCallback;
import reader.popup.PairCallback;
import app.history.PositionHistory;
import tracker.ReadTracker;
import stats.ReadStats;
import app.permission.PermissionUtils;

public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter>
        implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader {

    public boolean addShelfPrompted;
    public ReadDelegate readDelegate;
    public AbsWindow activeWindow;
    public View.OnKeyListener keyListener;
    public JNIDividePageCallback dividePageCallback;
    public JNINavigationCallback navigationCallback;
    public WindowAllFont allFontWindow;
    public WindowPageTurnMode pageTurnModeWindow;
    public ReadHelper readHelper;
    public BookViewContentRoot contentRoot;
    public BookPosition bookPosition;
    public ReadLogListener mTtsPlayer;
    public ReadPopup readPopup;
    public ReadTipWindow readTipWindow;
    public NightReadFrameLayout nightFrame;
    public boolean addedToShelf;
    public WindowChapterMark chapterMarkWindow;
    public WindowLineNote lineNoteWindow;
    public BookMarkSlider bookDocument;
    public BookSession bookSession;
    public ReadOverlay readOverlay;
    public boolean chapterLoaded;
    public CRestoreRsp restoreResponse;
    public SystemBarTintManager statusBarTint;
    public boolean refunded;
    public boolean openedTemporarily;
    public boolean openedExternally;
    public boolean fullScreen;
    public boolean dirty;
    public Rect mVisibleRect;
    public BookHighLight highLight;
    public WindowReadMenuBar readMenuBar;
    public IdeaManager ideaManager;
    public boolean bookmarkVisible;
    public boolean forceFinish;
    public boolean autoScrolling;
    public String bookId;
    public PluginHelper pluginHelper;
    public LayoutCore layoutCore;
    public float touchDownY;
    public ConfigChanger configChanger;
    public int layoutWidth;
    public HighLighter highLighter;
    public Searcher searcher;
    public Activity_BookBrowser_TXT activity;
    public boolean feePageOpened;
    public View rootView;
    public int lastChapterIndex = -1;
    public MotionEvent downEvent = null;
    public MotionEvent lastEvent = null;
    public boolean menuPending = false;
    public boolean finishing = false;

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

    private final void openChapter(int chapterIndex, int pageIndex) {
        openChapter(chapterIndex, pageIndex, false);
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
                if (canInteract(BookBrowserFragment.this)) {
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
                        updateHighlight(BookBrowserFragment.this, index, (BookHighLight) first);
                    } else {
                        PositionHistory h = PositionHistory.getInstance();
                        h.setAnchor(layoutCore.getPosition(), layoutCore.getPageIndexCur() + 1);
                        notifyIndex(BookBrowserFragment.this, 900000016);
                        layoutCore.onGotoPosition(((BookHighLight) first).positionS);
                    }
                } else {
                    notifyIndex(BookBrowserFragment.this, 900000016);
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

    private void initTtsPlayer() {
        // Created lazily, once, and only after layoutCore exists.
        if (mTtsPlayer == null && layoutCore != null) {
            mTtsPlayer = new ReadLogListener(3, getBookIdInt(),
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
            if (mVisibleRect != null) {
                TwoPointF pf = new TwoPointF();
                pf.mPoint1 = new PointF(mVisibleRect.left, mVisibleRect.top);
                pf.mPoint2 = new PointF(mVisibleRect.right, mVisibleRect.bottom);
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
        // The tip is shown only when no popup, position view or tip window is present.
        if (readPopup == null && bookPosition == null && readTipWindow == null) {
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
            setupSearchListener();
        }

        // Fine books follow the user's EPUB font switch; all other books always use the system
        // font for main text.
        if (bookSession.isFineBook()) {
            layoutCore.setIsMainTextUseSystemFont(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        } else {
            layoutCore.setIsMainTextUseSystemFont(true);
        }

        contentRoot.setSizeListener((width, height) -> {
            setBookmarkVisible(BookBrowserFragment.this, false);
            // The lambda's width and height are compared with the stored page and chapter values.
            // The relayout and surface change happen only when both are positive and at least one
            // differs.
            if ((getCurrentPage(BookBrowserFragment.this) != width || getChapterIndex(BookBrowserFragment.this) != height)
                    && width > 0 && height > 0) {
                setCurrentPageIndex(BookBrowserFragment.this, width);
                setChapterIndex(BookBrowserFragment.this, height);

                BookBrowserFragment.refreshPageLayout(BookBrowserFragment.this);
                onContentSizeChanged(BookBrowserFragment.this);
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
        return String.valueOf(getBookIdInt());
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
                && !((OnlineBookSession) bookSession).isChapterNeedBuy(chapterId - 1); chapterId++) {
        }
        // By here chapterId is 1-based and isChapterNeedBuy takes chapterId - 1. For example, if
        // the current index is 4, the search starts at chapter 5 and stops at the first chapter
        // needing purchase, or when chapterId reaches getChapterCount(). The cast means this
        // method expects an OnlineBookSession.
        feePageOpened = true;
        String feeUrl = URL.URL_PACKORDER + "?bookId=" + bookId + "&chapterId=" + chapterId + "&source=read_page";
        RequestManager.getInstance().setRequest(pendingRequest);
        intent.putExtra("feeUrl", feeUrl);
        // Request code 4096 identifies the fee page result when it comes back to this fragment.
        startActivityForResult(intent, 4096);
        Util.overridePendingTransition(getActivity(), com.vellelor.iReaderFree.R.anim.slide_in_bottom_500, 0);
    }

    public boolean shouldPromptAddShelf() {
        return !addShelfPrompted && isPromptAllowed();
    }

    public void refreshCurrentChapter() {
        try {
            // parseInt throws on a non-numeric bookId; the catch only logs it. When a hash failure
            // is reported, the failed chapter is reloaded and the failure state is reset.
            if (TtsManager.getInstance() != null && TtsManager.getInstance().isHashFailed(Integer.parseInt(bookId))
                    && layoutCore != null) {
                layoutCore.reloadChapterByCatalogIndex(TtsManager.getInstance().failedChapterIndex);
                layoutCore.reloadChapter();
                LOG.D("aboutHashFail", "\u5237\u65b0\u4e86\u9605\u8bfb\u9875\uff1a" + TtsManager.getInstance().failedChapterIndex);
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
        if (event.getAction() == KeyEvent.ACTION_DOWN && mControl.isShowing(900000000) && canCloseMenuByBack()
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
            onTouchDown();
        }
        // On ACTION_UP a pending message 8000 is removed and its click is handled immediately, so
        // it does not fire later as well.
        if (event.getAction() == MotionEvent.ACTION_UP && getHandler() != null && getHandler().hasMessages(8000)) {
            getHandler().removeMessages(8000);
            handlePendingClick();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void finish() {
        // Guards against re-entry once finishing has been set.
        if (finishing) {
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
            boolean defaultOpen = mPresenter != null && mPresenter.openFrom == 0;
            // Only temporary books not yet added to the shelf are handled here, and an external
            // open counts only when the presenter's openFrom is 0. An existing shelf record is
            // deleted; otherwise the add-to-shelf dialog is shown once and finish stops there, so
            // it must be called again after the dialog.
            if (!addedToShelf && isTempBook && (!openedExternally || defaultOpen)) {
                if (bookItem != null) {
                    shelfItem = DBAdapter.getInstance().queryBookIDWithoutPath(bookItem.mBookID, bookItem.mFile);
                }
                if (shelfItem != null) {
                    DBAdapter.getInstance().deleteBook(shelfItem.mID);
                } else if (!ConfigMgr.getInstance().mBakDBBookOpening && !addShelfPrompted) {
                    showAddShelfDialog();
                    return;
                }
            }
            // isRefund stays true only when RefundManager reports a refund for this book, and
            // exitReader receives that result.
            if (RefundManager.isRefund(getBookIdInt())) {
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
        return "id=" + bookId;
    }

    @Override
    public WindowControl getWindowControl() {
        return mControl;
    }
}
