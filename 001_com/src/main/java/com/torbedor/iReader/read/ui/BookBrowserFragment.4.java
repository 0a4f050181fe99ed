package com.torbedor.iReader.read.ui;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.cloud3.vo.CRestoreRsp;
import com.torbedor.iReader.core.valviVio.bean.ReadOrder;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.read.Tts.ui.view.TTSReturnToTTSView;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.WindowAllFont;
import com.torbedor.iReader.ui.window.WindowCommonHighlight;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowReadNoteHighlight;
import com.torbedor.iReader.ui.window.WindowSite;

import app.plugin.dict.DictPlugin;
import helper.ReadHelper;
import idea.IdeaManager;
import app.launch.OnlineNavigator;
import app.presenter.ReadOrderPresenter;
import reader.overlay.ChapterAdHandler;
import reader.TouchHelper;
import app.reader.notes.BookSession;
import stat.EventTracker;

import java.util.HashMap;

public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader {
    public CommonWindow commonWindow;
    public WindowWebView webWindow;
    public ChapterAdHandler bookDataSource;
    public View.OnKeyListener keyListener;
    public boolean isGuideShown;
    public JNIDividePageCallback dividePageCallback;
    public JNINavigationCallback navigationCallback;
    public WindowAllFont allFontWindow;
    public GestureDetector gestureDetector;
    public BookViewContentRoot contentRoot;
    public TouchHelper touchHelper;
    public TTSReturnToTTSView ttsReturnView;
    public BookSession bookSession;
    public ReadHelper readHelper;
    public CRestoreRsp restoreResponse;
    public int pageIndex;
    public float scaleFactor;
    public boolean isBookOpened;
    public Rect visibleRect;
    public BookHighLight highLight;
    public IdeaManager ideaManager;
    public IdeaCallback ideaCallback;
    public boolean isTtsMode;
    public String lastEventStr;
    public String tailAdId;
    public String bookPath;
    public boolean isVertical;
    public boolean isRestoring;
    public DictPlugin dictPlugin;
    public boolean isNightChanged;
    public LayoutCore layoutCore;
    public boolean isOrderShown;
    public ConfigChanger configChanger;
    public boolean isFeeShown;
    public HighLighter highLighter;
    public String openFrom;
    public Activity_BookBrowser_TXT activity;
    public boolean isBatchOrdering;
    public int screenWidth = -1;
    public int screenHeight = -1;
    public Time currentTime = new Time();
    public boolean paused = false;
    public MotionEvent pointerDownEvent = null;
    public boolean isLocked = false;
    public int[] layoutPadding = new int[]{0, 0, 0, 0};
    public int extraInfoBarHeight = Util.dipToPixel2(6);
    public boolean firstRender = true;
    public boolean isDialogShowing = false;
    public boolean fullScreen = false;
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // isRefreshPending stays true until the posted page refresh has actually run.
            layoutCore.onRefreshPage(true);
            isRefreshPending = false;
        }
    };
    public boolean isRefreshPending = false;
    public boolean isExitPending = false;


    /**
     * The listener is installed only when both the book session and the content root exist.
     * Dispatch order is: scaling/scrolling helper, gallery touch target, two-finger press to the
     * core, single-finger gallery, then the gesture detector.
     */
    private void setupTouchListener() {
        gestureDetector = new FragmentTouchDetector(new FragmentGestureListener());

        if (bookSession != null && contentRoot != null) {
            contentRoot.setLongClickable(true);
            contentRoot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    // Masking strips the pointer-index bits, so POINTER_DOWN and POINTER_UP for
                    // any finger compare equal to the constants.
                    int action = e.getAction() & MotionEvent.ACTION_MASK;
                    // Any new touch closes the read widget menu first.
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (getReadWidget(BookBrowserFragment.this) != null) {
                            getReadWidget(BookBrowserFragment.this).closeMenu();
                        }
                    }
                    int pointerCount = e.getPointerCount();
                    if (pointerCount > 1) {
                        if (getTouchHelper(BookBrowserFragment.this) != null && (getTouchHelper(BookBrowserFragment.this).isScaling() || getTouchHelper(BookBrowserFragment.this).isScrolling())) {
                            if (getLastMotionEvent(BookBrowserFragment.this) != null) {
                                // Replays the saved second-finger press once, so the helper sees
                                // the start of the gesture. The copy is recycled and cleared so it
                                // is not replayed twice.
                                getTouchHelper(BookBrowserFragment.this).onTouch(v, getLastMotionEvent(BookBrowserFragment.this));
                                getLastMotionEvent(BookBrowserFragment.this).recycle();
                                setLastMotionEvent(BookBrowserFragment.this, null);
                            }
                            boolean isHandle = getTouchHelper(BookBrowserFragment.this).onTouch(v, e);
                            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                getTouchHelper(BookBrowserFragment.this).setTouching(false);
                            }
                            return isHandle;
                        }
                        if (getGalleryManager(BookBrowserFragment.this) != null && (getGalleryManager(BookBrowserFragment.this).getTouchTarget() != null)) {
                            if (pointerDownEvent != null) {
                                // Same one-time replay for the gallery touch target. A copy made
                                // with MotionEvent.obtain must be recycled by whoever drops it.
                                getGalleryManager(BookBrowserFragment.this).getTouchTarget().onTouchEvent(pointerDownEvent);
                                pointerDownEvent.recycle();
                                pointerDownEvent = null;
                            }
                            return getGalleryManager(BookBrowserFragment.this).getTouchTarget().onTouchEvent(e);
                        }
                        // Only the arrival of the second finger is offered to the layout core. If
                        // the core claims it, the event is consumed and later events are routed to
                        // the scaling/scrolling helper or the gallery.
                        if (action == MotionEvent.ACTION_POINTER_DOWN && pointerCount == 2) {
                            if (layoutCore.onTwoFingerPress((int) e.getX(0), (int) e.getY(0),
                                    (int) e.getX(1), (int) e.getY(1))) {
                                // Cancel the running gesture and keep copies of the event to replay later
                                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                                    // The detector gets a cancel so it drops the one-finger
                                    // gesture in progress. This changes e in place, so both copies
                                    // below must be set back to POINTER_DOWN.
                                    e.setAction(MotionEvent.ACTION_CANCEL);
                                    getGestureDetector(BookBrowserFragment.this).onTouchEvent(e);
                                }
                                // Two separate copies are kept, one for the touch helper and one
                                // for the gallery target. Each consumer replays and recycles only
                                // its own copy.
                                setLastMotionEvent(BookBrowserFragment.this, MotionEvent.obtain(e));
                                getLastMotionEvent(BookBrowserFragment.this).setAction(MotionEvent.ACTION_POINTER_DOWN);
                                pointerDownEvent = MotionEvent.obtain(e);
                                pointerDownEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                                return true;
                            }
                        }

                    }
                    if (pointerCount == 1) {
                        if (getGalleryManager(BookBrowserFragment.this) != null
                                && ((e.getAction() != MotionEvent.ACTION_DOWN && isTouchHandled(BookBrowserFragment.this)) || getGalleryManager(BookBrowserFragment.this).isTouchInside(e))) {
                            if (getDownEvent(BookBrowserFragment.this) != null) {
                                // The saved DOWN is replayed first, so the gallery sees the start
                                // of a gesture it claims partway through.
                                getGalleryManager(BookBrowserFragment.this).handleTouch(getDownEvent(BookBrowserFragment.this));
                                getDownEvent(BookBrowserFragment.this).recycle();
                                setDownEvent(BookBrowserFragment.this, null);
                            }
                            boolean flag = getGalleryManager(BookBrowserFragment.this).handleTouch(e);
                            if (flag) {
                                // The gallery keeps ownership until the gesture ends with CANCEL,
                                // UP or OUTSIDE.
                                setTouchHandled(BookBrowserFragment.this, e.getAction() != MotionEvent.ACTION_CANCEL && e.getAction() != MotionEvent.ACTION_UP && e.getAction() != MotionEvent.ACTION_OUTSIDE);
                                return flag;
                            }
                        } else {
                            setTouchHandled(BookBrowserFragment.this, false);
                        }

                        if (action == MotionEvent.ACTION_DOWN && pointerCount == 1) {
                            // A copy of every single-finger DOWN is kept so it can be replayed to
                            // the gallery later.
                            setDownEvent(BookBrowserFragment.this, MotionEvent.obtain(e));
                            getDownEvent(BookBrowserFragment.this).setAction(MotionEvent.ACTION_DOWN);
                        }

                    }
                    // While the lower bar is shown, events that nothing above claimed are returned
                    // unhandled instead of reaching the gesture detector.
                    if (!isLowerBarShown(BookBrowserFragment.this)) {
                        return getGestureDetector(BookBrowserFragment.this).onTouchEvent(e);
                    }

                    return false;
                }
            });
        }
    }

    private final void dispatchHighlightStrs(JNIMessageStrs strs, Rect r) {
        if (isDialogShowing) {
            showPinchImage(strs, -1, r, false, true);
        }
    }

    /**
     * Window ID 900000014 is shared by show and dismiss. Choosing item 1 hides the note navigation
     * icon, then restores the saved bundle once and clears it. With no bundle it shows an empty
     * message.
     */
    private void showNoteHighlight(RectF rectF) {
        WindowReadNoteHighlight.OnNoteHighlightClickListener listener = new WindowReadNoteHighlight.OnNoteHighlightClickListener() {
            @Override
            public void onClick(int index) {
                if (index == 1) {
                    HighLighter.sIsShowNoteNaviIcon = false;
                    getNoteWindowControl(BookBrowserFragment.this).dissmiss(900000014);
                    if (getBundle(BookBrowserFragment.this) != null) {
                        restoreFromBundle(BookBrowserFragment.this, getBundle(BookBrowserFragment.this));
                        setSavedState(BookBrowserFragment.this, null);
                    } else {
                        showBookMessage(BookBrowserFragment.this, "");
                    }
                }
            }
        };
        WindowReadNoteHighlight windowReadNoteHighlight = new WindowReadNoteHighlight(getContext(), rectF, listener);
        mControl.show(900000014, windowReadNoteHighlight);
    }

    public static WindowControl getControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static FragmentPresenter getPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static Time getTime(BookBrowserFragment fragment) {
        return fragment.currentTime;
    }

    public static FragmentPresenter getFragmentPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    /**
     * With the dictionary plugin installed, the plugin's own dictionary is initialised. Otherwise
     * only the segmentation dictionary path is set.
     */
    private void initDictPlugin() {
        dictPlugin = (DictPlugin) PluginFactory.createPlugin("plugin_dict2");
        if (isDictPluginInstalled()) {
            dictPlugin.initDict();
        } else {
            setSegDictPath();
        }
    }

    /**
     * Returns early without a data source, session or book item. Control words in str1 are handled
     * and end the call. Any other string is routed by its scheme prefix.
     */
    private final void handleNavigationStrs(JNIMessageStrs strs) {
        ChapterAdHandler bds = bookDataSource;
        if (bds == null || bookSession == null || bookSession.getBookItem() == null) {
            return;
        }
        if (!TextUtils.isEmpty(strs.str1)) {
            int objIndex = bookSession.getCurrentChapterIndex();
            int effectMode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
            if (effectMode == 3) {
                // In effect mode 3 the current page index is used instead of the chapter index.
                objIndex = pageIndex;
            }
            if ("fee_reload".equals(strs.str1)) {
                mPresenter.refreshChapterOrder(String.valueOf(bookSession.getBookItem().mBookID), objIndex);
                return;
            } else if ("chapter_order".equals(strs.str1)) {
                orderChapter(bookSession.getBookItem().mBookID, objIndex);
                return;
            } else if ("batch_order".equals(strs.str1)) {
                setBatchOrderMode(0);
                isBatchOrdering = false;
                return;
            } else if ("ad_button_href".equals(strs.str1)) {
                HashMap<String, ReadOrder> map = ReadOrderPresenter.readOrderCache;
                if (map != null && map.size() > 0) {
                    // The cache key is the book ID string followed by objIndex + 1, concatenated
                    // rather than added. For example, book 123 with objIndex 4 gives "1235".
                    ReadOrder order = map.get(String.valueOf(bookSession.getBookItem().mBookID) + (objIndex + 1));
                    if (order != null && order.mAdInfo != null && !TextUtils.isEmpty(order.mAdInfo.mUrl)) {
                        OnlineNavigator.openOnlineWithRightStr(order.mAdInfo.mUrl, "");
                    }
                }
                return;
            }

        }

        if (strs.str1.startsWith("iReaderDorsaLor://")) {
            bds.handleChapAdScheme(getActivity(), strs.str1);
        } else if (strs.str1.startsWith("iReaderComment://")) {
            openCommentPage();
        } else {
            bds.handleUrl(getActivity(), bookSession, strs.str1);
        }
    }

    private final void showTaggingView(String txt, Rect r) {
        TaggingView taggingView = new TaggingView(getActivity().getApplicationContext(), txt,
                WindowCommonHighlight.getContentMaxWidth());
        TwoPointF points = new TwoPointF();
        points.mPoint1 = new PointF(r.left, r.top);
        points.mPoint2 = new PointF(r.right, r.bottom);
        WindowCommonHighlight highlight = new WindowCommonHighlight(getContext(), taggingView, taggingView.mWidth, taggingView.mHeight, points);
        // Window ID 900000002 is shared with the extended tagging popup and with its dismissal on
        // link click.
        mControl.show(900000002, highlight);
    }

    public static void callOpenNoteDetail(BookBrowserFragment fragment, int chapId, BookHighLight light) {
        fragment.openNoteDetail(chapId, light);
    }

    public static CRestoreRsp getRestoreRsp(BookBrowserFragment fragment) {
        return fragment.restoreResponse;
    }

    public static WindowControl getWindowControl(BookBrowserFragment fragment) {
        return fragment.mControl;
    }

    public static void refreshLayout(BookBrowserFragment fragment) {
        fragment.onBookOpened();
    }

    private void updateFullscreenBg() {
        // Landscape screens and tall portrait screens keep the background inside the layout
        if (activity.isScreenPortrait() && !(screenHeight * 1.0F / screenWidth >= 1.89F)) {
            layoutCore.setForceFullscreenBgContainLayout(false);
        } else {
            layoutCore.setForceFullscreenBgContainLayout(true);
        }
    }

    private final void reloadBook(int mBookID) {
        // An ID of 0 keeps the current book ID.
        if (mBookID != 0) {
            bookSession.getBookItem().mBookID = mBookID;
        }
        // Reload runs on the thread pool. Session and finishing state are checked again when the
        // task runs, because they may have changed after submission.
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                BookBrowserFragment fragment = BookBrowserFragment.this;
                if (fragment.bookSession != null && !fragment.isFinishing()) {
                    BookBrowserFragment.this.bookSession.reload(false);
                }
            }
        });
    }

    private final void showExtendedTagging(String txt, final Rect r) {
        final int leftMargin = getResources().getDimensionPixelSize(com.vellelor.iReaderFree.R.dimen.padding_margin_15);
        final int topMargin = getResources().getDimensionPixelSize(com.vellelor.iReaderFree.R.dimen.padding_margin_10);

        // Four times the side margin is reserved. For example, a 1080 px display with a 45 px
        // margin gives a 900 px text width.
        final int textWidth = DeviceInfor.DisplayWidth(getActivity()) - (leftMargin << 2);

        final TaggingViewExtended tagView = new TaggingViewExtended(getActivity(), txt, textWidth, leftMargin, topMargin);

        tagView.setOnLinkClickListener(new TaggingViewExtended.OnLinkClickListener() {

            @Override
            public void onLinkClick(String url) {
                getTagWindowControl(BookBrowserFragment.this).dissmiss(900000002);
                getChapterAdHandler(BookBrowserFragment.this).handleUrl(getActivity(), bookSession, url);
            }
        });
        tagView.setOnMeasureListener(new TaggingViewExtended.OnMeasureListener() {

            @Override
            public void onMeasured(int width, int height) {
                ((ViewGroup) tagView.getParent()).removeView(tagView);
                // The tag view was detached above because a view can have only one parent. It was
                // kept invisible only while it was being measured.
                tagView.setVisibility(View.VISIBLE);

                int w = width;
                if (w > textWidth)
                    w = textWidth;

                int screenW = contentRoot.getMeasuredWidth();
                int screenH = contentRoot.getMeasuredHeight();
                TaggingLayout layout = new TaggingLayout(getActivity());
                // The popup size adds the padding on both sides, plus the triangle height
                // vertically.
                final int displayW = w + leftMargin * 2;
                final int displayH = height + topMargin * 2 + layout.getTriangleHeight();
                // Centres the popup on the text rect. For example, r.left 100, r.right 300 and
                // displayW 400 give 200 - 200 = 0.
                int displayX = r.left + (r.right - r.left) / 2 - (displayW / 2);
                int displayY = r.top - displayH - 5;
                float windowPivotY = 1.0f;
                final int triangleW = layout.getTriangleWidth();
                // Keeps the popup inside the content width, with one margin from the edge it hit.
                if (displayX < 0) {
                    displayX = leftMargin;
                } else if (displayX + displayW > screenW) {
                    displayX = screenW - displayW - leftMargin;
                }

                // The triangle x is relative to the popup, so it points at the centre of the rect.
                int tX = r.left + (r.right - r.left) / 2 - (triangleW / 2 + displayX);
                layout.setTriangle(tX, true);
                if (displayY < 0) {
                    // No room above the text: show below it when there is more space there
                    int topWindow = r.top - 5;
                    int bottomWindow = screenH - r.bottom - 5;
                    displayY = r.bottom;
                    // The side with more free space wins. Height is capped to that space, and the
                    // ScrollView lets capped content scroll.
                    if (topWindow < bottomWindow) {
                        // Pivot 0 grows the window downward from the text. Pivot 1 grows it
                        // upward. The x pivot is the rect centre as a fraction of the popup width.
                        windowPivotY = 0;
                        layout.setTriangle(tX, false);
                        if (bottomWindow <= displayH) {
                            height = bottomWindow;
                        } else {
                            height = displayH;
                        }
                    } else {
                        if (topWindow <= displayH) {
                            height = topWindow;
                        } else {
                            height = displayH;
                        }
                        // Above the text, the popup's bottom edge stays at r.top whatever the
                        // capped height.
                        displayY = r.top - height;
                    }
                } else {
                    height = displayH;
                }

                ScrollView scrollView = new ScrollView(getActivity());
                scrollView.setLayoutParams(new WindowManager.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
                scrollView.addView(tagView);
                scrollView.setVerticalScrollBarEnabled(false);

                layout.addView(scrollView);
                layout.setBackgroundColor(0);
                layout.setPadding(leftMargin, topMargin, leftMargin, topMargin);
                WindowSite windowSite = new WindowSite(getActivity().getApplicationContext(), displayX, displayY, displayW, height);
                windowSite.setWindowPivotY(windowPivotY, (r.left + (r.right - r.left) / 2 - displayX) * 1.0f / displayW);
                windowSite.setBodyView(layout);
                getSiteWindowControl(BookBrowserFragment.this).show(900000002, windowSite);
            }
        });

        if (getActivity().getWindow() != null) {
            // The tag view is first added invisibly to the activity content only so that it can be
            // measured. onMeasured then moves it into the popup.
            getActivity().addContentView(tagView, new LinearLayout.LayoutParams(textWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        tagView.setVisibility(View.INVISIBLE);
        tagView.startMeasure();
    }

    public static void notifyIndex(BookBrowserFragment fragment, int paramEvent) {
        fragment.dismissWindowQuietly(paramEvent);
    }

    /**
     * Returns the stored response so the assignment can be used as an expression.
     */
    public static CRestoreRsp setRestoreRsp(BookBrowserFragment fragment, CRestoreRsp rsp) {
        fragment.restoreResponse = rsp;
        return rsp;
    }

    public static boolean isFirstRender(BookBrowserFragment fragment) {
        return fragment.firstRender;
    }

    public static FragmentPresenter getBasePresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private void showAddToShelfDialog() {
        if (activity == null) {
            return;
        }
        AlertDialogController mAlertDialogController = activity.getAlertDialogController();
        mAlertDialogController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object results) {
                boolean flagAdd = true;
                // Type 1 leaves the shelf state untouched. Type 12 is delegated and counts as
                // adding. Type 11 marks the book as added and stores "<bookID>-false". Every other
                // type counts as not adding.
                if (type == 1) {
                    return;
                }
                if (type == 12) {
                    handleAddShelfDialog(BookBrowserFragment.this);
                } else {
                    if (type == 11) {
                        setAddedToShelf(BookBrowserFragment.this, true);
                        SPHelperTemp.getInstance().setString("sp_tts_isaddshelf", bookSession.getBookItem().mBookID + "-false");
                    }
                    flagAdd = false;
                }
                onShelfDialogResult(BookBrowserFragment.this, flagAdd);
            }
        });
        String content = APP.getString(com.vellelor.iReaderFree.R.string.add_to_bookshelf);
        String content2 = APP.getString(com.vellelor.iReaderFree.R.string.wether_add_shelf);
        String first = APP.getString(com.vellelor.iReaderFree.R.string.cancel);
        String second = APP.getString(com.vellelor.iReaderFree.R.string.btn_ok);

        mAlertDialogController.showDialog(activity, content2, content, first, second, true, true);
        EventTracker.trackClick(getEventPageUrl(), getChapterKey(), "a_add_booshelf", "加入书架");
    }

    /**
     * The highlighter is created only once, but it is rewired to the current core, config and
     * bookmarks on every call. It also becomes the core's draw callback.
     */
    private void initHighLighter() {
        if (highLighter == null) {
            highLighter = new HighLighter(getHandler());
        }

        highLighter.setIsVertical(isVertical);
        highLighter.setIdeaManager(ideaManager);
        highLighter.setConfigChanger(configChanger);
        highLighter.setCore(layoutCore);
        layoutCore.setCoreDrawCallback(highLighter);
        highLighter.setBookMarks(bookSession.getBookMarks());
    }

    private final void handleTailPageAd(JNIMessageStrs strs, int x, int y) {
        // The last event string is recorded even when it carries no tail-page ad.
        lastEventStr = strs.str1;
        String prefix = "insertTailPageAD:";
        if (!TextUtils.isEmpty(lastEventStr) && strs.str1.startsWith(prefix)) {
            // For example, "insertTailPageAD:42" yields ad ID "42", which is stored, passed to the
            // data source when present, and reported.
            String adId = strs.str1.substring(prefix.length());
            tailAdId = adId;
            ChapterAdHandler handler = bookDataSource;
            if (handler != null) {
                handler.setChapPageAdId(adId);
            }
            reportChapAdShow(adId);
            return;
        }
        if (bookSession != null && bookSession.getBookItem() != null) {
            String mName = bookSession.getBookItem().mName;
            String.valueOf(bookSession.getBookItem().mBookID);
        }
    }

}
