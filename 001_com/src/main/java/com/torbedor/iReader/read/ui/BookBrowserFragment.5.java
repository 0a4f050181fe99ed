package com.torbedor.iReader.read.ui;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.graphics.Rect;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.cloud3.vo.CRestoreRsp;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.bean.TTSSaveBean;
import com.torbedor.iReader.read.Tts.ui.view.TTSDoubleClickTipsView;
import com.torbedor.iReader.read.Tts.ui.view.TTSReturnToTTSView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.model.PublicNoteBean;
import com.torbedor.iReader.ui.model.PublicNoteInfo;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.WindowAllFont;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowPageTurnMode;
import com.torbedor.iReader.ui.window.WindowPublicNoteBubble;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import result.ReadCounter;

import app.reader.util.ApiUrlBuilder;

import tts2.TtsManager;
import java.util.ArrayList;
import java.util.List;

import app.presenter.ReadOrderPresenter;

import app.observable.TtsUtils;

import stat.EventTracker;
import widget.ReadWidgetController;
import widget.ReadWidgetHelper;
import widget.ReadWidgetManager;
import extra.ReadExtraHelper;
import app.reader.notes.BookSession;
import app.reader.ReadCoverHelper;
import app.reader.ExpiredResponseHandler;
import app.cloudsync.CloudManager;
import app.aldarel.LoadCallback;
import idea.IdeaManager;
import speech.ReadLogListener;
import app.log.ReportLimiter;
import logevent.ReportEvent;
import upload.OpenBookSilentUploader;
import upload.EpubFileChecker;

/**
 * Reader screen fragment. It receives layout-engine events and token requests, and observes EPUB
 * font switches. It owns the open-book error reporting, TTS return hints and public-note bubbles.
 */
