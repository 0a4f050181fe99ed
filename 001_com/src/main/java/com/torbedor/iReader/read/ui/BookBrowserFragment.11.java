package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.ui.view.TTSDoubleClickTipsView;
import com.torbedor.iReader.read.Tts.ui.view.TTSReturnToTTSView;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowAddShelfNotice;
import com.torbedor.iReader.ui.window.WindowAllFont;
import com.torbedor.iReader.ui.window.WindowChapterMark;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowPublicNoteBubble;
import com.torbedor.iReader.ui.window.WindowReadMenuBar;

import assist.ReadAssist;

import bookinfo.AutoOrderStore;
import reader.overlay.BookInfoStore;

import cache.BookCache;
import cache.ChapterCache;

import app.cloudsync.CloudManager;
import app.cloudsync.CloudUtils;

import app.reader.ReadCoverHelper;

import helper.ReadHelper;

import idea.IdeaManager;

import java.util.ArrayList;
import java.util.List;

import open.OpenResult;

import app.page.PageRouter;

import app.presenter.ReadOrderPresenter;

import readlog.ReadLogListener;

import app.reader.notes.BookSession;

import stat.EventTracker;

import statusbar.StatusBarHelper;

import app.util.StringUtil;

import app.observable.TtsUtils;

/**
 * Reading screen fragment. It receives EPUB font-switch notifications, engine events and token
 * requests through the interfaces it implements. Static accessors and setters expose its fields
 * and private members to anonymous listeners and other classes.
 */
