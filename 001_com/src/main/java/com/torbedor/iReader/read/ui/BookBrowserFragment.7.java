package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cloud3.vo.CRestoreRsp;
import com.torbedor.iReader.core.valviVio.bean.DrmResultInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.bean.TTSSaveBean;
import com.torbedor.iReader.read.Tts.ui.view.TTSReturnToTTSView;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.BottomMenuDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowLineNote;
import com.torbedor.iReader.ui.window.WindowReadNoteBubble;

import app.reader.notes.BookSession;
import app.bookshelf2.BookUtils;
import app.cloudsync.CloudManager;
import app.cloudsync.CloudUtils;
import common.Messages;
import common.ReadHelper;
import counter.ReadCounter;
import fileutil.FileChecker;
import guide.GuidePopManager;
import idea.IdeaManager;
import reader.overlay.AudioPlayerController;
import reader.overlay.BookInfoStore;
import reader.overlay.BookMarkSlider;
import reader.overlay.BookPosition;
import app.presenter.ReadOrderPresenter;
import readlog.ReadLogListener;
import valvivio.ChapterListManager;
import app.valvivio.OnlineDownloadManager;
import task.CallbackTask;
import task.DownloadCallback;
import theme.ThemeManager;
import tts2.TtsManager;
import app.observable.TtsUtils;
import upload.OpenBookSilentUploader;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reader fragment for a book. The static helpers below take the fragment as a parameter and each
 * reads or writes one field or forwards one call. The setters return the value they store.
 */