public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {

    public static final int MODE_CATALOG = 1;
    public static final int MODE_SCROLL = 2;
    public static final int MODE_BOOKMARK = 3;
    /**
     * Time of the last accepted page tap, used to ignore quick repeated taps.
     */
    public static long lastBookId = -1L;
    public IReadWidget readWidget;
    public View.OnKeyListener keyListener;
    public JNIDividePageCallback dividePageCallback;
    public JNINavigationCallback navigationCallback;
    public WindowAllFont allFontWindow;
    public BroadcastReceiver broadcastReceiver;
    public WindowPageTurnMode pageTurnModeWindow;
    public GestureDetector gestureDetector;
    public ReadWidgetHelper widgetHelper;
    public BookViewContentRoot contentRoot;
    public ReadLogListener ttsController;
    public ReadWidgetController widgetController;
    public ReadLogListener activeTtsPlayer;
    public ReadWidgetManager widgetManager;
    public ReadExtraHelper extraHelper;
    public TTSDoubleClickTipsView ttsDoubleClickTips;
    public TTSReturnToTTSView ttsReturnView;
    public BookSession bookSession;
    public GalleryManager galleryManager;
    public WindowPublicNoteBubble publicNoteBubble;
    public boolean bottomVisible;
    public float scaleFactor;
    public ImageView coverImage;
    public boolean fullScreen;
    public Rect visibleRect;
    public String bookPath2;
    public boolean dataLoading;
    public BookHighLight highLight;
    public long bookId;
    public IdeaManager ideaManager;
    public ConfigChangeListener configListener;
    public int dialogMode;
    public String bookId2;
    public boolean pendingRestore;
    public boolean isOnlineBook;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public boolean skipOpenErrorReport;
    public Searcher searcher; // 搜索
    public Activity_BookBrowser_TXT activity;
    public int lastPageIndex = -1;
    public int selectedIndex = -1;
    public ReadCounter openResult = new ReadCounter();
    public int currentChapterIndex = -1;
    public int lastProgressIndex = -1;
    public boolean isExitPending = false;

    public class ReadKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // volume keys are left to the system while a window is shown or TTS plays
            if ((getControl(BookBrowserFragment.this).hasShowWindow() || TtsManager.isPlayingFile(getCurrentSelection()))
                    && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
                return false;
            // Android key codes and actions are translated to the engine's own values before being
            // passed on; the core's return value decides whether the event counts as handled.
            int keyCode2 = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(keyCode2, action);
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
                        if (isPageNotReady() && isOnlineBook) {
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
            map.put("book_id", getBookId3());
            map.put("bookPath", bookPath2);
            // With no ready page the engine's last error is used, and the chapter is sent 1-based:
            // engine index 4 is sent as "5".
            if (isPageNotReady()) {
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
                } else if (zLError.code == 420 && ExpiredResponseHandler.handleFileWithOptions(bookPath2, false, true)) {
                    bottomVisible = true;
                    isExitPending = true;
                    if (bookSession != null && bookSession.getBookItem() != null) {
                        bookSession.getBookItem().mDownUrl = ApiUrlBuilder.buildEpubHeaderUrl(getBookId2());
                        bookSession.getBookItem().mDownTotalSize = 0;
                        bookSession.getBookItem().mDownStatus = 3;
                    }
                    toastStr = null;
                } else {
                    map.put("scene_reason_code", String.valueOf(zLError.code));
                    String errorMsg = zLError.toString();
                    if (isPageNotReady()) {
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
        if (flag && isViewShown(ttsReturnView)) {
            ttsReturnView.setVisibility(View.GONE);
            return;
        }
        if (isViewShown(ttsDoubleClickTips)) {
            if (ttsDoubleClickTips.getVisibility() == View.VISIBLE && isViewShown(ttsReturnView)) {
                ttsReturnView.setVisibility(View.GONE);
                return;
            }
        }
        if (layoutCore != null && layoutCore.isInTTS() && isViewShown(ttsReturnView)) {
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
        if (isViewShown(ttsReturnView)) {
            ttsReturnView.setVisibility(View.GONE);
        }
    }

    private void initTtsPlayer() {
        // Created at most once, and only for books that are not zero-type and once a layout core
        // exists.
        if (!ReadCoverHelper.isZeroType(getBookId2()) && ttsController == null && layoutCore != null) {
            ttsController = new ReadLogListener(1, getBookId2(), ReadLogListener.create(layoutCore), layoutCore);
        }
    }

    /**
     * z is passed on negated to showChapterTail. Taps are dropped during a quick click, for trial
     * EPUBs and on HTML fee pages. Windows are dismissed before the fee-page check, so they close
     * even when that tap is dropped.
     */
    private final void handlePageTap(boolean z) {
        if (!Util.inQuickClick()) {
            boolean flag = true;
            boolean isSpeak = !TtsManager.isPlayingFile(getCurrentSelection());
            if (bookSession.isTrailEpub()) {
                return;
            }
            dismissTransientWindows();
            dismissPopupWindows();
            if (layoutCore.isHtmlFeePageCur()) {
                return;
            }
            // a tap within one second of the last accepted one is ignored
            long l = System.currentTimeMillis() - lastBookId;
            // A non-positive gap, such as after a clock change, is treated as outside the window,
            // so the tap is accepted. The initial value of -1 always passes.
            if (l <= 0 || System.currentTimeMillis() - lastBookId >= 1000) {
                flag = false;
            }
            // Only accepted taps while no file is being spoken move the timestamp forward.
            if (isSpeak && !flag) {
                showChapterTail(!z);
                lastBookId = System.currentTimeMillis();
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
        exitHighlightMode(true);
    }

    private final void onNavigationReady(boolean isPageReady) {
        // Once set, fullScreen stays true; a later false never clears it.
        fullScreen |= isPageReady;
        if (navigationCallback != null) {
            navigationCallback.onNavigationSuccess();
        }
        if (galleryManager != null) {
            galleryManager.refresh();
        }
        // currentChapterIndex is 1-based. Ideas and the widget are refreshed only when the chapter
        // changes, not on every page.
        int initialIndex = layoutCore.getChapIndexCur() + 1;
        if (currentChapterIndex != initialIndex) {
            int newIndex = layoutCore.getChapIndexCur() + 1;
            currentChapterIndex = newIndex;
            ideaManager.refreshIdeas(newIndex, configListener);
            if (readWidget != null) {
                readWidget.refresh(getRefreshFlag());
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
            if (!ReadCoverHelper.isZeroType(getBookId2())) {
                EventTracker.trackEvent(getBookId3(), 24, getPageKey());
            }
        }
        boolean hasTTSText = activeTtsPlayer != null;
        if (hasTTSText) {
            activeTtsPlayer.updateLayout(layoutCore);
        } else {
            if (TtsManager.isPlayingFile(this.getCurrentSelection()) == false && ttsController != null) {
                ttsController.updateLayout(layoutCore);
            }
            this.showAddShelfReminder();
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
                final float minPercent2 = layoutCore.getPageMinPercentInChapter();
                final float maxPercent2 = layoutCore.getPageMaxPercentInChapter();
                String chapterId = String.valueOf(currentChapterIndex);
                List<Integer> positions = ideaManager.getIdeaPositions(currentChapterIndex, minPercent2, maxPercent2);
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

                        saveNoteInfo(BookBrowserFragment.this, result, stringBuilder.toString());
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
        showTaggingHighlight(jniMessageStrs.str1, indicatorRect);
    }

    private void showPublicNoteBubble(PublicNoteInfo publicNoteInfo, String str) {
        // Nothing is shown for a null info object or an empty item list.
        if (publicNoteInfo != null) {
            List<PublicNoteBean> list = publicNoteInfo.items;
            if (list != null && list.size() != 0) {
                WindowPublicNoteBubble.OnReadNoteBubbleClickListener bubbleClickListener = new WindowPublicNoteBubble.OnReadNoteBubbleClickListener() {
                    @Override
                    public void onClick(int i, PublicNoteBean publicNoteBean, int i2) {
                        if (PluginRely.inQuickClick()) {
                            return;
                        }
                        // Click types: 1 notifies the bubble window itself (900000015), 2 opens
                        // the note as a highlight at index i2, and 3 toggles the like after a
                        // login check.
                        if (i == 1) {
                            notifyIndex(BookBrowserFragment.this, 900000015);
                        } else if (i == 2) {
                            BookHighLight bookHighLight = new BookHighLight();
                            bookHighLight.openNoteId = String.valueOf(publicNoteBean.id);
                            // bookId2 must be numeric here; Long.parseLong throws on anything
                            // else, null included.
                            bookHighLight.bookId = Long.parseLong(getBookIdOf(BookBrowserFragment.this));
                            bookHighLight.chapterName = getChapterName();
                            bookHighLight.isOpen = true;
                            bookHighLight.notesType = 2;
                            bookHighLight.summary = publicNoteBean.content;
                            bookHighLight.remark = publicNoteBean.note;
                            bookHighLight.unique = publicNoteBean.uuid;
                            updateHighlight(BookBrowserFragment.this, i2, bookHighLight);
                        } else if (i == 3) {
                            PluginRely.doWithCheckLogin(getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    toggleNoteLike(BookBrowserFragment.this, publicNoteBean.id, publicNoteBean.liked);
                                }
                            });
                        }
                    }
                };
                publicNoteBubble = new WindowPublicNoteBubble(getContext(), publicNoteInfo, bubbleClickListener, mControl, bookSession, bookId2, String.valueOf(currentChapterIndex), str);
                publicNoteBubble.setListenerWindowStatus(listenerWindowStatus);
                mControl.show(900000015, publicNoteBubble);
            }
        }
    }

    private void loadBookmarks() {
        // Zero-type books have no cloud bookmarks to sync.
        if (ReadCoverHelper.isZeroType(getBookId2())) {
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
        fragment.updateReadView();
    }

    public static FragmentPresenter obtainPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static boolean setSkipOpenErrorReport(BookBrowserFragment fragment, boolean skipOpenErrorReport) {
        fragment.skipOpenErrorReport = skipOpenErrorReport;
        return skipOpenErrorReport;
    }

    public static WindowControl fetchWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

}
