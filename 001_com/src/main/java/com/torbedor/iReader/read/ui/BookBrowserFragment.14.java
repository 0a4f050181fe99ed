package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.collection.ArrayMap;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.valviVio.bean.ChargingInfo;
import com.torbedor.iReader.core.valviVio.bean.DownloadInfo;
import com.torbedor.iReader.core.valviVio.bean.ReadOrder;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.WindowAllFont;
import com.torbedor.iReader.ui.window.WindowChapterMark;
import com.torbedor.iReader.ui.window.WindowLineNote;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import com.torbedor.iReader.ui.window.WindowReadMenuBar;

import app.reader.notes.BookSession;
import book.SerialBookSession;
import callback.CallbackTask;
import callback.DownloadCallback;
import charge.ChargeManager;
import app.reader.util.ApiUrlBuilder;
import app.reader.util.StringResources;
import app.download.DownloadInfo2;
import guide.GuidePopManager;
import app.valvivio.EpubDownloadTask;
import app.valvivio.OnlineDownloadManager;
import online.ResDownloadManager;
import panel.ChapterPanel;
import pay.PayManager;
import download.list.DownloadTask;
import app.presenter.ReadOrderPresenter;
import reader.BookViewController;
import reader.overlay.ChapterAdHandler;
import reader.PageTurnEffect;
import res.ResourceLoader;
import read.file.ValviVioUtils;
import app.util.StringUtil;
import tts2.TtsManager;
import upload.OpenBookSilentUploader;

/**
 * Reader screen that receives layout-core, download and fee events as Messages and routes them by
 * code in handleMessage; it also serves as the core's event callback and token loader.
 */
