package com.torbedor.iReader.read.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.View.box.NightReadFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.fee.RefundManager;
import com.torbedor.iReader.core.valviVio.bean.DrmResultInfo;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.Config_Read_Summary;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.bean.TTSSaveBean;
import com.torbedor.iReader.read.Tts.ui.view.TTSReturnToTTSView;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowAllFont;
import com.torbedor.iReader.ui.window.WindowChapterMark;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowReadMenuBar;
import com.torbedor.iReader.ui.window.WindowReadNoteBubble;

import app.reader.notes.BookSession;
import app.reader.notes.ZyEpubBook;
import app.bookshelf2.BookUtils;
import app.bookshelf2.ReadBookIds;
import callback.CallbackTask;
import callback.DownloadCallback;
import counter.ReadCounter;
import app.reader.ReadCoverHelper;
import guide.GuidePopManager;
import guideconfig.GuideManager;
import app.history.PositionHistory;
import idea.BaseIdeaController;
import idea.IdeaManager;
import idea.IdeaSyncer;
import reader.listener.FontChangeListener;
import reader.overlay.BookInfoStore;
import reader.overlay.BookMarkSlider;
import reader.overlay.BookPosition;
import reader.overlay.ChapterAdHandler;
import app.presenter.ReadOrderPresenter;
import report.ReportEvent;
import app.valvivio.ConfigManager;
import app.valvivio.DrmTokenTask;
import app.valvivio.OnlineDownloadManager;
import app.log.ReportLimiter;
import track.EventTracker;
import tts2.TtsManager;
import app.observable.TtsUtils;
import upload.EpubFileChecker;
import upload.OpenBookSilentUploader;
import app.util.StringUtil;

import java.io.InputStream;