public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter> implements GlobalObserver.EpubFontSwitchObserver,
        JNIEventCallback, JNITokenLoader {
    public boolean addShelfPrompted;
    public IReadWidget readWidget;
    public JNIDividePageCallback dividePageCallback;
    public JNINavigationCallback navigationCallback;
    public WindowAllFont allFontWindow;
    public BookViewContentRoot contentRoot;
    public ReadLogListener readLogListener;
    public ReadLogListener ttsReadLogListener;
    public BookInfoStore bookInfoStore;
    public WindowChapterMark chapterMarkWindow;
    public TTSDoubleClickTipsView ttsDoubleClickTips;
    public Runnable hideTtsTipsTask;
    public TTSReturnToTTSView ttsReturnView;
    public BookSession bookSession;
    public SystemBarTintManager statusBarTint;
    public WindowPublicNoteBubble publicNoteBubble;
    public int touchState;
    public boolean bottomVisible;
    public boolean chapterTailPending;
    public Intent resultIntent;
    public boolean destroyed;
    public String bookPath2;
    public BookHighLight highLight;
    public WindowReadMenuBar readMenuBar;
    public long noteId;
    public IdeaManager ideaManager;
    public boolean isOpenError;
    public boolean paused;
    public String bookName;
    public boolean fontChanged;
    public String chapterName;
    public int pageIndex;
    public String bookId2;
    public boolean menuShowing;
    public boolean fromShelf;
    public boolean resumed;
    public boolean autoScrolling;
    public boolean catalogLoaded;
    public boolean ttsPlaying;
    public boolean pageReady;
    public ReadAssist readAssist;
    public boolean isOnlineBook;
    public LayoutCore layoutCore;
    public float touchDownY;
    public boolean layoutDone;
    public ConfigChanger configChanger;
    public HighLighter highLighter;
    /**
     * Holds -1 until a chapter index is assigned.
     */
    public int chapterIndex = -1;
    public boolean highlightMode = false;
    public MotionEvent lastMotionEvent = null;
    public OpenResult openResult = new OpenResult();
    /**
     * Holds -1 until a page is queued.
     */
    public int pendingPage = -1;
    public boolean isSearching = false;
    public boolean exitRequested = false;
    /**
     * Runnable that does nothing, for callers that need a non-null task.
     */
    public Runnable emptyTask = new Runnable() {
        @Override
        public void run() {}
    };

    public static int bookTypeOf(BookBrowserFragment fragment) {
        return fragment.getBookType();
    }

    public static WindowControl controlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static void refreshReadStateOf(BookBrowserFragment fragment) {
        fragment.refreshReadState();
    }

    public static WindowControl windowControlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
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
        if (isViewAttached(ttsReturnView) && ttsReturnView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (TtsUtils.shouldShowDoubleClickTip(bookSession)) {
            // The tip view is built once and reused on later calls. Its click listener hides it.
            if (ttsDoubleClickTips == null) {
                ttsDoubleClickTips = new TTSDoubleClickTipsView(getContext());
                LinearLayout tipsLayout = ttsDoubleClickTips.tipsLayout;
                if (tipsLayout != null) {
                    tipsLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BookBrowserFragment.hideTtsTipsOf(BookBrowserFragment.this);
                        }
                    });
                }
            }
            // The view is added only when it is not already attached, so repeated calls never add
            // it twice.
            if (ttsDoubleClickTips.getParent() == null) {
                // -2 is WRAP_CONTENT in both directions.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
                params.bottomMargin = Util.dipToPixel2(60);
                // bottom | center_horizontal
                params.gravity = 81;
                contentRoot.addView(ttsDoubleClickTips, params);
            }
            if (getHandler() != null) {
                // Hides the tip after 5000 ms. This step is skipped when there is no handler, and
                // then the tip stays until it is hidden some other way.
                hideTtsTipsTask = new Runnable() {
                    @Override
                    public void run() {
                        BookBrowserFragment.hideTtsTipsOf(BookBrowserFragment.this);
                    }
                };
                getHandler().postDelayed(hideTtsTipsTask, 5000L);
            }
            setTtsTipsVisible(true);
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
        fragment.updateBookMarks(list);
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
     * Runs after page division finishes. The info bar is refreshed first. When font checks are on,
     * unsupported font names are passed through the font manager, logged one by one, and shown to
     * the user.
     */
    private final void onDivideEnd() {
        layoutCore.onRefreshInfobar();
        if (bookSession.needCheckFonts()) {
            String[] unSupportFonts = layoutCore.getUnSupportFonts();
            TypefaceManager.getInstance().fixZYFontName(unSupportFonts);
            if (unSupportFonts != null) {
                for (int index = 0; index < unSupportFonts.length; index++) {
                    LOG.E("LOG", "unsp font:" + unSupportFonts[index]);
                }
            }
            showUnsupportedFontTip(unSupportFonts);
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

    public static ReadHelper readHelperOf(BookBrowserFragment fragment) {
        return fragment.readHelper;
    }

    public static void reloadBookOf(BookBrowserFragment fragment) {
        fragment.reloadBook();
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
            if (bookSession.addHighlight(null, color, notesType) < 0L) {
                APP.showToast(com.vellelor.iReaderFree.R.string.add_bookNote_isExist);
            }
        } else if (current.isNote()) {
            if (bookSession.changeNoteType(highLight, notesType) < 0L) {
                APP.showToast(com.vellelor.iReaderFree.R.string.add_failed);
            }
        } else {
            BookHighLight edited = highLight;
            // The old type is read before editHighlight so the engine can move the item from its
            // old type to its new one.
            int oldNotesType = edited.notesType;
            bookSession.editHighlight(edited, color, notesType);
            LayoutCore core = layoutCore;
            BookHighLight updated = highLight;
            core.editHighlightItem(updated.id, oldNotesType, updated.getType());
            layoutCore.onRefreshPage(true);
            ideaManager.updateHighlight(highLight);
        }
        // The menu closes in every case, including after a failure toast.
        closeHighlightMenu();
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
        fragment.initBookView();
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
        if (ReadCoverHelper.isZeroType(getBookType())) {
            PluginRely.showToast(getResources().getString(com.vellelor.iReaderFree.R.string.read_next_page_last));
            return;
        }
        BookSession session = bookSession;
        if (session != null && session.getBookItem() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("id", String.valueOf(bookSession.getBookItem().mBookID));
            bundle.putInt("chapterId", bookSession.getChapterId());
            bundle.putInt("fromType", 2);
            bundle.putString("name", bookSession.getBookItem().mName);
            // overStatus is 0 only when the session is not finished and the book item's status is
            // 0. Otherwise it is 1.
            if (!bookSession.isFinished() && bookSession.getBookItem().mBookOverStatus == 0) {
                bundle.putInt("overStatus", 0);
            } else {
                bundle.putInt("overStatus", 1);
            }
            // The book counts as free when the presenter's charge type is 0.
            bundle.putBoolean("isBookFree", ((ReadOrderPresenter) mPresenter).chargeType == 0);
            if (getActivity() != null) {
                PageRouter.startFragment(true, getActivity(),
                        PageRouter.getPluginPath("pluginweb_pub_bookstore2") + "/ChapterTailFragment", bundle, -1, true);
            }
        }
    }

    /**
     * The selection is converted when the language flag is set. The toast appears only if the
     * clipboard write succeeds, but the menu always closes.
     */
    private void copySelectedText() {
        String text = getSelectedText();
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            text = core.convertStrFanJian(text, 1);
        }
        if (Util.setClipTxt(text)) {
            APP.showToast(getResources().getString(com.vellelor.iReaderFree.R.string.content_copy));
        }
        closeHighlightMenu();
        EventTracker.trackClick(this, text, "a_copy", "\u590d\u5236");
    }

    private void openFailWithMessage(int failCode, String failMessage) {
        handleOpenFail(failCode, failMessage, "");
    }

    public static WindowControl popupControlOf(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static FragmentPresenter presenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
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
        if (isSerialEpub()) {
            List list = bookSession.getChapterList(false);
            if (list != null) {
                int size = list.size();
                if (size <= 0) {
                    return false;
                }
                layoutCore.clearCatalogList();
                layoutCore.addCatalogStart(bookSession.getCatalogStartId(), bookSession.getCatalogStartVersion());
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
            bookSession.deleteHighlight(current);
            if (highLight != null) {
                String cloudBookId = CloudUtils.getCloudBookId(bookSession.getBookItem());
                if (!StringUtil.isEmpty(cloudBookId)) {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(highLight.unique);
                    CloudManager.getInstance().deleteNotes(2, cloudBookId, list);
                }
                highLight = null;
            }
        } else {
            bookSession.deleteSelection();
        }
        closeHighlightMenu();
    }

    /**
     * Chapter add, change and update events are ignored unless the book is a serial EPUB.
     */
    private final void onSerialChapterAdd(int chapter, int version) {
        if (isSerialEpub()) {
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
        OpenResult result = openResult;
        result.code = failCode;
        result.message = failMessage;
        isOpenError = true;
        // Zero-type books record the error but show no failure page.
        if (!ReadCoverHelper.isZeroType(getBookType())) {
            showOpenFailPage(extra);
        }
    }

    public static ReadLogListener readLogListenerOf(BookBrowserFragment fragment) {
        return fragment.readLogListener;
    }

    public static FragmentPresenter fragmentPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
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
     * saveBook is called even when there is no book item. The caches are cleared only when an item
     * exists.
     */
    private void clearBookCache() {
        BookSession session = bookSession;
        BookItem item;
        if (session == null) {
            item = null;
        } else {
            item = session.getBookItem();
        }
        BookSession.saveBook(item, true, true);
        if (item != null) {
            BookCache.getInstance().remove(item.mBookID);
            ChapterCache.getInstance().remove(item.mBookID);
        }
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
            id = bookSession.addHighlight(null, color, 2);
            noteId = id;
        } else if (!current.isNote()) {
            id = bookSession.addNote(highLight);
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
        if (isSerialEpub()) {
            updateSerialChapterRange(chapter, version, true);
        }
    }

    /**
     * Offers to add the book to the shelf. This happens only when the read time is known, no other
     * window is showing, at least 300 seconds (five minutes) have been read, and no prompt has
     * been accepted yet.
     */
    private void showAddShelfNotice() {
        ReadLogListener listener = readLogListener;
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
        readLogListener.setCounting(false);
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
                // Only button 18 marks the prompt as done and stores "<bookId>-false" in the temp
                // preferences.
                if (buttonId == 18) {
                    BookBrowserFragment.setAddShelfPrompted(BookBrowserFragment.this, true);
                    SPHelperTemp.getInstance()
                            .setString("sp_tts_isaddshelf", BookBrowserFragment.this.bookSession.getBookItem().mBookID + "-false");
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
        closeHighlightMenu();
    }

    private final void onSerialChapterUpdate(int chapter, int version) {
        if (isSerialEpub()) {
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
                if (BookBrowserFragment.getReaderMenuBar(BookBrowserFragment.this) != null) {
                    BookBrowserFragment.getReaderMenuBar(BookBrowserFragment.this).refreshFont();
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
            if (item != null && AutoOrderStore.getInstance().contains(item.mBookID)) {
                item.mAutoOrder = AutoOrderStore.getInstance().get(item.mBookID);
            }
        }
    }
}
