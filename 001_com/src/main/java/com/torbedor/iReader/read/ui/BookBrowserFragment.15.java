package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import app.backup.DownloadInfo2;
import app.cloudsync.CloudManager;
import app.cloudsync.CloudUtils;
import app.history.PositionHistory;
import app.model.IdeaNote;
import app.presenter.ReadOrderPresenter;
import app.reader.ReadCoverHelper;
import app.reader.notes.BookSession;
import app.reader.notes.ZyEpubBook;
import app.valvivio.DrmTokenTask;
import app.valvivio.OnlineDownloadManager;
import app.util.BitmapUtil;
import app.util.NetworkTools;
import app.util.StringUtil;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.NightReadFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.fee.RefundManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.bean.ReadSettingChangeRecorder;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.WindowChapterMark;
import com.torbedor.iReader.ui.window.WindowLineNote;
import com.torbedor.iReader.ui.window.WindowPublicNoteBubble;
import com.torbedor.iReader.ui.window.WindowReadMenuBar;
import com.torbedor.iReader.ui.window.WindowReadNoteBubble;
import com.torbedor.iReader.ui.window.WindowUIChapList;

import idea.IdeaManager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import player.PlayerCallbackHolder;
import plugin.PluginStateManager;
import reader.overlay.BookInfoStore;
import reader.overlay.BookPosition;
import reader.overlay.ChapterAdHandler;
import reader.overlay.PageStateStore;
import read.monitor.ReadExceptionDetector;
import pay.PayManager;
import tts2.TtsManager;
import tts2.TtsPlayerPresenter;
import upload.OpenBookSilentUploader;

/**
 * 阅读器浏览界面（Fragment 形态）。
 */
