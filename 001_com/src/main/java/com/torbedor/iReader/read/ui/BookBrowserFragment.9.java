package com.torbedor.iReader.read.ui;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.View.box.NightReadFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.valviVio.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.valviVio.bean.DrmResultInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.ui.view.TTSDoubleClickTipsView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.model.PublicNoteInfo;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.BottomMenuDialogHelper;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowPublicNoteBubble;
import com.torbedor.iReader.ui.window.WindowReadMenuBar;

import app.reader.notes.BookSession;
import app.reader.notes.ZyEpubBook;
import callback.CallbackTask;
import callback.DownloadCallback;
import control.ReadController;
import read.file.ValviVioUtils;
import helper.ReadHelper;
import java.util.List;
import app.reader.util.ActivityTracker;
import app.reader.util.ForegroundListener;
import reader.listener.ReadMenuListener;
import reader.listener.ReadSettingListener;
import reader.listener.ViewScrollListener;
import log.FeeLogger;
import order.OrderSettings;
import reader.overlay.AudioPlayerController;
import guide.GuidePopManager;
import overlay.ReaderPanel;
import app.presenter.ReadOrderPresenter;
import app.valvivio.ConfigManager;
import app.valvivio.OnlineDownloadManager;
import state.ReadStateListener;
import tts2.TtsManager;
import app.util.StringUtil;

/**
 * Reading screen fragment. It reacts to layout-engine events, supplies tokens to the engine and
 * follows EPUB font switches. Many fields are public and paired with static accessors so other
 * classes can reach its state.
 */
