package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.View.box.NightReadFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cloud3.vo.CRestoreRsp;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowChapterMark;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import com.torbedor.iReader.ui.window.WindowReadMenuBar;

import app.reader.notes.BookSession;
import counter.ReadCounter;
import app.plugin.dict.DictPlugin;
import app.valvivio.OnlineDownloadManager;
import drm.path.SimpleCallback;
import app.reader.ReadCoverHelper;
import app.reader.ShareNoteHelper;
import app.history.PositionHistory;
import app.model.IdeaNote;
import pay.PayManager;
import reader.popup.PairCallback;
import app.presenter.ReadOrderPresenter;
import reader.ReaderComponent;
import readlog.ReadLogListener;
import app.log.ReportLimiter;
import scene.NoteUtils;
import tracker.BrightnessLogger;
import upload.OpenBookSilentUploader;
import app.util.StringUtil;

import java.util.List;

public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter> implements GlobalObserver.EpubFontSwitchObserver,
        JNIEventCallback, JNITokenLoader {
    public AbsWindow activeWindow;
    public JNIDividePageCallback dividePageCallback;
    public BroadcastReceiver broadcastReceiver;
    public GestureDetector gestureDetector;
    public BookViewContentRoot contentRoot;
    public ReadLogListener ttsController;
    public ReaderComponent readerComponent;
    public NightReadFrameLayout nightFrame;
    public WindowChapterMark chapterMarkWindow;
    public BookSession bookSession;
    public String lastErrorMsg;
    public CRestoreRsp restoreResponse;
    public SystemBarTintManager systemBarTintManager;
    public GalleryManager galleryManager;
    public boolean bottomVisible;
    public boolean dirty;
    public int fontSize;
    public float scaleFactor;
    public boolean fullScreen;
    public int chapterCount;
    public Rect visibleRect;
    public String bookPath2;
    public BookHighLight highLight;
    public WindowReadMenuBar readMenuBar;
    public String bookPath;
    public String bookKey;
    public boolean isPaused;
    public DictPlugin dictPlugin;
    public boolean isOnlineBook;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public int pageIndex;
    public boolean restoringState;
    public HighLighter highLighter;
    public int chapterIndex2;
    public String bookId2;
    public Searcher searcher;
    public int lastPageIndex = -1;
    public int lastChapterIndex = -1;
    public Time currentTime = new Time();
    public boolean isFinishing = false;
    public MotionEvent downEvent = null;
    public ReadCounter openResult = new ReadCounter();
    public boolean isAutoScroll = true;
    public boolean isSelecting = false;
    public String selectedText = "";
    public ArrayMap<String, String> extraParams = new ArrayMap<>();
    public int currentChapterIndex = -1;
    public int highlightEndPos = -1;
    public boolean awaitingTokenLogin = false;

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
        if (isPaused) {
            handleOpenError(7);
            getHandler().sendEmptyMessage(406);
            return;
        }
        DRMHelper drmHelper = new DRMHelper();
        drmHelper.setCallback(new SimpleCallback() {

            // DRMHelper callbacks are posted back to the main thread before they touch the
            // fragment or the engine.
            @Override
            public void onSuccess(final String timeStamp) {
                // Return to main thread
                IreaderApplication.getInstance().runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        handleVerifyResult(BookBrowserFragment.this,
                                verifyTimeStampOf(BookBrowserFragment.this, timeStamp, "onComplete"));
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
                        verifyTimeStampOf(BookBrowserFragment.this, null, "onError="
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
                if (canInteract(BookBrowserFragment.this)) {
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
            public void onPairRemoved(Object obj1, Object obj2, int index) {
                // All three reader windows are closed before the jump, so none stays over the new
                // page.
                getControl3(BookBrowserFragment.this).dissmiss(900000001);
                getWindowControl2(BookBrowserFragment.this).dissmiss(900000008);
                getControlForNote(BookBrowserFragment.this).dissmiss(900000017);
                if (obj1 instanceof ChapterItem) {
                    // Chapters are reached by id and bookmarks by stored position. Either way the
                    // history anchor is reset afterwards.
                    layoutCore.onGotoChap(((ChapterItem) obj1).getId());
                    PayManager.getInstance().setPackageRegion("CLI_bkmu0901", "chapList");
                } else if (obj1 instanceof BookMark) {
                    layoutCore.onGotoPosition(((BookMark) obj1).mPositon);
                }
                PositionHistory.getInstance().setAnchor(null, -1);
            }

            @Override
            public void onPairAdded(Object obj1, Object obj2, int index) {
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

    public static int setLastPageIndex(BookBrowserFragment fragment, int index) {
        fragment.lastPageIndex = index;
        return index;
    }

    public static GalleryManager getGalleryManager(BookBrowserFragment fragment) {
        return fragment.galleryManager;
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
            if (isPageNotReady()) {
                if (!isOnlineBook) {
                    onBookOpened();
                }
            } else {
                getHandler().sendEmptyMessage(410);
            }
        } else {
            handleOpenError(7);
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
                ReportLimiter.report(NoteUtils.OPEN_BOOK, params);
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
        highlightWindow.isLocalBook(ReadCoverHelper.isZeroType(getBookId2()));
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
                    if (!isBubbleShowing(BookBrowserFragment.this)) {
                        enableTtsPageTurn(true);
                    }

                    // Only a focusable window entered highlight mode, so only it clears the
                    // picture and exits that mode.
                    if (focusable) {
                        getHighLighter(BookBrowserFragment.this).clearPicture();
                        layoutCore.exitHighlight();
                    }

                    if (getNoteManager(BookBrowserFragment.this) != null) {
                        if (getNoteManager(BookBrowserFragment.this).getGuideSerial() == 9527) {
                            getNoteManager(BookBrowserFragment.this).dismissGuide();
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
                        layoutNoteBubble(BookBrowserFragment.this, highlightColor, highlightNotes);
                        break;

                    case 2:
                        clearSelectionState(BookBrowserFragment.this);
                        break;

                    case 3: // marker pen
                        layoutNoteBubble(BookBrowserFragment.this, -36352, 1);
                        BrightnessLogger.logEvent(BookBrowserFragment.this, getBookId3(BookBrowserFragment.this),
                                "line_mark", "划线马克笔");
                        break;

                    case 4: // straight line
                        layoutNoteBubble(BookBrowserFragment.this, -36352, 0);
                        BrightnessLogger.logEvent(BookBrowserFragment.this, getBookId3(BookBrowserFragment.this),
                                "line_straight", "划线_直线");
                        break;

                    case 5:
                        addUnderline(BookBrowserFragment.this);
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

                        logReadEvent(BookBrowserFragment.this, anIdea, remark, mChapterName, type, addTimeNot);
                        break;

                    case 9: {
                        // It is used to prohibit or allow copying
                        if (bookSession != null && !bookSession.isCopyAllowed()) {
                            APP.showToast(com.vellelor.iReaderFree.R.string.book_forbiden_copy);
                            dismissWindowFor(BookBrowserFragment.this);

                            return;
                        }
                        hideNoteBubble(BookBrowserFragment.this);

                        break;
                    }

                    case 10:
                    case 11:
                        enableTtsPageTurn(false);

                        String text = getSelectedTextOf(BookBrowserFragment.this);

                        // Action 11 searches inside this book. Action 10 opens the external search
                        // result. Both stop TTS page turning and close the window.
                        if (11 == action) {

                            searchInBook(BookBrowserFragment.this, text, false);
                        } else {

                            PluginRely.jumpToSearchResult(text);
                        }
                        dismissWindowFor(BookBrowserFragment.this);

                        break;

                    case 12:

                        openWiki(BookBrowserFragment.this);

                        break;

                    case 13: // wave
                        layoutNoteBubble(BookBrowserFragment.this, -36352, 4);
                        BrightnessLogger.logEvent(BookBrowserFragment.this, getBookId3(BookBrowserFragment.this),
                                "line_wave", "划线_波浪");
                        break;

                    case 14: {
                        String cText = getSelectedTextOf(BookBrowserFragment.this);
                        // An empty selection has nothing to correct, so the window just closes.
                        if (StringUtil.isEmpty(cText)) {
                            dismissWindowFor(BookBrowserFragment.this);
                            return;
                        }
                        enableTtsPageTurn(false);
                        String bId = "";
                        // The session's book id is preferred, with getBookId3 as the fallback when
                        // no book item is loaded.
                        if (bookSession != null && bookSession.getBookItem() != null) {
                            bId += bookSession.getBookItem().mBookID;
                        } else {
                            bId = getBookId3(BookBrowserFragment.this);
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
                        dismissWindowFor(BookBrowserFragment.this);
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
            String selectedText = getSelectedText();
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

    public static WindowControl getWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static FragmentPresenter getPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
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

}