public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader {
    public IReadWidget readWidget;
    public ChapterAdHandler bookDataSource;
    public View.OnKeyListener keyListener;
    public JNIDividePageCallback dividePageCallback;
    public JNINavigationCallback navigationCallback;
    public WindowAllFont allFontWindow;
    public GestureDetector gestureDetector;
    public BookViewContentRoot contentRoot;
    public BookViewController bookViewController;
    public WindowChapterMark chapterMarkWindow;
    public WindowLineNote lineNoteWindow;
    public PageTurnEffect pageTurnEffect;
    public BookSession bookSession;
    public GuidePopManager autoTurnController;
    public String reFeeUrl;
    public boolean ttsTipHidden;
    public GalleryManager galleryManager;
    public boolean fullScreen;
    public boolean paused;
    public boolean dirty;
    public int pageIndex;
    public float densityScale;
    public boolean dataLoading;
    public Rect visibleRect;
    public String bookKey;
    public boolean noWindowShown;
    public BookHighLight highLight;
    public WindowReadMenuBar readMenuBar;
    public ChapterPanel chapterPanel;
    public boolean bottomVisible;
    public boolean ttsPlaying;
    public String bookPath;
    public String bookIdText;
    public boolean autoScrollPending;
    public boolean hasOpenFailed;
    public boolean isOnlineBook;
    public LayoutCore layoutCore;
    public float scaleFactor;
    public boolean reopening;
    public ConfigChanger configChanger;
    public int chapDownloadCount;
    public HighLighter highLighter;
    public int resDownloadCount;
    public Searcher searcher;
    public boolean silentFee;
    public int lastChapterIndex = -1;
    public boolean isFinishing = false;
    public MotionEvent lastMotionEvent = null;
    public ArrayMap<String, String> extraParams = new ArrayMap<>();
    public boolean chapFeePending = false;
    public boolean awaitingTokenLogin = false;
    public int pendingChapterIndex = -1;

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
                    if(!this.isPageNotReady() || !this.isOnlineBook) {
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
                        this.finishOpenWithError(9, null, "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::");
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
                DownloadInfo2 downloadInfo2 = (DownloadInfo2) message.getData().getSerializable("downloadInfo");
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
                if(this.isPageNotReady() && this.isOnlineBook) {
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
                    if(this.isPageNotReady()) {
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
                                if(!BookBrowserFragment.isTtsBoundState(BookBrowserFragment.this)) {
                                    BookBrowserFragment.this.finish();
                                }
                            }
                        }, null);

                        OpenBookSilentUploader.getInstance().appendLog("chapFee,MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + bookId + ",chapter=" + this.pendingChapterIndex);

                        OnlineDownloadManager.getInstance().requestFee(bookId, this.pendingChapterIndex, new DownloadCallback() {
                            @Override
                            public void update(CallbackTask task, boolean finished, Object data) {
                                APP.hideProgressDialog();
                                if(!BookBrowserFragment.isTtsBoundState(BookBrowserFragment.this)) {
                                    BookBrowserFragment.refreshLayout(BookBrowserFragment.this);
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
                    this.onFirstPageReady();
                    break;
                }

                if(this.isOnlineBook) {
                    if(this.hasCatalogUpdate()) {
                        this.reloadCatalog();
                        // Online books must carry a SerialBookSession for this cast. The finished
                        // state is stored as 1 or 0 on the book item and passed to the core as a
                        // boolean.
                        int bookOverStatus = ((SerialBookSession) this.bookSession).isBookFinished() ? 1 : 0;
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

                this.showSelectionMenu((TwoPointF) obj, false, false);
                break;
            }
            case 2001: {
                // Only the line selection mode saves a highlight, using the stored color and notes
                // type or their defaults. A failed save is swallowed so exitSelection always runs.
                if(message.arg1 == HighLighter.SelectMode.line.ordinal()) {
                    int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    int notesType = SPHelper.getInstance().getInt("HighlightNotesType", HighLighter.NOTES_TYPE_LINE_DEFAULT);
                    try {
                        this.bookSession.addHighlight(null, color, notesType);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }

                    TaskMgr.getInstance().addFeatureTask(16);
                }

                this.exitSelection();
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

                this.bookSession.onChapterTreeLoaded();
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
                this.openInnerLink((String) message.obj, false, true);
                break;
            }
            case 10102: {
                this.openInnerLink((String) message.obj, true, false);
                break;
            }
            case 90001: {
                this.onBookOpenStart();
                break;
            }
            case 90002: {
                this.onBookOpenFail();
                break;
            }
            case 90003: {
                this.onLoadChapter(false);
                break;
            }
            case 90004: {
                try {
                    // Throwable is caught so a failure in first-page setup cannot escape the
                    // handler.
                    this.onFirstPageReady();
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
                this.showFirstPageNotice();
                break;
            }
            case 90007: {
                this.toggleBars(false);
                break;
            }
            case 90008: {
                this.toggleBars(true);
                break;
            }
            case 90009: {
                // A local book gives up after more than 2 chapter downloads. Online books always
                // request the chapter again. The counter is not changed here.
                if(!this.isOnlineBook && this.chapDownloadCount > 2) {
                    this.finishOpenWithError(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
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
                this.onChapterNavigate(message.arg1);
                break;
            }
            case 90014: {
                this.showReadMenu();
                break;
            }
            case 90016: {
                if(!this.isPageNotReady()) {
                    this.openChapter(message.arg1);
                }

                break;
            }
            case 90017: {
                this.onReachBookEnd();
                break;
            }
            case 90018: {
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
                this.syncChapterIndex();
                break;
            }
            case 90023: {
                this.onProgressChanged(message.arg1);
                break;
            }
            case 90024: {
                Object obj = message.obj;
                // Falls back to the empty string when no JNIMessageStrs is attached.
                this.onTextMessage(obj != null ? ((JNIMessageStrs) obj).str2 : text);
                break;
            }
            case 90025: {
                this.showPageMessage((JNIMessageStrs) message.obj, this.visibleRect);
                break;
            }
            case 90026: {
                this.showNavigationOverlay((JNIMessageStrs) message.obj);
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
                this.openRelatedUrl((JNIMessageStrs) message.obj, this.visibleRect);
                break;
            }
            case 90034: {
                this.onDivideTaskKilled(message.arg1);
                break;
            }
            case 90035: {
                this.onDivideFinished();
                break;
            }
            case 90036: {
                // JNIMessageInts is used as a Point here. arg1 and arg2 plus its x and y are the
                // four values passed to applyClipRect.
                Point ints = (JNIMessageInts) message.obj;
                this.applyClipRect(message.arg1, message.arg2, ints.x, ints.y);
                break;
            }
            case 90037: {
                try {
                    this.hideFloatViews();
                    // arg1 of 1 means true, and any other value means false. The float views are
                    // hidden first, and the readWidget is notified of paging afterwards.
                    this.onNavigateReady(message.arg1 == 1);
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
                this.showPageButtonTip();
                break;
            }
            case 90040: {
                this.highLighter.setDrawAnnotationAndLine(false);
                this.postRefreshPage();
                break;
            }
            case 90049: {
                if(this.autoTurnController != null && this.autoTurnController.isShowing()) {
                    this.autoTurnController.dismiss();
                }

                break;
            }
            case 90050: {
                this.onPageImageEvent(message.arg1, message.arg2);
                break;
            }
            case 90052: {
                if(this.galleryManager != null) {
                    // The gallery receives arg2 before arg1, the reverse of the message order.
                    this.galleryManager.onGalleryEvent(this.visibleRect, 2, message.arg2, message.arg1, true);
                }

                break;
            }
            case 90053: {
                if(this.galleryManager != null) {
                    this.galleryManager.onGalleryEvent(this.visibleRect, 1, message.arg2, message.arg1, false);
                }

                break;
            }
            case 90054: {
                if(this.galleryManager != null) {
                    this.galleryManager.onGalleryEvent(this.visibleRect, 2, message.arg2, message.arg1, false);
                }

                break;
            }
            case 90055: {
                this.showFootnote((JNIMessageStrs) message.obj, message.arg1, message.arg2);
                break;
            }
            case 90056: {
                // -9527 stands in for the chapter when the book is not read chapter by chapter
                OpenBookSilentUploader.getInstance().reset();
                OpenBookSilentUploader.getInstance().appendLog("chapFee,MSG_JNI_NEED_DOWN_DRM_TOKEN,bookId=" + message.arg1 + ",chapter=" + (this.isPageNotReady() ? message.arg2 + 1 : -9527));
                this.downloadDrmToken(message.arg1, this.isPageNotReady() ? message.arg2 + 1 : -9527);
                break;
            }
            case 90057: {
                this.hideProgressDialog();
                this.onDrmTokenFailed();
                break;
            }
            case 90058: {
                OpenBookSilentUploader.getInstance().reset();
                OpenBookSilentUploader.getInstance().appendLog("chapFee,MSG_JNI_DRM_TOKEN_EXPIRE,bookId=" + message.arg1 + ",chapter=" + (this.isPageNotReady() ? message.arg2 + 1 : -9527));
                this.onDrmTokenExpired(message.arg1, this.isPageNotReady() ? message.arg2 + 1 : -9527);
                break;
            }
            case 90059: {
                this.hideFloatViews();
                // The page-turn effect is skipped on a fee HTML page, in effect mode 3 and during
                // auto-scroll. The gallery is reset before the effect redraws.
                if(this.pageTurnEffect != null && !this.layoutCore.isHtmlFeePageCur()
                        && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3 && !this.layoutCore.mIsAutoScrolling) {
                    if(this.galleryManager != null) {
                        this.galleryManager.reset();
                    }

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
                this.onSelectionRect((JNIMessageStrs) message.obj, this.visibleRect);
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
                    this.finishOpenWithError(9, null, "on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES::");
                    this.finish();
                    return true;
                }

                final int bookId = message.arg1;
                int arg2 = message.arg2;
                String url = ApiUrlBuilder.getPublicResUrl(bookId);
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
                            // exist, the layout is simply refreshed.
                            if(!BookBrowserFragment.isTtsBoundState(BookBrowserFragment.this) && !FILE.isExist(tempPath)
                                    && ValviVioUtils.hasPublicRes(bookId)) {
                                BookBrowserFragment.refreshLayout(BookBrowserFragment.this);
                                return;
                            }

                            int version = core.getSerialEpubPubResVersion(tempPath);
                            resPath = PATH.getValviVioResPathName(bookId, version);
                            // File details are captured before the rename, so the error text can
                            // show the state before and after.
                            fileInfo = BookBrowserFragment.filePageCG(BookBrowserFragment.this, tempPath, resPath, true);
                            renamed = FILE.rename(tempPath, resPath);
                            // A failed rename still counts as success when the target path already
                            // exists.
                            if(!renamed) {
                                renamed = FILE.isExist(resPath);
                            }

                            // Loads whatever is at resPath, whether or not the rename succeeded.
                            ResourceLoader.load(resPath, false, false);
                            if(renamed) {
                                if(!BookBrowserFragment.isTtsBoundState(BookBrowserFragment.this)) {
                                    BookBrowserFragment.refreshLayout(BookBrowserFragment.this);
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
                            if(!BookBrowserFragment.isTtsBoundState(BookBrowserFragment.this)) {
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
                                    builder.append(BookBrowserFragment.filePageCG(BookBrowserFragment.this, tempPath, resPath, false));
                                }

                                builder.append("::");
                                BookBrowserFragment.showNoteTip(BookBrowserFragment.this, 9, null, builder.toString());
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
                this.syncChapterIndex();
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
                                    // A feeUnit of 0 means none has been set yet. Only the first
                                    // priced order triggers the -2 refresh.
                                    boolean firstFeeUnit = ((ReadOrderPresenter) this.mPresenter).feeUnit == 0;
                                    ((ReadOrderPresenter) this.mPresenter).feeUnit = readOrder.downloadInfo.feeUnit;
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
                                        ((ReadOrderPresenter) this.mPresenter).hasPreview = false;
                                        this.refreshReadView(readOrder.downloadInfo.chapterId);
                                    }
                                    else {
                                        ReadOrderPresenter presenter = (ReadOrderPresenter) this.mPresenter;
                                        presenter.hasPreview = true;
                                        presenter.loadPreview(String.valueOf(readOrder.downloadInfo.bookId), readOrder);
                                    }
                                }
                                else {
                                    ((ReadOrderPresenter) this.mPresenter).hasPreview = true;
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
                this.updateTtsBar(this.ttsTipHidden);
                break;
            }
            case 90102: {
                this.updateTtsBar(true);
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

                    this.finishOpenWithError(9, null, "on case MSG.MSG_SERIALIZED_EPUB_CHAPFEE_FEETASK_FAIL::"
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
}