public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter> implements GlobalObserver.EpubFontSwitchObserver,
        JNIEventCallback, JNITokenLoader {
    public boolean isMenuOpened;
    public boolean isSingleButtonDialog;
    public JNIDividePageCallback dividePageCallback;
    public GuidePopManager guidePopManager;
    public ReadStateListener readStateListener;
    public ReadStateListener autoReadStateListener;
    public AudioPlayerController actionMenu;
    public ContentObserver settingsObserver;
    public NightReadFrameLayout nightFrame;
    public TTSDoubleClickTipsView ttsDoubleClickTips;
    public Runnable pendingRunnable;
    public ReaderPanel readerPanel;
    public BookSession bookSession;
    public ForegroundListener bookRelateController;
    public ReadController readController;
    public GalleryManager galleryManager;
    public WindowPublicNoteBubble publicNoteBubble;
    public boolean autoScrollPending;
    public Bundle savedBundle;
    public int savedPageIndex;
    public boolean isViewCreated;
    public List<String> dialogItems;
    public BottomMenuDialogHelper bottomMenuHelper;
    public int screenOrientation;
    public float touchDownY;
    public ImageView snapshotView;
    public int readMode;
    public boolean dialogShowing;
    public Rect visibleRect;
    public String bookPath;
    public boolean addShelfPrompted;
    public BookHighLight bookHighLight;
    public WindowReadMenuBar readMenuBar;
    public ReadHelper readHelper;
    public BookOpener bookOpener;
    public String chapterTitle;
    public String openSource;
    public boolean stateChanged;
    public boolean stateSaved;
    public boolean isOnlineBook;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public HighLighter highLighter;
    public Searcher searcher;
    public Activity_BookBrowser_TXT bookActivity;
    public boolean autoDownloadChapPack;
    /**
     * -1 stands for "no value yet" until the first page or chapter index is recorded.
     */
    public int lastPageIndex = -1;
    public int lastChapterIndex = -1;
    public Time currentTime = new Time();
    public boolean isFinishing = false;
    public MotionEvent startMotionEvent = null;
    public MotionEvent endMotionEvent = null;
    public boolean isAutoScroll = true;
    public int lastTouchIndex = -1;
    /**
     * Set when a chapter order is started from the DRM dialog. handleBackKey clears it together
     * with pendingChapterIndex.
     */
    public boolean awaitingTokenLogin = false;
    /**
     * Holds the DRM chapter id while an order is pending. It is reset to -1 whenever the back key
     * abandons the order.
     */
    public int pendingChapterIndex = -1;
    public boolean useTwoPage = false;
    public boolean isRestoredViewShown = false;
    /**
     * Runs once per coalesced batch. It clears refreshPending after the refresh so the next
     * postRefreshPage schedules a new one.
     */
    public Runnable refreshPageRunnable = new Runnable() {
        @Override
        public void run() {
            BookBrowserFragment.this.layoutCore.onRefreshPage(true);
            BookBrowserFragment.this.refreshPending = false;
        }
    };
    public boolean refreshPending = false;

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
        if (isPageNotReady()) {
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
                                        if (BookBrowserFragment.canInteract(BookBrowserFragment.this)) {
                                            ConfigManager.getInstance().cancelTask(taskIdStep1);
                                        }
                                        BookBrowserFragment.exitReading(BookBrowserFragment.this);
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
        if (refreshPending) {
            return;
        }
        refreshPending = true;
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

    public static FragmentPresenter getFragmentPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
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
            if (!isPageNotReady() || !isOnlineBook) {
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
                setTopWindowShown(BookBrowserFragment.this, true);
                // Only on the first render after returning to the foreground: if TTS is reading
                // this same file elsewhere, jump to its position.
                if (BookBrowserFragment.isFirstRender(BookBrowserFragment.this)) {
                    if (TtsManager.isSpeakingFile(bookSession.getBookItem().mFile)) {
                        // 图书跳转
                        if (layoutCore != null && !TextUtils.isEmpty(TtsManager.currentPosition())
                                && !layoutCore.isPositionInCurPage(TtsManager.currentPosition())) {
                            layoutCore.onGotoPosition(TtsManager.currentPosition());
                            setTtsPositionSynced(BookBrowserFragment.this, true);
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
        if (isPageNotReady()) {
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
                feeInfo.bookId = getBookId2();
                feeInfo.bookName = getBookName();
                feeInfo.startIndex = start + 1;// 以后台下标习惯

                String url = URL.URL_EBK3_KEY_DOWNLOAD + getChapterKey();
                url = URL.appendURLParam(url);
                OnlineDownloadManager.getInstance().dispatchChapPackDownload(1, url, feeInfo, getDownloadCallback(), getProgressListener());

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
        return fragment.viewScrollListener;
    }

    /**
     * 小说系统下载补充数据
     */
    private void handleChapPackFee(Message msg) {
        if (isPageNotReady()) {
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
                    OnlineDownloadManager.getInstance().dispatchChapPackDownload(1, "", chapPackFeeInfo, getDownloadCallback(), getProgressListener());
                }
            }
        }
    }

    /**
     * A new controller is created on every call, replacing any earlier one. When playback stops,
     * the book source is cleared.
     */
    private final void showNoteMenu(JNIMessageStrs reflection, Rect rect) {
        actionMenu = new AudioPlayerController(this.getActivity(), nightFrame, bookSession);
        actionMenu.setListener(new AudioPlayerController.PlaybackListener() {
            @Override
            public void onStopped() {
                setBookSource(BookBrowserFragment.this, null);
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

    public static WindowControl getWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static void invokeUpdateStatusBarTheme(BookBrowserFragment fragment) {
        fragment.updateStatusBarTheme();
    }

    public static ReadSettingListener getReadSettingListener(BookBrowserFragment fragment) {
        return fragment.readSettingListener;
    }

    /**
     * Two paths. While the page is not ready and the book is set to auto order, the chapter is
     * ordered silently. Otherwise a dialog is shown whose buttons depend on drmInfo.mStatus.
     */
    private void handleDrmErrorNeedBuy(final DrmResultInfo drmInfo) {
        APP.hideProgressDialog();
        if (isPageNotReady() && OrderSettings.isAutoOrder(drmInfo.bookId)) {
            DownloadCallback callback = new DownloadCallback() {
                @Override
                public void update(CallbackTask task, boolean success, Object data) {
                    APP.hideProgressDialog();
                    if (success) {
                        if (!BookBrowserFragment.isTtsBoundState(BookBrowserFragment.this)) {
                            BookBrowserFragment.refreshLayout(BookBrowserFragment.this);
                        } else {
                            BookSession session = BookBrowserFragment.this.bookSession;
                            if (session != null && session.getBookItem() != null) {
                                BookBrowserFragment fragment = BookBrowserFragment.this;
                                BookBrowserFragment.reloadChapter(fragment, fragment.bookSession.getBookItem().mBookID,
                                        drmInfo.chapterId, true);
                            } else {
                                BookBrowserFragment.recordState(BookBrowserFragment.this,
                                        "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder");
                                BookBrowserFragment.relayoutPages(BookBrowserFragment.this, drmInfo.bookId,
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
            FeeLogger.getInstance().log("chapFee,handleDrmErrorNeedBuy,isAutoOrder,bookId=" + drmInfo.bookId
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
                        if (BookBrowserFragment.canInteract(BookBrowserFragment.this)) {
                            // The read position is kept unchanged if createPosition yields null.
                            String position = core.createPosition(0, 0, false);
                            if (position != null) {
                                BookBrowserFragment.this.bookSession.setReadPosition(position);
                            }
                            BookBrowserFragment.refreshLayout(BookBrowserFragment.this);
                        } else if (BookBrowserFragment.this.bookSession.getBookType() == 5) {
                            BookBrowserFragment.getBookActivity(BookBrowserFragment.this).reopenBook(
                                    BookBrowserFragment.this.bookSession.getBookItem().mBookID,
                                    BookBrowserFragment.this.bookPath);
                        }
                        return;
                    }
                }
                if (iEvent == 13) {
                    return;
                }
                // Event 11 before the book is ready to display starts an order or free reading.
                // With no network (-1), the page note is updated and nothing is ordered.
                if (iEvent == 11 && !BookBrowserFragment.isReadyToDisplay(BookBrowserFragment.this)) {
                    // no network available
                    if (Device.getNetType() == -1) {
                        BookBrowserFragment.updatePageNote(BookBrowserFragment.this, 10);
                        if (!BookBrowserFragment.canInteract(BookBrowserFragment.this)
                                || !BookBrowserFragment.isTtsBoundState(BookBrowserFragment.this)) {
                            BookBrowserFragment.this.finish();
                        }
                        return;
                    }
                    BookBrowserFragment.setOrderStarted(BookBrowserFragment.this, true);
                    // Marks the order as waiting for login, so the back key can abandon it.
                    BookBrowserFragment.setAwaitingTokenLogin(BookBrowserFragment.this, true);
                    if (BookBrowserFragment.canInteract(BookBrowserFragment.this)) {
                        BookBrowserFragment.setPendingChapterIndex(BookBrowserFragment.this, drmInfo.chapterId);
                        APP.showProgressDialog(APP.getString(R.string.loading_order),
                                new OnlineDownloadManager.OrderCancelListener() {
                                    @Override
                                    public void onCancel(Object data) {
                                        super.onCancel(data);
                                        if (!BookBrowserFragment.isTtsBoundState(BookBrowserFragment.this)) {
                                            BookBrowserFragment.this.finish();
                                        }
                                    }
                                }, null);
                        FeeLogger.getInstance().log("chapFee,handleDrmErrorNeedBuy,showDialog,bookId=" + drmInfo.bookId
                                + ",chapter=" + drmInfo.chapterId);
                        OnlineDownloadManager.getInstance().orderChapter(drmInfo.bookId, drmInfo.chapterId, null, false);
                    } else {
                        BookBrowserFragment.setFreeReading(BookBrowserFragment.this, true);
                        BookSession session = BookBrowserFragment.this.bookSession;
                        if (session != null && session.getBookItem() != null) {
                            String url = "iReaderEpub://book?bookid=" + BookBrowserFragment.this.bookSession.getBookItem().mBookID;
                            BookBrowserFragment.getBookOpener(BookBrowserFragment.this)
                                    .open(BookBrowserFragment.this.getActivity(), BookBrowserFragment.this.bookSession, url);
                        }
                    }
                } else {
                    if (!BookBrowserFragment.canInteract(BookBrowserFragment.this)
                            || !BookBrowserFragment.isTtsBoundState(BookBrowserFragment.this)) {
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
        bookActivity.mForceScreenOn = true;
        if (getHandler() != null) {
            getHandler().removeCallbacks(bookActivity.mOffScreenRunnable);
        }
        bookActivity.setScreenOn();
        if (readStateListener != null) {
            readStateListener.onAutoReadStart();
        }
        closeReadMenu();
        // TTS playing this file is paused. quitAutoRead resumes it only if it is still paused.
        if (TtsManager.isPlayingFile(bookSession.getBookItem().mFile)) {
            TtsManager.pausePlaying();
        }
        updateTtsReturnView(true);
    }

    private void onMultiWindowChanged() {
        if (mControl != null && mControl.hasShowWindow()) {
            mControl.resetByMultiWindow(isScreenPortrait());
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
        if (GuidePopManager.shouldShow() && guidePopManager == null) {
            guidePopManager = new GuidePopManager(getActivity());
            guidePopManager.show();
        }
    }

    /**
     * Undoes startAutoRead in reverse: screen-on flag, auto-read window, listeners, then TTS.
     */
    private final void quitAutoRead() {
        layoutCore.mIsAutoScrolling = false;
        ActivityBase activity = bookActivity;
        activity.mForceScreenOn = false;
        activity.restScreenOn();
        APP.showToast(R.string.auto_read_quit);
        mControl.dissmiss(900000001);
        bookActivity.offScreenOn();
        if (autoReadStateListener != null) {
            autoReadStateListener.setAutoReading(false);
        }
        if (readStateListener != null) {
            readStateListener.onAutoReadStop();
        }
        // Cleared after being told to stop, so later quits do not notify it again.
        autoReadStateListener = null;
        if (TtsManager.isPausedFile(bookSession.getBookItem().mFile)) {
            TtsManager.resumePlaying();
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

}
