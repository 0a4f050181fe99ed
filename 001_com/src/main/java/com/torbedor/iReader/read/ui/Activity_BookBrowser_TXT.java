/*
 * Runs the reading screen. It copies the launch extras into fragmentArgs for BookBrowserFragment.
 * If the book file is already on disk, it opens the fragment at once; otherwise it covers the
 * screen with a loading layout while the book's download info is fetched and a ChapDownloadTask
 * runs. downloadCallback and handleMessage start the fragment when a download ends.
 * ChapterInfoListener, ChapterLoadRunnable and FragmentSwapRunnable use the static accessors to
 * refetch a book and swap in a fresh fragment. fragmentArgs, downloadTask, bookId and
 * downloadRegistered are the state they share, and onDestroy uses downloadRegistered to release
 * the download manager and delete the directory of a book that is not in the database.
 */
package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.valviVio.bean.DownloadInfo;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.widget.LoadingViewInReadPage;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.reader.AudioPlayHelper;
import app.reader.ThemeColorHelper;
import app.reader.util.ActivityRecoverState;
import app.reader.util.ApiUrlBuilder;
import app.download.DownloadInfo2;
import app.valvivio.ChapDownloadTask;
import app.valvivio.ConfigManager;
import app.valvivio.OnlineDownloadManager;
import app.valvivio.ValviVioTask;
import app.util.InfoBarMetrics;
import statusbar.StatusBarHelper;
import widget.ActivityContentView;
import reader.overlay.ImmersiveActivity;