public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter> implements
    GlobalObserver.EpubFontSwitchObserver,
    JNIEventCallback, JNITokenLoader {
    public IReadWidget readWidget;
    public ChapterAdHandler bookDataSource;
    public JNINavigationCallback navigationCallback;
    /**
     * 顶级主界面中的view
     */
    public BookViewContentRoot contentRoot;
    public BookPosition bookPosition;
    public BookInfoStore bookInfoStore;
    public ReadExceptionDetector bookmarkHelper;
    public ContentObserver settingsObserver;
    public NightReadFrameLayout nightFrame;
    public boolean isCacheLimitBook;
    public WindowChapterMark chapterMarkWindow;
    public String gotoPosition;
    public WindowLineNote lineNoteWindow;
    public BookSession bookSession;
    public WindowReadNoteBubble noteBubble;
    public GalleryManager galleryManager;
    public WindowPublicNoteBubble publicNoteBubble;
    public Bundle savedState;
    public boolean bottomVisible;
    public boolean chapterLoaded;
    public boolean dirty;
    public float scaleFactor;        // 缩放的系数
    public ImageView coverImage;
    public int chapterIndex2;
    public boolean isRestoredViewShown;
    public String bookPath2;
    public BookHighLight highLight;
    public WindowReadMenuBar readMenuBar;
    public long bookId;
    public IdeaManager ideaManager;
    public ConfigChangeListener configListener;
    public boolean stateChanged;
    public int dialogMode;            // 弹出的对话框的模式。
    public String bookId2;
    public boolean layoutChanged;
    public boolean needRefresh;
    public boolean isOnlineBook;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public int fontSize;
    public HighLighter highLighter;
    public int chapterCount;
    public Activity_BookBrowser_TXT activity;
    public View rootView;
    public boolean isAutoScroll = true;
    public String selectedText = "";
    /**
     * -1 means no chapter has been recorded yet.
     */
    public int chapIndex = -1;
    public boolean awaitingTokenLogin = false;
    /**
     * -1 means no chapter is waiting for a token login.
     */
    public int pendingChapterIndex = -1;
    public int[] layoutPadding = {0, 0, 0, 0};
    public boolean isExitPending = false;

    /**
     * Listens for idea positions and re-applies the layout config when the current theme is
     * affected. It holds its fragment only through a weak reference.
     */
    public static class ConfigChangeListener implements IdeaManager.PositionListener {
        public WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPositionsLoaded(boolean isSuccess, ArrayList<Integer> items) {
            // The fragment is held weakly so that a callback arriving after the fragment is gone
            // does nothing and does not keep the fragment alive.
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            BookBrowserFragment fragment = fragmentRef.get();

            // The layout is re-applied only when the loaded ids include the current theme's id.
            // items is read without a null check, so callers must always pass a list, even when
            // isSuccess is false.
            if ((fragment.layoutCore != null) && items.contains(getCurrentThemeId(fragment))) {
                fragment.layoutCore.applyConfigChange();
            }
        }
    }

    public void resetScrollOffset() {
        // The scroll offset is reset to zero only when a session exists.
        if (this.bookSession != null) {
            bookSession.onPageScroll(0.0F, 0.0F);
        }
    }

    /**
     * JNI 回调：获取 token，并在主线程处理返回的信息
     */
    @Override
    public byte[] loadToken(int aChapID, int aBookId) {
        final StringBuilder builder = new StringBuilder();
        byte[] token = DrmTokenTask.getDrmToken(aChapID, aBookId, builder);
        // The token goes back to the native caller right away. The text that DrmTokenTask wrote
        // into builder is applied later on the main thread, because this method can be called off
        // the UI thread.
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BookBrowserFragment.setTextX1(BookBrowserFragment.this, builder.toString());
            }
        });
        return token;
    }

    /**
     * 设置排版边距
     *
     * @param aLayout
     */
    public void setLayoutPadding(int[] aLayout) {
        // The array is stored as given, not copied. The default is four zeros.
        layoutPadding = aLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9:
                applyReadConfig();
                initTouchListeners();
                loadBookContent();
                break;
            case 4096:
                if (resultCode == 0) {
                    TtsManager.setPendingFile(null);
                    // This early return skips the state reset below and also skips
                    // afterActivityResult.
                    if (checkExitOnCancel()) {
                        return;
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getBooleanExtra("downloadWholeBook", false)) {
                        downloadChapPack();// 下载整本章节包
                    }
                    resumeAfterLogin(awaitingTokenLogin, pendingChapterIndex);
                    if (data != null && data.getBooleanExtra("from_login", false)) {
                        reloadChapter(0);
                    }
                    if (chapterMarkWindow != null) {
                        OnlineDownloadManager.getInstance().attachListener(getChapterKey(), getDownloadListener());
                    }
                    initMenuDialog();
                    RefundManager.clearRefundLog(getBookId2());

                    // Fee unit 20 keeps its asset status. Every other fee unit is reset to status
                    // 2, both here in the presenter and on a visible menu bar.
                    if (20 != bookSession.getBookItem().mFeeUnit) {
                        // 重置资产状态
                        mPresenter.assetStatus = 2;
                    }
                    if (readMenuBar != null && readMenuBar.isShown()) {
                        //更新菜单栏资产状态
                        if (20 != bookSession.getBookItem().mFeeUnit) {
                            readMenuBar.setAssetsStatus(2);
                        }
                        // 更新加书架按钮
                        readMenuBar.setAddBkVisible(false);
                    }
                }
                // Whatever the result, the pending token login is dropped: -1 means no pending
                // chapter, and auto-scroll is turned back on.
                awaitingTokenLogin = false;
                pendingChapterIndex = -1;
                isAutoScroll = true;
                break;
            case 8451:
                // A pending exit wins over the login result. The fragment finishes without running
                // afterActivityResult.
                if (isExitPending) {
                    isExitPending = false;
                    finish();
                    return;
                }
                if (Activity.RESULT_OK == resultCode) {
                    onLoginResultOk();
                } else {
                    layoutCore.onStopAutoScroll();
                    onLoginCanceled();
                }
                // On success, message 413 continues the token login. On failure the pending state
                // is cleared, and the reader stays open only for an online book whose page is not
                // ready yet. Both paths return before afterActivityResult.
                if (awaitingTokenLogin) {
                    // JNI token 登录
                    if (Activity.RESULT_OK == resultCode) {
                        getHandler().sendEmptyMessage(413);
                    } else {
                        awaitingTokenLogin = false;
                        pendingChapterIndex = -1;
                        if (!isPageNotReady() || !isOnlineBook) {
                            finish();
                        }
                    }
                    return;
                }
                break;
            case 8472:
                if (resultCode == 8473 && data != null) {
                    IdeaNote ideaNote = (IdeaNote) data.getSerializableExtra("detailData");
                    int position = data.getIntExtra("originPosition", -1);

                    // A position of -1 means the extra was missing, so nothing is deleted. Only
                    // the first matching handler gets the deletion, in this order: the visible
                    // line-note window, the note bubble, the public bubble, and finally the
                    // session with cloud sync. The page is refreshed in every case.
                    if (position >= 0 && ideaNote != null) {
                        if (lineNoteWindow != null && lineNoteWindow.isShown()) {
                            lineNoteWindow.deleteNoteFromDetail(ideaNote, position);
                        } else if (noteBubble != null) {
                            // 删除没有修改任何东西,不需要重新加载书摘
                            noteBubble.notifyDataDelete(position);
                        } else if (publicNoteBubble != null) {
                            publicNoteBubble.notifyDataDelete(position, ideaNote);
                        } else if (bookSession != null) {
                            bookSession.updateChapterNote(ideaNote);
                            String bookKey = CloudUtils.getBookKey(bookSession.getBookItem());
                            // The deletion is queued for cloud sync only when the book has a
                            // non-empty key.
                            if (!StringUtil.isEmpty(bookKey)) {
                                ArrayList<String> uniList = new ArrayList<>();
                                uniList.add(ideaNote.unique);
                                CloudManager.getInstance().queueItems(2, bookKey, uniList);
                            }
                        }
                    }
                    postRefreshPage();
                } else if (resultCode == 8480 && data != null) {
                    // The current place is saved first so the reader can come back after the jump.
                    // The page index is stored plus one, so index 0 is saved as 1.
                    PositionHistory.getInstance().setAnchor(layoutCore.getPosition(), layoutCore.getPageIndexCur() + 1);
                    String llocatpos = data.getStringExtra("noteJumpToBookPosition");
                    // savedState is replaced even when no jump position was returned.
                    savedState = data.getBundleExtra(Activity_BookBrowser_TXT.noteInfoExtra);
                    if (!TextUtils.isEmpty(llocatpos)) {
                        if (lineNoteWindow != null) {
                            dismissWindowQuietly(900000016);//行间笔记
                        }
                        if (noteBubble != null) {
                            dismissWindowQuietly(900000013);//弹出的书籍笔记
                        }
                        if (publicNoteBubble != null) {
                            dismissWindowQuietly(900000015);//弹出的公开笔记列表
                        }
                        layoutCore.onGotoPosition(llocatpos);
                    }
                } else if (resultCode == 8481) {
                    IdeaNote ideaNote = (IdeaNote) data.getSerializableExtra("detailData");
                    int position = data.getIntExtra("originPosition", -1);
                    if (position >= 0 && ideaNote != null) {
                        if (lineNoteWindow != null && lineNoteWindow.isShown()) {
                            lineNoteWindow.updateNoteFinish(String.valueOf(ideaNote.id), ideaNote.remark, ideaNote.isOpen, true);
                        } else if (noteBubble != null) {
                            noteBubble.notifyDataUpdate(position, ideaNote.remark, ideaNote.isOpen);
                        }
                    }
                }
                break;
            case 8483:
                if (resultCode == 8484) {
                    ReadSettingChangeRecorder changeRecorder = data.getParcelableExtra("KEY_DATA");
                    if (changeRecorder != null) {
                        if (changeRecorder.rowSpaceChanged && changeRecorder.summary != null) {
                            applyReadStyle(changeRecorder.summary);
                        }
                        if (changeRecorder.brightnessFollowSysChanged) {
                            applyBrightnessFollowSys(true);
                        }
                        if (changeRecorder.volumeTurnPageChanged) {
                            configChanger.enableVolumeKey(ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey);
                        }
                        if (changeRecorder.fullScreenTurnPageChanged) {
                            configChanger.enableFullScreenNextPage(ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage);
                        }
                    }
                }
                break;
            case 12294:
                if (data != null && data.getStringExtra(TtsPlayerPresenter.KEY_POSITION) != null) {
                    layoutCore.onGotoPosition(data.getStringExtra(TtsPlayerPresenter.KEY_POSITION));
                }
                break;
            case 28672:
                if (isExitPending) {
                    isExitPending = false;
                    finish();
                    return;
                }
                if (resultCode == Activity.RESULT_OK) {
                    onLoginResultOk();
                } else {
                    onLoginCanceled();
                }
                break;
            case 17:
            case 18:
                // Config is applied before the core re-reads it, then layout and touch handling
                // are rebuilt, and the content is loaded last.
                applyReadConfig();
                layoutCore.applyConfigChange();
                refreshLayout();
                initTouchListeners();
                contentRoot.requestLayout();
                loadBookContent(); // 使之重新layout排版
                break;
            case 8465:
            case 8466:
                // -1 equals Activity.RESULT_OK. Changed content is published. If the content is
                // unchanged and empty, or the editor was cancelled, the highlight made for the
                // note is removed.
                if (resultCode == -1 && data != null) {
                    boolean isContentChanged = !data.getBooleanExtra("publisherNoChange", false);
                    //新发布的内容
                    String content = data.getStringExtra("publisherContent");
                    if (isContentChanged) {
                        String p_id = data.getStringExtra("publisherId");
                        boolean isFollow = data.getBooleanExtra("isPublicNote", false);
                        // Public notes are always turned off on unknown devices.
                        if (NetworkTools.isUnknownDevice()) {
                            isFollow = false;
                        }

                        if (requestCode == 8466) {
                            saveNote(content, isFollow);
                        } else {
                            // 行间笔记
                            if (lineNoteWindow != null && lineNoteWindow.isShown()) {
                                lineNoteWindow.updateNoteFinish(p_id, content, isFollow, false);
                            }
                        }

                        APP.showToast(R.string.release_success);
                    } else if (TextUtils.isEmpty(content)) {
                        //手动清空笔记内容，再点保存就会到这儿
                        if (mPresenter != null && highLight != null && bookId > 0) {
                            // bookId is set to -1 before removal so a later result cannot remove
                            // the same highlight again. The bookId > 0 guard depends on this.
                            bookId = -1;
                            mPresenter.removeHighLight(bookSession, highLight);
                        }
                    }
                } else {
                    //点取消到这儿
                    if (mPresenter != null && highLight != null && bookId > 0) {
                        bookId = -1;
                        mPresenter.removeHighLight(bookSession, highLight);
                    }
                }

                // Request 8466 always leaves highlight mode, whatever the result was.
                if (requestCode == 8466) {
                    exitHighlightMode(false);
                }
                break;
            default:
                break;
        }
        afterActivityResult();
    }

    @Override
    public boolean onBackPress() {
        // Back always closes the reader and is always reported as handled.
        finish();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Outside multi-window mode playback is paused. Inside it, at most one floating panel is
        // hidden: the position panel first, otherwise the info panel.
        if (!activity.isInMultiWindow()) {
            pauseIfPlaying();
        } else {
            if (bookPosition != null && bookPosition.isShowing()) {
                bookPosition.hide();
            } else if (bookInfoStore != null && bookInfoStore.isShowing()) {
                bookInfoStore.hide();
            }
        }
        initTouchListeners();
        // These are posted through the handler, so they run only after this method and
        // super.onConfigurationChanged have returned.
        getHandler().sendEmptyMessageDelayed(910038, 100L);

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BookBrowserFragment.refreshHighlightState(BookBrowserFragment.this);
                BookBrowserFragment.refreshPageAfterSelect(BookBrowserFragment.this);
            }
        }, 500L);
        if (bookPosition != null) {
            bookPosition.setOffset(0);
        }

        clearHighLight();
        if (readWidget != null) {
            readWidget.onConfigurationChanged(newConfig);
        }
        refreshLayout();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The TTS add-to-shelf flag is cleared on every view creation, including re-creation.
        SPHelperTemp.getInstance().setString("sp_tts_isaddshelf", null);
        activity = (Activity_BookBrowser_TXT) this.getActivity();
        chapterLoaded = false;
        dirty = false;
        fontSize = 0;
        chapterCount = 0;
        dialogMode = -1;
        OpenBookSilentUploader.getInstance().clearLog();

        // A non-null session means the view is being re-created. In that case the arguments are
        // not read again and the existing session is kept.
        if (bookSession == null) {
            Bundle bundle = getArguments();
            savedState = bundle.getBundle(Activity_BookBrowser_TXT.noteInfoExtra);
            bookPath2 = bundle.getString(Activity_BookBrowser_TXT.filePathExtra);
            bookId2 = bundle.getString(Activity_BookBrowser_TXT.bookIdExtra, "");

            int chapId = bundle.getInt(Activity_BookBrowser_TXT.chapIndexExtra, -1);
            boolean isOnlineBook = bundle.getBoolean(Activity_BookBrowser_TXT.onlineReadExtra, false);
            boolean isShelfHide = bundle.getBoolean(Activity_BookBrowser_TXT.shelfHideExtra, false);
            chapterLoaded = bundle.getBoolean(Activity_BookBrowser_TXT.fromWebExtra, false);
            chapterIndex2 = bundle.getInt(Activity_BookBrowser_TXT.gotoChapterExtra, 0);
            gotoPosition = bundle.getString(Activity_BookBrowser_TXT.gotoPositionExtra);
            if (null != savedState) {
                isRestoredViewShown = savedState.getBoolean(CONSTANT.INTENT_EXTRA_SHOW_RESTORED_VIEW, false);
            }

            // An empty or missing path clears the pending flag, reports error 5, finishes the
            // activity and returns no view.
            if (bookPath2 == null || "".equals(bookPath2)) {
                Activity_BookBrowser_TXT.sPendingFlag = false;
                this.handleOpenError(5);
                getActivity().finish();
                return null;
            }

            bookSession = BookSession.createBook(bookPath2);
            if (bookSession != null) {
                bookSession.setRestorePosition(chapterLoaded);
                if (bookSession.getBookItem() != null && TextUtils.isEmpty(bookId2)) {
                    bookId2 = String.valueOf(bookSession.getBookItem().mBookID);
                }
            }

            if (bookSession != null && !isOnlineBook) {
                if (chapId >= 0) {
                    // The chapter index from the arguments is used only when sPendingFlag was set.
                    // gotoPosition is used only when no chapter index was given. Online books skip
                    // both.
                    if (Activity_BookBrowser_TXT.sPendingFlag) {
                        String pos = core.createPosition(chapId, 0, false);
                        if (pos != null) {
                            bookSession.setReadPosition(pos);
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(gotoPosition)) {
                        bookSession.setReadPosition(gotoPosition);
                    }
                }
            }

            if ((bookSession != null) && isShelfHide) {
                bookSession.getBookItem().mShelfHide = true;
            }

            // sPendingFlag is one-shot and is cleared after every open attempt that reaches this
            // point.
            Activity_BookBrowser_TXT.sPendingFlag = false;
            // A restored view anchors the saved read position, with -1 as its page index.
            if ((bookSession != null) && (bookSession.getBookItem() != null) && isRestoredViewShown) {
                PositionHistory.getInstance().setAnchor(bookSession.getBookItem().mReadPosition, -1);
            }
        }
        // The reader is always locked to landscape.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        rootView = View.inflate(getActivity(), R.layout.browser_txt, null);
        coverImage = (ImageView) rootView.findViewById(R.id.read_cover);
        Bitmap bitmap = ReadCoverHelper.loadCover(bookId2);
        // A null or recycled cover bitmap hides the cover view instead of showing it.
        if (BitmapUtil.isRecycledOrNull(bitmap)) {
            coverImage.setVisibility(View.GONE);
        } else {
            coverImage.setImageBitmap(bitmap);
            coverImage.setVisibility(View.VISIBLE);
        }

        nightFrame = (NightReadFrameLayout) rootView.findViewById(R.id.brower_txt_id);

        ConfigMgr.getInstance().mBakDBBookOpening = false;
        PluginStateManager.getInstance().setCurrentPlugin("");

        // The trial check runs before the session null check. Both paths finish and return no
        // view.
        if (checkTrialBook()) {
            finish();
            return null;
        }
        if (bookSession == null) {
            APP.showToast(R.string.tip_openbook_fail);
            handleOpenError(4);
            finish();
            return null;
        }

        int cacheLimitBookId = OnlineDownloadManager.getInstance().getCacheLimit();
        // A cache limit of 0 or below means no book is limited.
        if ((cacheLimitBookId > 0) && (cacheLimitBookId == getBookId2())) {
            isCacheLimitBook = true;
        } else {
            isCacheLimitBook = false;
        }

        String readPos = bookSession.getReadPosition();
        if (!StringUtil.isEmpty(readPos)) {
            core.getPositionChapIndex(readPos);
        }
        selectedText = ReadCoverHelper.getFormatName(bookSession.getBookItem().mType);
        bottomVisible = false;
        bookDataSource = new ChapterAdHandler();
        bookDataSource.setBook(bookSession);

        bookmarkHelper = new ReadExceptionDetector();

        DownloadInfo2.getInstance().setStartTime(bookSession.getBookItem().mID);

        // Only on Meizu devices running API 14 to 22 is the navigation bar hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (!TextUtils.isEmpty(Build.BRAND) && "Meizu".equalsIgnoreCase(Build.BRAND)) {
                nightFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }

        // These static chapter-list states are reset on every open, so a new book starts on the
        // chapter tab at the top of each list.
        WindowUIChapList.gTabIndex = WindowUIChapList.CHAPTER_INDEX;
        WindowUIChapList.gMarkLastIndex = 0;
        WindowUIChapList.gMarkLastOffset = 0;
        WindowUIChapList.gNotesLastIndex = 0;
        WindowUIChapList.gNotesLastOffset = 0;

        GlobalObserver.getInstance().registerEpubFontSwitchObserver(this);
        configListener = new ConfigChangeListener(this);
        ideaManager = new IdeaManager(bookSession.getBookItem());
        // The session holds the idea manager only weakly. The reference is cleared again in
        // onDestroy.
        bookSession.setListenerRef(new WeakReference<>(ideaManager));
        registerBrightObserver();

        registerChapterListener();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The highlighter is recycled before the layout core is closed.
        super.onDestroy();

        TtsManager.setPendingFile(null);
        if (bookSession != null && bookSession.getBookItem() != null && bookSession.getBookItem().mFile != null) {
            TtsManager.removeCallback(bookSession.getBookItem().mFile);
        }
        PlayerCallbackHolder.getInstance().setCallback(null);
        PageStateStore.getInstance().clearStates();

        GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this);
        if (settingsObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(settingsObserver);
        }
        if (highLighter != null) {
            highLighter.recycle();
        }
        if (layoutCore != null) {
            layoutCore.close();
        }

        if (mControl != null) {
            mControl.clear();
        }

        uploadReadTime();
        // The screen brightness is handed back to the system setting when the reader is destroyed.
        activity.setBrightnessToSystem();

        if (ideaManager != null) {
            // chapIndex is still -1 here if no chapter was ever recorded.
            ideaManager.release(chapIndex);
        }
        ideaManager = null;
        configListener = null;
        if (bookSession != null) {
            bookSession.setListenerRef(null);
        }
        // 清除 PayManager 解析结果
        PayManager.getInstance().clearParams();
    }

    @Override
    public void onEpubFontSwitchRefresh(boolean mIsUseSystemFont) {
        if (null != layoutCore) {
            if (bookSession instanceof ZyEpubBook && bookSession.isFineBook()) {
                layoutCore.setIsMainTextUseSystemFont(mIsUseSystemFont);
            } else {
                layoutCore.setIsMainTextUseSystemFont(mIsUseSystemFont);
            }
        }

        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "font";
        eventMapData.cli_res_type = "font_change";
        ArrayMap<String, String> ext = new ArrayMap<>();
        // "open" is reported when the system font is in use, and "close" otherwise.
        ext.put("type", mIsUseSystemFont ? "open" :"close");
        eventMapData.ext = ext;
        Util.clickEvent(eventMapData);
    }
}
