package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.WindowReadMenuBar;

import autoturn.AutoTurnController;
import app.reader.notes.BookSession;
import app.reader.notes.ZyEpubBook;
import app.backup.DownloadInfo2;
import app.history.PositionHistory;
import idea.IdeaManager;
import read.monitor.ReadExceptionDetector;
import app.valvivio.OnlineDownloadManager;
import overlay.ActionMenu;
import overlay.BookDocument;
import reader.overlay.BookInfoStore;
import reader.overlay.BookPosition;
import pay.PayManager;
import plugin.ReaderPlugin;
import popup.CommonWindowManager;
import app.db.TmpBookPrefs;
import presenter.BookBrowserPresenter;
import stats.readlog.ReadLogCollector;
import shelf.BookManager;
import stat.BrightnessLogger;
import tts2.TtsManager;
import upload.OpenBookSilentUploader;
import app.voice3.VoicePlayer;

import java.io.File;
import java.io.FilenameFilter;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver,
        JNIEventCallback, JNITokenLoader {
    public CommonWindow commonWindow;
    public IReadWidget readWidget;
    public WindowWebView webWindow;
    public View.OnKeyListener keyListener;
    public BookViewContentRoot contentRoot;
    public ReaderPlugin ttsController;
    public BookPosition bookPosition;
    public ReaderPlugin activeTtsPlayer;
    public BookInfoStore bookInfoStore;
    public ReadExceptionDetector exceptionDetector;
    public ActionMenu actionMenu;
    public BookDocument bookDocument;
    public BookSession bookSession;
    public AutoTurnController autoTurnController;
    public GalleryManager galleryManager;
    public boolean isReady;
    public boolean chapterLoaded;
    public boolean dirty;
    public Intent resultIntent;
    public float lastTouchY;
    public boolean needRefresh;
    public int openMode;
    public WindowReadMenuBar readMenuBar;
    public IdeaManager ideaManager;
    public boolean autoScrolling;
    public boolean isFullScreen;
    public String bookName;
    public String openFrom;
    public String bookId2;
    public boolean pendingResume;
    public boolean hasResumed;
    public boolean isStopped;
    public boolean isOnlineBook;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public View rootView;
    public int lastOrientation = -1;
    public Time currentTime = new Time();
    public boolean pageReady = false;
    public int lastChapterIndex = -1;
    public boolean chapFeePending = false;
    public int pendingChapterIndex = -1;
    public boolean isFirstRender = true;
    public boolean isSearching = false;
    public boolean deleteDialogShown = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handlers are tried in a fixed order, and the first one that consumes the key ends
        // dispatch. The action menu is asked only while it is active.
        if (galleryManager != null && galleryManager.handleKeyDown(keyCode, event)) {
            return true;
        }

        if (bookInfoStore != null && bookInfoStore.onKeyDown(keyCode, event)) {
            return true;
        } else if (bookPosition != null && bookPosition.onKeyDown(keyCode, event)) {
            return true;
        } else if (actionMenu != null && actionMenu.isActive() && actionMenu.onKeyDown(keyCode, event)) {
            return true;
        }

        // Back navigation inside the web window takes priority over closing it.
        if (webWindow != null && webWindow.canGoBack()) {
            webWindow.goBack();
            return true;
        }

        if (commonWindow != null && commonWindow.isShown()) {
            CommonWindowManager.getInstance().dismiss(4, commonWindow);
            return true;
        }
        if (keyListener != null) {
            boolean flag = keyListener.onKey(null, keyCode, event);
            if (flag) {
                return flag;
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
            boolean flag = keyListener.onKey(null, keyCode, event);
            if (flag) {
                return flag;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // exceptionDetector must be non-null here.
        exceptionDetector.onPause();
        // The flag stays true while paused and is cleared again in onResume.
        autoScrolling = true;
        cancelPendingActions();
        if (layoutCore != null) {
            layoutCore.onSuspendAutoScroll();
        }
        // Reset the scroll offset so resuming starts with no leftover drag.
        if (bookSession != null) {
            bookSession.setScrollOffset(0.0F, 0.0F);
        }
        onPauseReading();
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
        // exceptionDetector, contentRoot and rootView must be set by now, because they are used
        // without null checks.
        exceptionDetector.onResume();
        autoScrolling = false;
        syncAutoOrder();
        initDictPlugin();
        if (checkFinishOnResume()) {
            return;
        }
        applyReadSettings();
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
                showChapterFee(bookSession.getBookItem().mBookID, -9527);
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
            bookDocument.updateState(1);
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
        refreshSystemBar(false);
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
            registerObservers();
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
        // The menu opens only on an opened book while auto page turning is not running.
        if ((layoutCore != null && layoutCore.isBookOpened())
                && !(autoTurnController != null && autoTurnController.isRunning())) {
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
            final boolean immersive = isImmersiveMode();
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
                            getControlForTts2(BookBrowserFragment.this).dissmiss(900000004);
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
                                ((BookBrowserPresenter) getPresenter3(BookBrowserFragment.this)).assetStatus,
                                ((BookBrowserPresenter) getPresenter4(BookBrowserFragment.this)).commonMessage));

                        getReadMenuBar(BookBrowserFragment.this).setProgress(maxValue, minValue, progress);
                        getReadMenuBar(BookBrowserFragment.this).isImmersive = immersive;
                        getReadMenuBar(BookBrowserFragment.this).setStatusBar(getSystemBarTintManager(BookBrowserFragment.this));
                        // Night mode is detected by the theme name prefix.
                        setFontSwitched(BookBrowserFragment.this, ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian"));
                        // When the system bar is hidden during reading, the menu forces it on and
                        // pads its header by MENU_HEAD_HEI to clear it.
                        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                            SystemBarUtil.setSystemBarEnabled(getSystemBarTintManager(BookBrowserFragment.this), true);
                            getBookActivity(BookBrowserFragment.this).showSystemStatusBar();
                            getReadMenuBar(BookBrowserFragment.this).setBarPadding(IMenu.MENU_HEAD_HEI);
                            onSystemBarShown(BookBrowserFragment.this);
                        }
                        getReadMenuBar(BookBrowserFragment.this).setHeaderMenuListener(getListenerMenuBar(BookBrowserFragment.this));
                        getReadMenuBar(BookBrowserFragment.this).setChapterListener(getChapterListener(BookBrowserFragment.this));
                        getReadMenuBar(BookBrowserFragment.this).setBrightListener(getBrightListener(BookBrowserFragment.this));
                        getReadMenuBar(BookBrowserFragment.this).setSettingStyleListener(getSettingStyleListener(BookBrowserFragment.this));
                        getReadMenuBar(BookBrowserFragment.this).setListenerWindowStatus(getListenerWindowStatus(BookBrowserFragment.this));
                        getReadMenuBar(BookBrowserFragment.this).setFontLisener(getPageNavigator(BookBrowserFragment.this));
                        getReadMenuBar(BookBrowserFragment.this).setIWindowMenu(getWindowMenu(BookBrowserFragment.this));
                        getReadMenuBar(BookBrowserFragment.this).setAddBkVisible(!isSilentOpen(BookBrowserFragment.this) && isPageTurnable(BookBrowserFragment.this));
                        getReadMenuBar(BookBrowserFragment.this).setRestoredPositionListener(getDownloadHelper(BookBrowserFragment.this));
                        getLayerControl(BookBrowserFragment.this).show(900000000, getReadMenuBar(BookBrowserFragment.this));
                        ReadLogCollector.attachTouchMonitor(getReadMenuBar(BookBrowserFragment.this).getHeaderMoreView(), getReadTracker(BookBrowserFragment.this));
                        setNavigationCallback(BookBrowserFragment.this, new JNINavigationCallback() {
                            @Override
                            public void onNavigationSuccess() {
                                if (getReadMenuBar(BookBrowserFragment.this) != null) {
                                    getReadMenuBar(BookBrowserFragment.this).onChangeDivideStatus(bookSession.getDivideStatus(), bookSession.getDivideMode(), false);
                                }
                                if (layoutCore != null) {
                                    PositionHistory.getInstance().onScroll(
                                            layoutCore.getPosition());
                                    PositionHistory.getInstance().addRecord(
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
    }

    private void prepareViews() {
    }

    private void prepareListeners() {
    }

    private final void onStatusMessage(JNIMessageStrs statusMsg, int top, int bottom) {
    }

    private void savePosition(boolean bNeedPageXml) {
    }

    @Override
    public String getEventPageName() {
        return "书籍阅读页";
    }

    private void syncReadProgress() {
    }

    @Override
    public String onLoadInformationIdeaCountEvent(int chapIndex,
                                                  float f1,
                                                  int chapIndex2,
                                                  float f2) {
        // When the range spans two chapters, the end fraction becomes 1.0 so the count runs to the
        // end of the starting chapter. chapIndex3 stays chapIndex either way. For example, (4,
        // 0.3F, 5, 0.2F) queries getPercentIdeaCount(5, 0.3F, 1.0F).
        float f = f2;
        int chapIndex3 = chapIndex;
        if (chapIndex != chapIndex2) {
            f = 1.0F;
            chapIndex3 = chapIndex;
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
            count = ideaManager.getPercentIdeaCount(chapIndex3 + 1, f1, f);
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
        if (deleteDialogShown || !TmpBookPrefs.getInstance().getBoolean("chapter_content_delete_dialog" + getBookId2(), false) || getActivity() == null || !(getActivity() instanceof ActivityBase)) {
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
                        File file = new File(PATH.getValviVioBookDir(getCurrentIndex(BookBrowserFragment.this)));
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
                        TmpBookPrefs.getInstance().removeValue("chapter_content_delete_dialog" + getCurrentIndex(BookBrowserFragment.this));
                        openWebLinkFor(BookBrowserFragment.this, "confirm");
                    } else {
                        // On cancel, the flag is cleared only if the user ticked the box.
                        // Otherwise the dialog can show again.
                        if (checkBox.isChecked()) {
                            TmpBookPrefs.getInstance().removeValue("chapter_content_delete_dialog" + getCurrentIndex(BookBrowserFragment.this));
                        }
                        openWebLinkFor(BookBrowserFragment.this, "cancel");
                    }
                }
            });
            controller.showDialogSingle(getActivity(), view, APP.getString(com.vellelor.iReaderFree.R.string.ask_tital),
                    APP.getString(com.vellelor.iReaderFree.R.string.btn_cancel), "", APP.getString(com.vellelor.iReaderFree.R.string.btn_ok), false, true);
        }
    }
}