import callback.CallbackTask;
import callback.DownloadCallback;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class Activity_BookBrowser_TXT extends ActivityBase implements ImmersiveActivity {

    /* extra info */
    public static String filePathExtra = "FilePath";
    /**
     * Each key is used both to read the launch Intent and to store the value in fragmentArgs, so
     * the fragment sees the same names.
     */
    public static String chapIndexExtra = "ChapIndex";
    public static String gotoChapterExtra = "gotoChapter";
    public static String onlineReadExtra = "OnlineRead";
    public static String shelfHideExtra = "ShelfHide";
    public static String fromWebExtra = "FromWeb";
    public static String bookIdExtra = "BookId";
    public static String readPositionExtra = "readPosition";
    public static String noteInfoExtra = "noteInfo";
    public static String openFromExtra = "openFrom";

    public static boolean sUnusedFlag;
    public static boolean sPendingFlag;

    public static final int PRE_RES_SIZE_LIMIT = 150000; // 预资源超过此大小才显示下载进度

    /**
     * Replaced by a fresh, not yet started instance in FragmentSwapRunnable; that instance is
     * started later by message 123.
     */
    public BookBrowserFragment bookBrowserFragment;
    public FrameLayout readerContainer;
    public ViewGroup contentContainer;
    /**
     * preLayoutView is the loading overlay placed above readerContainer; loadingContainer is the
     * progress area inside it.
     */
    public View loadingContainer, preLayoutView;
    /**
     * Built in initReaderLayout and updated with the downloaded file path before the fragment
     * receives it.
     */
    public Bundle fragmentArgs;
    /**
     * Set when a task is found or built, and set back to null after a successful download.
     */
    public ValviVioTask downloadTask;
    public HttpRequest2 httpRequest;
    /**
     * True from the moment a download is started or its callback registered until downloadCallback
     * reports; onDestroy cleans up only while it is true.
     */
    public boolean downloadRegistered;
    /**
     * -1 when the BookId extra is absent; ChapterInfoListener overwrites it with the FileId from
     * the response.
     */
    public int bookId;
    public LoadingViewInReadPage loadingView;
    public TextView loadErrorView, downloadRateView;
    /**
     * Old book file that handleMessage deletes after the replacement file is reported.
     */
    public String pendingFilePath;
    /**
     * Volatile because it is written inside the HTTP listener and read from activity methods.
     */
    public volatile boolean isRequesting;

    /**
     * Set by dismissPreLayout; it blocks the delayed loading display and gates getZYRecoverData.
     */
    public boolean loadingDismissed;

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    /**
     * 设置预资源下载进度
     */
    private void setDownloadPercent(int percent) {
        // Null when the book file already existed, because the views are looked up only on the
        // download path.
        if (downloadRateView != null) {
            downloadRateView.setVisibility(View.VISIBLE);
            downloadRateView.setText(percent + "%");
        }
    }

    @VersionCode(10200)
    private void requestDownloadInfo() {

        // An earlier request is cancelled first; isRequesting is cleared only by event codes 5 and
        // 0 in the listener.
        if (httpRequest != null) {
            httpRequest.cancel();
        }
        if (isRequesting) {
            return;
        }

        isRequesting = true;

        this.httpRequest = new HttpRequest2();
        this.httpRequest.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequest httpRequest, int eventCode, Object msg) {
                switch (eventCode) {
                case 5:
                    // data
                    isRequesting = false;
                    // msg must be JSON text holding body.Data.DownloadInfo. If that object is
                    // missing, optJSONObject gives null and toString throws, so the catch shows a
                    // toast and finishes.
                    if (msg != null) {
                        try {
                            JSONObject data = new JSONObject((String) msg);
                            final DownloadInfo downloadInfo = JSON.parseObject(
                                    data.getJSONObject("body").getJSONObject("Data").optJSONObject("DownloadInfo").toString(),
                                    DownloadInfo.class);
                            // The task is built on the handler and skipped once the activity is
                            // finishing, so a closed reader never starts this download.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    OnlineDownloadManager.getInstance().updateBookKeys(downloadInfo);
                                    final ChapDownloadTask task = new ChapDownloadTask(downloadInfo);
                                    downloadTask = task;
                                    downloadRegistered = true;
                                    // The downloaded file path replaces the launch path and
                                    // fromWeb is set, so downloadCallback opens the fragment on
                                    // the new file.
                                    if (fragmentArgs != null) {
                                        fragmentArgs.putString(filePathExtra, task.getFilePath());
                                        fragmentArgs.putBoolean(fromWebExtra, true);
                                    }

                                    ConfigManager.getInstance().startDownloadTask(downloadTask, downloadCallback);
                                }
                            });
                        } catch (Exception e) {
                            APP.showToast(APP.getString(R.string.error_common_progress));
                            finish();
                        }
                    }
                    break;
                // Code 0 shows the network error toast and closes the reader; other codes are
                // ignored and leave isRequesting set.
                case 0:
                    isRequesting = false;
                    APP.showToast(APP.getString(R.string.online_net_error_tip));
                    finish();
                    break;
                default:
                    // do nothing
                    break;
                }

            }
        });

        // The URL carries only the book id; the file path comes back through
        // ChapDownloadTask.getFilePath.
        this.httpRequest.load(ApiUrlBuilder.buildDownloadBookUrl(String.valueOf(bookId)));
    }

    /**
     * Picks one of three starts from the Intent. An existing file opens the fragment directly. A
     * positive bookId with no file shows the loading page and downloads. Anything else finishes,
     * so a missing BookId extra (-1) with no file closes the activity.
     */
    private void initReaderLayout() {
        contentContainer = (ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content);
        readerContainer = new ActivityContentView(this);
        bookBrowserFragment = new BookBrowserFragment();

        readerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Intent data = this.getIntent();

        bookId = data.getIntExtra(bookIdExtra, -1);
        String filePath = data.getStringExtra(filePathExtra);
        int chapIndex = data.getIntExtra(chapIndexExtra, -1);
        boolean isOnlineRead = data.getBooleanExtra(onlineReadExtra, false);
        boolean isShelfHide = data.getBooleanExtra(shelfHideExtra, false);
        boolean isFromWeb = data.getBooleanExtra(fromWebExtra, false);
        int gotoChapter = data.getIntExtra(gotoChapterExtra, 0);

        String readPosition = data.getStringExtra(readPositionExtra);

        Bundle bundle = data.getBundleExtra(noteInfoExtra);

        // Absent extras are stored as their defaults (null, -1, 0 or false).
        fragmentArgs = new Bundle();
        fragmentArgs.putString(filePathExtra, filePath);
        fragmentArgs.putInt(chapIndexExtra, chapIndex);
        fragmentArgs.putInt(gotoChapterExtra, gotoChapter);
        fragmentArgs.putBoolean(onlineReadExtra, isOnlineRead);
        fragmentArgs.putBoolean(shelfHideExtra, isShelfHide);
        fragmentArgs.putBoolean(fromWebExtra, isFromWeb);
        fragmentArgs.putString(readPositionExtra, readPosition);
        fragmentArgs.putBundle(noteInfoExtra, bundle);
        fragmentArgs.putString(openFromExtra, data.getStringExtra(openFromExtra));

        // The fragment receives BookId as a String, and only when the extra was present.
        if (bookId != -1) {
            fragmentArgs.putString(bookIdExtra, String.valueOf(bookId));
        }

        // One is added to chapIndex: BookId 12 with ChapIndex 4 gives ChapDownloadTask_12_5, and a
        // missing ChapIndex (-1) gives ChapDownloadTask_12_0.
        final String taskId = "ChapDownloadTask_" + bookId + "_" + (chapIndex + 1);

        preLayoutView = View.inflate(this, R.layout.read_pre_layout, null);
        this.preLayoutView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        loadingContainer = preLayoutView.findViewById(R.id.loading_container);

        // preLayoutView is added last, so it lies over readerContainer in the content view until
        // dismissPreLayout removes it.
        contentContainer.addView(readerContainer);
        contentContainer.addView(preLayoutView);

        if (FILE.isExist(filePath)) {
            loadingContainer.setVisibility(View.GONE);
            // startFragment
            ConfigManager.getInstance().removeTask(taskId);
            bookBrowserFragment.setArguments(fragmentArgs);
            getCoverFragmentManager().startFragment(bookBrowserFragment, readerContainer);
        } else if (bookId > 0) {
            // 阅读加载页面
            loadingView = (LoadingViewInReadPage) preLayoutView.findViewById(R.id.loading_progress);
            loadErrorView = (TextView) preLayoutView.findViewById(R.id.load_error);
            downloadRateView = (TextView) preLayoutView.findViewById(R.id.download_rate);

            // The loading page copies the reader background: the image is tiled and dithered
            // except for themes whose name starts with theme_read_white, which keep the bitmap
            // untiled.
            ConfigChanger rc = new ConfigChanger();
            if (rc.getRenderConfig().isUseBgImgPathForUnEngine()) {
                // 设置背景
                Bitmap bitmap = VolleyLoader.getInstance().get(this, rc.getRenderConfig().getBgImgPath());
                BitmapDrawable bg = new BitmapDrawable(bitmap);
                if (!ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_read_white")) {
                    bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    bg.setDither(true);
                }
                preLayoutView.setBackgroundDrawable(bg);
            } else {
                // Without a background image, night mode uses the render colour and day mode the
                // common background colour.
                boolean readNightMode = ConfigMgr.getInstance().getGeneralConfig().mReadNightMode;
                preLayoutView.setBackgroundColor(readNightMode ? rc.getRenderConfig().getBgColor() : getResources().getColor(R.color.common_bg));
            }

            int fontColor = rc.getRenderConfig().getFontColor();
            // Keeps the font colour's RGB but sets alpha to 127 of 255, so the status text is
            // drawn about half transparent.
            fontColor = Color.argb(127, Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor));
            loadErrorView.setTextColor(fontColor);
            downloadRateView.setTextColor(fontColor);

            // A task already queued under taskId is reused by registering the callback only;
            // otherwise the download info is requested and a new task is built from the response.
            downloadTask = ConfigManager.getInstance().findDownloadTask(taskId);

            // Retry after a failed download: the loading area is shown again and a clone of
            // downloadTask is started with the same callback.
            loadErrorView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        if (loadingContainer != null && loadErrorView != null) {
                            loadingContainer.setVisibility(View.VISIBLE);
                            loadErrorView.setVisibility(View.GONE);
                        }
                        downloadRegistered = true;

                        ConfigManager.getInstance().startDownloadTask(downloadTask.clone(), downloadCallback);
                    } catch (Exception e) {

                    }
                }
            });

            if (downloadTask != null) {
                downloadRegistered = true;
                ConfigManager.getInstance().registerCallback(downloadCallback);
            } else {
                requestDownloadInfo();
            }
        } else {
            // Neither a local file nor a positive book id, so there is nothing to show.
            finish();
        }

    }

    public BookBrowserFragment getReaderFragment() {
        return bookBrowserFragment;
    }

    // 供同包回调类访问的成员
    public static Bundle getFragmentArgs(Activity_BookBrowser_TXT activity) {
        return activity.fragmentArgs;
    }

    public static BookBrowserFragment getBookBrowserFragment(Activity_BookBrowser_TXT activity) {
        return activity.bookBrowserFragment;
    }

    /**
     * The setters return the value they store.
     */
    public static BookBrowserFragment setBookBrowserFragment(Activity_BookBrowser_TXT activity, BookBrowserFragment fragment) {
        activity.bookBrowserFragment = fragment;
        return fragment;
    }

    public static View getPreLayoutView(Activity_BookBrowser_TXT activity) {
        return activity.preLayoutView;
    }

    public static int getBookId(Activity_BookBrowser_TXT activity) {
        return activity.bookId;
    }

    public static int setBookId(Activity_BookBrowser_TXT activity, int bookId) {
        activity.bookId = bookId;
        return bookId;
    }

    public static LoadingViewInReadPage setLoadingView(Activity_BookBrowser_TXT activity, LoadingViewInReadPage loadingView) {
        activity.loadingView = loadingView;
        return loadingView;
    }

    public static TextView getDownloadRateView(Activity_BookBrowser_TXT activity) {
        return activity.downloadRateView;
    }

    public static TextView setDownloadRateView(Activity_BookBrowser_TXT activity, TextView downloadRateView) {
        activity.downloadRateView = downloadRateView;
        return downloadRateView;
    }

    public static String setPendingFilePath(Activity_BookBrowser_TXT activity, String filePath) {
        activity.pendingFilePath = filePath;
        return filePath;
    }

    /**
     * If dismissPreLayout runs within the 100 ms, the loading layout stays hidden.
     */
    public void showLoadingContainerDelayed() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loadingDismissed) {
                    loadingContainer.setVisibility(View.VISIBLE);
                }
            }
        }, 100L);
    }

    /**
     * Receives the end of a started or registered download. The result is applied on the handler
     * and ignored once finishing; success opens bookBrowserFragment with fragmentArgs, and failure
     * swaps the progress area for the tappable error text.
     */
    public DownloadCallback downloadCallback = new DownloadCallback() {
        @Override
        public void update(CallbackTask callbackTask, final boolean success, Object extra) {
            APP.hideProgressDialog();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    // Cleared first, so onDestroy skips the release and directory cleanup for a
                    // download that has already reported.
                    downloadRegistered = false;

                    if (success) {
                        downloadTask = null;

                        bookBrowserFragment.setArguments(fragmentArgs);
                        getCoverFragmentManager().startFragment(bookBrowserFragment, readerContainer);
                    } else {
                        if (loadingContainer != null && loadErrorView != null) {
                            loadingContainer.setVisibility(View.GONE);
                            loadErrorView.setVisibility(View.VISIBLE);
                        }

                        APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                    }
                }

            });

        }
    };

    /**
     * loadingDismissed is set even when there is no pre-layout, which stops
     * showLoadingContainerDelayed and lets getZYRecoverData report the book. The view is removed
     * on the handler.
     */
    public void dismissPreLayout() {
        loadingDismissed = true;

        if (preLayoutView == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                preLayoutView.setVisibility(View.GONE);
                contentContainer.removeView(preLayoutView);
            }
        });
    }

    /**
     * Requests download info for the current bookId and hands the response, with filePath, to
     * ChapterInfoListener.
     */
    public void fetchChapterInfo(final int chapterIndex, final String filePath) {
        HttpRequest2 request2 = new HttpRequest2();
        request2.setEventListener(new ChapterInfoListener(this, filePath));
        request2.load(ApiUrlBuilder.buildDownloadBookUrl(String.valueOf(bookId)));
    }

    /**
     * Fetches bookId afresh and reopens it in a new reader fragment; the old file at filePath is
     * deleted once the new one lands (see fetchChapterInfo and message 123).
     */
    public void reopenBook(int bookId, String filePath) {
        this.bookId = bookId;
        fetchChapterInfo(bookId, filePath);
    }

    public void ensureSystemStatusBar() {
        // Only on API level 18, and only while the read config hides the system bar.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2 && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            showSystemStatusBar();
        }
    }

    /**
     * Bypasses the override below, so the configured screen direction and padding are not applied.
     */
    public void setOrientationSuper(int orientation) {
        super.setRequestedOrientation(orientation);
    }

    @Override
    public void handleBackPressed() {
        // Forwarded only when the top cover fragment is a BookBrowserFragment; otherwise the press
        // does nothing.
        if (getCoverFragmentManager() != null) {
            BaseFragment topFragment = getCoverFragmentManager().getTopFragment();
            if (topFragment != null && topFragment instanceof BookBrowserFragment) {
                BookBrowserFragment fragment = (BookBrowserFragment) topFragment;
                fragment.handleBackPressed();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch-down calls restScreenOn before the event is dispatched.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            restScreenOn();
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void finish() {
        // Releases the audio helper acquired in onCreate on the main thread, then sets the exit
        // animation after super.finish.
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                AudioPlayHelper.release();
            }
        });
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.anim_book_read_out);
    }

    @Override
    public ArrayList<View> getBottomView() {

        if (getCoverFragmentManager() != null) {
            BaseFragment topFragment = getCoverFragmentManager().getTopFragment();
            if (topFragment != null && topFragment instanceof BookBrowserFragment) {
                BookBrowserFragment fragment = (BookBrowserFragment) topFragment;
                return fragment.getBottomViews();
            }
        }
        return null;
    }

    @Override
    public ArrayList<View> getTopView() {
        if (getCoverFragmentManager() != null) {
            BaseFragment topFragment = getCoverFragmentManager().getTopFragment();
            if (topFragment != null && topFragment instanceof BookBrowserFragment) {
                BookBrowserFragment fragment = (BookBrowserFragment) topFragment;
                return fragment.getTopViews();
            }
        }
        return null;
    }

    @Override
    public Bundle getZYRecoverData() {
        // A recover bundle carries the open book's mID only after the pre-layout was dismissed and
        // a book item exists. Otherwise, or when mID is negative, bookId stays below zero and the
        // base data is returned.
        long bookId = -1L;
        if (loadingDismissed && bookBrowserFragment != null && bookBrowserFragment.bookSession != null && bookBrowserFragment.bookSession.getBookItem() != null) {
            bookId = bookBrowserFragment.bookSession.getBookItem().mID;
        }
        if (bookId >= 0) {
            return ActivityRecoverState.createRecoverBundle(bookId);
        }
        return super.getZYRecoverData();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        boolean isMsgHandled = false;
        switch (msg.what) {
        // Progress is shown only for this book's preRes.zip larger than PRE_RES_SIZE_LIMIT; bookId
        // 12 matches a path ending 12/preRes.zip. The limit keeps totalSize / 100 at 1500 or more,
        // so the integer division never divides by zero: 50000 loaded of 200000 gives 50000 / 2000
        // = 25%.
        case 121:
            // 预资源下载进度
            Bundle data = msg.getData();
            DownloadInfo2 downloadInfo = (DownloadInfo2) data.getSerializable("downloadInfo");
            if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.filePath) && downloadInfo.filePath.endsWith(bookId + "/preRes.zip")
                    && downloadInfo.totalSize > PRE_RES_SIZE_LIMIT) {
                setDownloadPercent(downloadInfo.loadedSize / (downloadInfo.totalSize / 100));
            }
            isMsgHandled = true;
            break;
        // The path must lie under this bookId's directory while a pending file is set. The
        // fragment prepared by FragmentSwapRunnable then starts with fragmentArgs, and the old
        // file is deleted.
        case 123:
            String path = (String) msg.obj;
            if (!TextUtils.isEmpty(pendingFilePath) && !TextUtils.isEmpty(path) && path.startsWith(PATH.getValviVioBookDir(bookId))) {
                downloadTask = null;

                bookBrowserFragment.setArguments(fragmentArgs);
                getCoverFragmentManager().startFragment(bookBrowserFragment, readerContainer);

                FILE.delete(pendingFilePath);
                pendingFilePath = null;
            }
            isMsgHandled = true;
            break;
        default:
            // do nothing
            break;
        }

        // Both handled codes return true even when their checks fail; every other message goes to
        // the base class.
        if (!isMsgHandled) {
            ret = super.handleMessage(msg);
        } else {
            ret = true;
        }
        return ret;
    }

    @Override
    public void onBackPressed() {

        // An IllegalStateException from the base back handling is printed and ignored.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window flags and button brightness are set before super.onCreate; brightness 0 is
        // applied only when the helper's field setup reports success.
        InfoBarMetrics.initWindowFlags(getWindow());
        restScreenOn();
        if (BookBrowserFragment.ButtonBrightnessHelper.initButtonBrightnessField()) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            BookBrowserFragment.ButtonBrightnessHelper.setButtonBrightness(params, 0f);
            getWindow().setAttributes(params);
        }
        // When the read config hides the system bar, FORCE_NOT_FULLSCREEN is swapped for
        // FULLSCREEN.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            // 设置系统栏隐藏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
            // Immersive mode is switched on in the read config whenever it was off.
            ConfigMgr.getInstance().getReadConfig().enableShowImmersive(true);
        }
        setGuestureEnable(false);

        super.onCreate(savedInstanceState);

        StatusBarHelper.setLayoutFullScreen(this);
        // The window and decor view take the theme background colour before initReaderLayout adds
        // any views.
        ColorDrawable cd = new ColorDrawable(ThemeColorHelper.getThemeBgColor(ConfigMgr.getInstance().getReadConfig().mUseTheme));

        getWindow().setBackgroundDrawable(cd);
        getWindow().getDecorView().setBackground(cd);

        APP.initFont();

        initReaderLayout();

        APP.mNeedRefreshReadTime = true;
        mStartOpenBookTime = System.currentTimeMillis();

        AudioPlayHelper.acquire();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single item makes the options menu non-empty, so opening it reaches onMenuOpened.
        menu.add("menu");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A download has not reported yet, so the manager is released, and the book directory is
        // deleted when the book is not in the database.
        if (downloadRegistered) {
            ConfigManager.getInstance().release();
            // 书籍未入库时删除其预资源目录
            if (!DBAdapter.getInstance().queryBookIDIsExist(bookId)) {
                FILE.deleteDirectorySafe(new File(PATH.getValviVioBookDir(bookId)));
            }
        }
        // A request that is still pending is cancelled.
        if (isRequesting && httpRequest != null) {
            httpRequest.cancel();
        }

        dealWithRefreshReadTime();

    }

    @Override
    public void onGlobalLayoutChanged(View contentView) {

        if (getCoverFragmentManager() != null) {
            BaseFragment topFragment = getCoverFragmentManager().getTopFragment();
            if (topFragment != null && topFragment instanceof BookBrowserFragment) {
                BookBrowserFragment fragment = (BookBrowserFragment) topFragment;
                fragment.onLayoutChanged(contentView);
            }
        }

    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (getCoverFragmentManager() != null) {
            BaseFragment topFragment = getCoverFragmentManager().getTopFragment();
            if (topFragment != null && topFragment instanceof BookBrowserFragment) {
                BookBrowserFragment fragment = (BookBrowserFragment) topFragment;
                // Shows the reader's own menu; returning false keeps the system options menu from
                // appearing.
                fragment.showReadMenu();
            }
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        BaseFragment topFragment = getCoverFragmentManager().getTopFragment();
        if (topFragment != null && topFragment instanceof BookBrowserFragment) {
            BookBrowserFragment fragment = (BookBrowserFragment) topFragment;
            // Losing focus resets the fragment's scroll offset.
            if (!hasFocus) {
                fragment.resetScrollOffset();
            }
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {

        int ori = requestedOrientation;

        // Hidden navigation forces portrait. Otherwise mScreenDirection 1 or 7 means landscape and
        // 0 or 6 portrait, each with InfoBarMetrics padding when paddingEnabled, and any other
        // value keeps the requested orientation. Exceptions from the platform call are ignored.
        if (bookBrowserFragment != null && bookBrowserFragment.isNavigationHidden()) {
            ori = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            switch (ConfigMgr.getInstance().getReadConfig().mScreenDirection) {
            case 1:
            case 7:
                ori = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                if (InfoBarMetrics.paddingEnabled)
                    bookBrowserFragment.setLayoutPadding(InfoBarMetrics.getLandscapePadding());
                break;
            case 0:
            case 6:
                ori = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                if (InfoBarMetrics.paddingEnabled)
                    bookBrowserFragment.setLayoutPadding(InfoBarMetrics.getPortraitPadding());
                break;
            default:
                break;
            }
        }

        try {
            super.setRequestedOrientation(ori);
        } catch (Exception e) {
        }

    }

    public boolean isEnableImmersive() {
        return true;
    }

    /**
     * Hides the system bars again (sticky immersive), as after a dialog over the reader closed.
     */
    @Override
    public void applyImmersive() {
        SystemBarUtil.closeNavigationBar(this);
    }

    @Override
    public boolean isEnableGuesture() {
        // Gestures stay off here, as set by setGuestureEnable(false) in onCreate.
        return false;
    }

    @Override
    public boolean isReadingPage() {
        return true;
    }
}