public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter> implements GlobalObserver.EpubFontSwitchObserver,
        JNIEventCallback, JNITokenLoader {
    public IReadWidget readWidget;
    public ChapterAdHandler bookDataSource;
    public JNIDividePageCallback dividePageCallback;
    public WindowAllFont allFontWindow;
    public BookViewContentRoot contentRoot;
    public BookPosition bookPosition;
    public BookInfoStore bookInfoStore;
    public NightReadFrameLayout nightFrame;
    public WindowChapterMark chapterMarkWindow;
    public String gotoPosition;
    public BookMarkSlider bookDocument;
    public TTSReturnToTTSView ttsReturnView;
    public BookSession bookSession;
    public GuidePopManager autoTurnController;
    public WindowReadNoteBubble noteBubble;
    public GalleryManager galleryManager;
    public Bundle savedState;
    public boolean paused;
    public boolean fullScreen;
    public int pageIndex;
    public ImageView coverImage;
    public boolean bottomVisible;
    public int chapterIndex2;
    public boolean isRestoredViewShown;
    public Rect selectionRect;
    public String bookPath2;
    public BookHighLight highLight;
    public WindowReadMenuBar readMenuBar;
    public long bookId;
    public IdeaManager ideaManager;
    public boolean menuShown;
    public ConfigChangeListener configListener;
    public boolean nightMode;
    public String bookKey;
    public boolean chapterLocked;
    public int dialogMode;
    public String bookId2;
    public boolean selecting;
    public boolean autoScrolling;
    public boolean isOnlineBook;
    public LayoutCore layoutCore;
    public boolean reopenPending;
    public ConfigChanger configChanger;
    public int openErrorCount;
    public boolean drmPending;
    public HighLighter highLighter;
    public int chapterErrorCount;
    public String lastErrorMsg;
    public Searcher searcher;
    public Activity_BookBrowser_TXT activity;
    public int lastChapterIndex = -1;
    public int lastPageIndex = -1;
    public Time currentTime = new Time();
    public boolean isFinishing = false;
    public MotionEvent downEvent2 = null;
    public MotionEvent downEvent = null;
    public MotionEvent upEvent = null;
    public ReadCounter openResult = new ReadCounter();
    public boolean isAutoScroll = true;
    public int currentChapterIndex = -1;
    public boolean chapFeePending = false;
    public boolean awaitingTokenLogin = false;
    public int pendingChapterIndex = -1;
    /**
     * Clears refreshPending only after the refresh has run, so the flag stays true while a refresh
     * is still queued.
     */
    public Runnable refreshPageRunnable = new Runnable() {
        @Override
        public void run() {
            BookBrowserFragment.this.layoutCore.onRefreshPage(true);
            BookBrowserFragment.this.refreshPending = false;
        }
    };
    public boolean refreshPending = false;

    public static void setBookmarkVisible(BookBrowserFragment fragment, boolean value) {
        fragment.exitHighlightMode(value);
    }

    public static Bundle setSavedState(BookBrowserFragment fragment, Bundle state) {
        fragment.savedState = state;
        return state;
    }

    public static void callUpdateReaderState(BookBrowserFragment fragment) {
        fragment.updateReaderState();
    }

    public static ListenerWindowStatus getListenerWindowStatus(BookBrowserFragment fragment) {
        return fragment.listenerWindowStatus;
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
        handleOpenError(drm ? 4 : 1);
        finish();
    }

    private void pauseIfPlaying() {
        if (bookPosition != null && bookPosition.isPlaying())
            bookPosition.pause();
    }

    public static ChapterAdHandler getNoteManager2(BookBrowserFragment fragment) {
        return fragment.bookDataSource;
    }

    public static void callRestoreState(BookBrowserFragment fragment, Bundle bundle) {
        fragment.restoreState(bundle);
    }

    public static void callApplyReadStyle(BookBrowserFragment fragment, Config_Read_Summary summary) {
        fragment.applyReadStyle(summary);
    }

    public static FontChangeListener getPageNavigator(BookBrowserFragment fragment) {
        return fragment.fontChangeListener;
    }

    private void closeWindow(int flag) {
        dismissWindow(flag, true);
    }

    private final void closeBookView() {
        activity.closeBookView();
    }

    /**
     * Before the page is ready, offline books simply finish opening, and online books retry the
     * pending chapter's token with a fresh upload log. A ready page only needs message 410.
     */
    private void resumeDrmChapter() {
        if (isPageNotReady()) {
            if (!isOnlineBook) {
                onBookOpened();
            } else {
                OpenBookSilentUploader.getInstance().clearLog();
                OpenBookSilentUploader.getInstance().appendLog("chapFee,resumeDrm,bookId=" + getBookId2() + ",chapter=" + pendingChapterIndex);
                openChapterWithDrm(getBookId2(), pendingChapterIndex, true);
            }
        } else {
            getHandler().sendEmptyMessage(410);
        }
    }

    public static WindowControl getWindowControl5(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static void showBookMessage(BookBrowserFragment fragment, String text) {
        fragment.showNoteBubbles(text);
    }

    public static void callRefreshReadView(BookBrowserFragment fragment) {
        fragment.refreshReadView();
    }

    public static IWindowMenu getWindowMenu(BookBrowserFragment fragment) {
        return fragment.windowMenu;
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
        activity.onBookOpened();
        reopenPending = false;
        drmPending = false;
        // 同步加载目录
        if (isPageNotReady()) {
            if (bookSession.isFineBook()) {
                if (loadCatalog()) {
                    refreshCatalog();
                    layoutCore.setCatalogStatus(((ZyEpubBook) bookSession).isReadyForChapters());
                    if (bookSession.getBookItem() != null)
                        bookSession.getBookItem().mBookOverStatus = ((ZyEpubBook) bookSession).isReadyForChapters() ? 1 : 0;
                }
            }
        } else if (bookSession.getBookItem() != null && bookSession.getBookItem().mBookOverStatus == 1) {
            layoutCore.setCatalogStatus(true);
        }

        if (!isPageNotReady()) {
            if (bookSession.isFineBook()) {
                refreshCatalog();
            }
        }

        boolean isBookOpenSuccess = bookSession.supportsOpenPosition();

        // A zero-type book that cannot be opened ends with error 4 before fee, name or error-code
        // handling runs.
        if (ReadCoverHelper.isZeroType(getBookId2()) && !isBookOpenSuccess) {
            handleOpenError(4);
            finish();
            return;
        }

        // Message 90056 is cancelled only on a successful open; on failure it stays queued.
        if (isBookOpenSuccess && getHandler() != null)
            getHandler().removeMessages(90056);

        // A positive fee unit from the download manager overrides the item's value. The presenter
        // always takes the item's value afterwards, so 0 or below keeps the stored unit.
        int feeUnit = OnlineDownloadManager.getInstance().getFeeUnitOf(getBookId2());
        if (feeUnit > 0) {
            if (bookSession.getBookItem().mFeeUnit != feeUnit) bookSession.getBookItem().mFeeUnit = feeUnit;
        }
        mPresenter.feeType = bookSession.getBookItem().mFeeUnit;

        String orderName = OnlineDownloadManager.getInstance().getBookDisplayName(getBookId2());
        // The display name replaces the item name only when it is non-empty and differs.
        if (!TextUtils.isEmpty(orderName) && !orderName.equals(bookSession.getBookItem().mName)) {
            bookSession.getBookItem().mName = orderName;
        }

        // Engine open failed. While the page is not ready, codes 601, 603, 607–610 and 613 keep
        // the reader alive behind a progress dialog and return without finishing. 601/603 count
        // toward openErrorCount, 610 toward chapterErrorCount, and 613 also sets reopenPending.
        if (!isBookOpenSuccess) {
            //打开引擎失败
            if (isPageNotReady()) {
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
                            if (!isTtsBoundState(BookBrowserFragment.this)) {
                                setSilentOpen(BookBrowserFragment.this, true);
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
                finishOpenWithError(9, null, "on onJNIEventBookOpenSuccess -- getOpenError=" + code + "::");
            }
            finish();
            return;
        }


        // Non-fine books load their catalog only after the success check. Fine books were handled
        // above.
        if (isPageNotReady() && !bookSession.isFineBook()) {
            //加载目录
            if (loadCatalog()) {
                refreshCatalog();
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
                readWidget.initDataManager(String.valueOf(bookSession.getBookItem().mBookID), getBookFilePath());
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

        galleryManager = new GalleryManager(activity, layoutCore);

        requestRelatedGroups();
        requestChapterShare();
        // Start position precedence: an explicit chapter first, then gotoPosition, then the TTS
        // position. chapterIndex2 is one-based with 0 meaning unset, so 3 opens chapter 2 at
        // offset 0.
        if (chapterIndex2 != 0) {
            layoutCore.onGotoPosition(core.createPosition(chapterIndex2 - 1, 0, false));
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
        initMenuDialog();
        RefundManager.clearRefundLog(getBookId2());

        initReadViews();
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
        if (!ReadCoverHelper.isZeroType(getBookId2())) {
            EventTracker.track(getChapterKey(), 24, getChapterPath());
        }
    }

    public static ListDialogHelper getListDialogHelper(BookBrowserFragment fragment) {
        return fragment.mListDialogHelper;
    }

    public static void callUpdateGuideState(BookBrowserFragment fragment) {
        fragment.updateGuideState();
    }

    public static void callUpdateBottomBar(BookBrowserFragment fragment, boolean value) {
        fragment.updateBottomBar(value);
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
        setDefaultHighlightColor(type, true);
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
        fragment.handleReadEvent(type, value);
    }

    public static void callRefreshChapterMarks(BookBrowserFragment fragment) {
        fragment.refreshChapterMarks();
    }

    public static void callScheduleAutoRefresh(BookBrowserFragment fragment, long delay) {
        fragment.scheduleAutoRefresh(delay);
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
                        setTtsReturnShown(BookBrowserFragment.this, true);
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
        setDefaultHighlightColor(flag, backkey);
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
                    setSilentOpen(BookBrowserFragment.this, true);
                    super.onCancel(tag);
                }
            }, null);
        }

        if (ReadCoverHelper.isZeroType(getBookId2()) && !isOnlineBook) {
            hideProgressDialog();
            handleOpenError(4);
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
            handleOpenError(6);
            getHandler().sendEmptyMessage(405);
            return;
        }

        boolean isLock;

        // Before the first page is ready, a chapter counts as locked when dialogMode already
        // equals it. dialogMode is set to the chapter index after a successful token fetch, so a
        // second token request for the same chapter is refused with error 8 instead of fetching
        // again.
        if (isPageNotReady()) {
            isLock = dialogMode == cChapIndex;
        } else {
            isLock = chapterLocked;
        }

        if (isLock) {
            hideProgressDialog();
            handleOpenError(8);
            getHandler().sendEmptyMessage(405);

            // Open failures are reported only for epub files. Online books go through the silent
            // uploader; others go through the rate-limited report.
            if (EpubFileChecker.isEpubFile(bookPath2)) {
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("book_id", String.valueOf(cBookId));
                params.put("bookPath", bookPath2);

                ZLError error;
                if (isPageNotReady()) {
                    error = layoutCore.getLastError();
                    params.put("serialized_epub_mark", String.valueOf(1));
                    params.put("chapter_id", String.valueOf(cChapIndex));
                } else {
                    error = layoutCore.getOpenError();
                }

                if (error != null) {
                    params.put("scene_reason_code", String.valueOf(error.code));
                    String detail = error.toString();
                    params.put("error_msg", isPageNotReady() ? "getLastError=" + detail + " ; getOpenError=" + (layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString()) + " ; " + lastErrorMsg : detail);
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
                            // The chapter is recorded in dialogMode before relayout or refresh. A
                            // repeat token request for the same chapter while the page is still
                            // not ready is then treated as locked.
                            if (callIsPageNotReady(BookBrowserFragment.this)) {
                                setDialogMode(BookBrowserFragment.this, cChapIndex);
                                if (isTtsBoundState(BookBrowserFragment.this)) {
                                    setTextX1(BookBrowserFragment.this, "onJNIEventDRMTokenInner,chapterId=" + cChapIndex);
                                    callRelayoutPages(BookBrowserFragment.this, cBookId, cChapIndex, true);
                                } else {
                                    callRefreshLayout(BookBrowserFragment.this);
                                }
                            } else {
                                updateDrmState(BookBrowserFragment.this, true);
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
                            handleDrmResult(BookBrowserFragment.this, errorInfo);
                        } else {
                            showDrmError(BookBrowserFragment.this, code, errorInfo.msg);
                            getHandler().sendEmptyMessage(405);

                            if (!isSilentOpen(BookBrowserFragment.this) &&
                                    EpubFileChecker.isEpubFile(bookPath2) &&
                                    errorInfo.code != -9527 &&
                                    errorInfo.code != 20706 &&
                                    errorInfo.code != 20707 &&
                                    errorInfo.code != 20704) {
                                ArrayMap<String, String> params = new ArrayMap<>();
                                params.put("book_id", getChapterKey());

                                if (callIsPageNotReady(BookBrowserFragment.this)) {
                                    params.put("serialized_epub_mark", String.valueOf(1));
                                    params.put("chapter_id", String.valueOf(cChapIndex));
                                }

                                params.put("bookPath", bookPath2);
                                params.put("scene_reason_code", String.valueOf(errorInfo.code));

                                params.put("error_msg", errorInfo.msg);
                                params.put("scene_reason", String.valueOf(2));
                                // 区分听书中获取token与阅读器内获取token两个场景
                                params.put("isOpenBook", isTtsBoundState(BookBrowserFragment.this) ? "0" : "1");
                                if (isTtsBoundState(BookBrowserFragment.this))
                                    OpenBookSilentUploader.getInstance().postUpload(params);
                                else ReportLimiter.report(ReportEvent.OPEN_BOOK, params);
                            }
                        }
                    }
                }
            });
        }
    }
}