public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader {
    public CommonWindow commonWindow;
    public WindowWebView webWindow;
    public View.OnKeyListener keyListener;
    public JNIDividePageCallback dividePageCallback;
    public BroadcastReceiver broadcastReceiver;
    public GestureDetector gestureDetector;
    public ReadLogListener ttsController;
    public BookPosition bookPosition;
    public ReadLogListener activeTtsPlayer;
    public BookMarkSlider bookMarkSlider;
    public AudioPlayerController actionMenu;
    public boolean isBookLoading;
    public WindowLineNote lineNoteWindow;
    public Runnable pendingRunnable;
    public BookInfoStore bookInfoStore;
    public TTSReturnToTTSView ttsReturnView;
    public BookSession bookSession;
    public ReadHelper readHelper;
    public GuidePopManager guidePopManager;
    public String bookName;
    public boolean pendingResume;
    public CRestoreRsp restoreResponse;
    public WindowReadNoteBubble noteBubble;
    public SystemBarTintManager tintManager;
    public boolean isPaused;
    public boolean isOnlineBook;
    public boolean dirty;
    public BottomMenuDialogHelper bottomMenuHelper;
    public int dialogType;
    public boolean isFinishing;
    public Rect touchRect;
    public BookHighLight highLight;
    public IdeaManager ideaManager;
    public boolean isTtsNeedDelayStop;
    public boolean autoScrolling;
    public String bookPath;
    public boolean autoScrollPending;
    public int lastPageIndex;
    public boolean ttsPlaying;
    public boolean nightModeLocked;
    public boolean isReading;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public String loadSource;
    public Searcher searcher;
    public Activity_BookBrowser_TXT activity;
    public Time currentTime = new Time();
    public boolean isArrived = false;
    public MotionEvent upEvent = null;
    public ReadCounter readCounter = new ReadCounter();
    /**
     * Starts at -1 before any chapter index has been stored.
     */
    public int currentChapterIndex = -1;
    public boolean isFirstRender = true;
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
                                BookBrowserFragment.startAiTts(BookBrowserFragment.this);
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
        fragment.refreshView();
    }

    public static WindowControl windowControlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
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

    public static void callCheckBookState(BookBrowserFragment fragment) {
        fragment.checkBookState();
    }

    public static WindowControl getControlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static void callStartChapterOrder(BookBrowserFragment fragment, int bookId, int chapterIndex, boolean force) {
        fragment.startChapterOrder(bookId, chapterIndex, force);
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
            if (isAddedToShelf()) {
                SPHelperTemp.getInstance().setString("sp_tts_isaddshelf", bookSession.getBookItem().mBookID + "-" + isAddedToShelf());
            } else {
                SPHelperTemp.getInstance().setString("sp_tts_isaddshelf", null);
            }
            if (TtsManager.getCallback(getBookKey()) == null) {
                TtsManager.putCallback(bookSession.getBookItem().mFile, ttsListener);
            }
            TtsManager.openPlayerFragment(params, true, true);
            return;
        }
        APP.showToast(com.vellelor.iReaderFree.R.string.book_pre_read_tts);
    }

    public static void callHandleDrmResult(BookBrowserFragment fragment, DrmResultInfo info) {
        fragment.handleDrmResult(info);
    }

    public static void callUpdateLayout(BookBrowserFragment fragment, boolean enable) {
        fragment.updateLayout(enable);
    }

    public static void callApplyImmersive(BookBrowserFragment fragment, boolean enable) {
        fragment.applyImmersive(enable);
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
        postLayoutTask(new Runnable() {
            @Override
            public void run() {
                BookBrowserFragment fragment = BookBrowserFragment.this;
                // The flag is flipped first because the highlighter, the config changer and the
                // later notifications all read the new value.
                BookBrowserFragment.setNightMode(fragment, !BookBrowserFragment.isNightMode(fragment));
                if (BookBrowserFragment.getHighLighter(fragment) != null) {
                    BookBrowserFragment.getHighLighter(fragment).setNightMode(BookBrowserFragment.isNightMode(fragment));
                }
                fragment.configChanger.enableNightMode(BookBrowserFragment.isNightMode(fragment), fragment.bookSession.isFineBook());
                // Re-renders the current chapter with -2 after the config change, and only then
                // notifies the theme listeners.
                fragment.onChapterChanged(-2);
                ThemeManager.getInstance().notifyThemeChanged(true);
                BookBrowserFragment.callOnNightModeChanged(fragment);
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
        fragment.showErrorTip(code, message);
    }

    public static CommonWindow getCommonWindow(BookBrowserFragment fragment) {
        return fragment.commonWindow;
    }

    public static SystemBarTintManager getTintManager(BookBrowserFragment fragment) {
        return fragment.tintManager;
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
        return fragment.handleUrlAction(first, second);
    }

    public static WindowWebView getWebWindow(BookBrowserFragment fragment) {
        return fragment.webWindow;
    }

    public static Activity_BookBrowser_TXT getBrowserActivity(BookBrowserFragment fragment) {
        return fragment.activity;
    }

    public static FragmentPresenter presenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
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
        fragment.resetReadViews();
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
                            BookBrowserFragment.callCloseBook(BookBrowserFragment.this);
                        } else {
                            // Ordering needs the book id. Without a book item it falls through to
                            // plain chapter opening.
                            if (orderChapter) {
                                if (bookSession != null && bookSession.getBookItem() != null) {
                                    OpenBookSilentUploader.getInstance().begin();
                                    OpenBookSilentUploader.getInstance().append("chapFee,tryStartValviVioOrderTask,bookId="
                                            + bookSession.getBookItem().mBookID + ",chapter=" + chapterIndex);
                                    BookBrowserFragment.callStartChapterOrder(BookBrowserFragment.this, bookSession.getBookItem().mBookID, chapterIndex, true);
                                    // Returns so the chapter is not also opened here.
                                    return;
                                }
                            }
                            BookBrowserFragment.setLoadSource(BookBrowserFragment.this, "tryStartValviVioOrderTask");
                            BookBrowserFragment fragment = BookBrowserFragment.this;
                            BookBrowserFragment.callOpenChapter(fragment, BookBrowserFragment.getBookId(fragment), chapterIndex, false);
                            onChapterChanged(-1);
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
        fragment.saveReadProgress();
    }

    public static boolean isArrived(BookBrowserFragment fragment) {
        return fragment.isArrived;
    }

    public static FragmentPresenter getFragmentPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private String getHighlightSummary() {
        BookHighLight light = highLight;
        // Without a stored highlight, the summary comes from the layout core's highlight content.
        return light != null ? light.summary : layoutCore.getHighlightContent(-1, 0);
    }

    private boolean isValviVio() {
        // Only book type 24 counts as a serialized epub here.
        return bookSession != null && bookSession.getBookItem() != null && bookSession.getBookItem().mType == 24;
    }

    // Opens the next serialized epub chapter, downloading (and ordering) it first when it is missing
    private void onValviVioTurnChap(int bookId, int chapterIndex, boolean isTts) {
        // Always targets the chapter after the given one. For example, index 4 opens or downloads
        // chapter 5.
        int nextChapter = chapterIndex + 1;
        if (FILE.isExist(PATH.getValviVioChapPathName(bookId, nextChapter))) {
            // When not reading, the whole book is reopened instead of just switching chapters.
            if (!isReading) {
                reopenBook();
            } else {
                loadSource = "onValviVioJNITurnChap.isExist";
                openSerializedChapter(bookId, nextChapter, false);
                onChapterChanged(nextChapter);
            }
        } else {
            OpenBookSilentUploader.getInstance().begin();
            OpenBookSilentUploader.getInstance().append("chapFee,onValviVioJNITurnChap,bookId=" + bookId + ",chapter=" + nextChapter);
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
                                BookBrowserFragment.callCloseBook(BookBrowserFragment.this);
                            } else {
                                BookBrowserFragment.setLoadSource(BookBrowserFragment.this, "onValviVioJNITurnChap.chapFee");
                                BookBrowserFragment.callOpenChapter(BookBrowserFragment.this, bookId, chapterIndex + 1, false);
                                onChapterChanged(chapterIndex + 1);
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
                            if (!BookBrowserFragment.isErrorReported(BookBrowserFragment.this)) {
                                String message = "on onValviVioJNITurnChap -- taskFinish=" + isSuccess;
                                // The callback data is added to the report only when the task
                                // failed.
                                String detail = !isSuccess
                                        ? message + ", data=" + (data == null ? "null" : data.toString())
                                        : message;
                                BookBrowserFragment.reportOpenError(BookBrowserFragment.this, 9, null, detail + "::");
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
                                        BookBrowserFragment.cancelTtsForFee(BookBrowserFragment.this);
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
                    BookBrowserFragment.setDownloadCanceled(BookBrowserFragment.this, true);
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
        fragment.closeReadMenus();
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
}
