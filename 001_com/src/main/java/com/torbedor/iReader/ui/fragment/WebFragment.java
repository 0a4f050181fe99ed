/*
 * Hosts one web page inside an OnlineCoverView (toolbar, pull-to-refresh ProgressWebView, hidden
 * video layer), configured from the arguments bundle in onCreateView. Each navigation is first
 * offered to processLoadUrl, which decides whether to open a new WebFragment, hand the URL to
 * PageRouter or let the WebView load it. Script-side title bar calls arrive through the
 * TitlebarCallback methods and are posted onto the cover view. Results from the file chooser,
 * avatar upload, login and payment screens come back through onActivityResult and reach the page
 * as javascript: URLs. downloadHtml fetches a list of pages one by one on a background
 * HandlerThread and feeds each result to the page's setIntroCurrent function.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.extend.swipeRefreshLayout.ZYSwipeRefreshLayout;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import account.LaunchSource;

import app.launch.OnlineNavigator;
import app.launch.WeixinLinkHandler;
import app.page.PageRouter;
import app.permission.PermissionUtils;
import app.playback2.AudioPlayEntryUtils;
import app.reader.util.UserUrlCache;
import app.thirdauth.AuthPayUtil;
import app.util.StringUtil;

import book.BookManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.ui.activity.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.online.ui.OnlineCoverView;
import com.torbedor.iReader.online.ui.ProgressWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.NestedScrollWebView;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TextMenu;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;
import com.torbedor.iReader.uploadicon.UploadIconUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import org.json.JSONObject;

import pay.PayManager;
import pay.PayProcess;

/**
 * Implementing ICustomLoadUrlProcesser lets both the cover view and the ProgressWebView call
 * processLoadUrl before they navigate. Implementing TitlebarCallback lets JavascriptAction change
 * the toolbar of this fragment.
 */
public class WebFragment extends BaseFragment implements ProgressWebView.ICustomLoadUrlProcesser, JavascriptAction.TitlebarCallback {

    /**
     * Request code passed to startActivityForResult by showFileChooser; onActivityResult uses it
     * to find the result that answers mUploadCallBack.
     */
    public static final int REQUEST_CODE_FILE_CHOOSER = 13;
    /**
     * Keys of the arguments bundle, read in onAttach and onCreateView; newInstance(String) writes
     * only WEB_URL, and each other key falls back to the default given where it is read.
     */
    public static final String WEB_URL = "url";
    public static final String IS_ALLOW_LOCAL_CHAPTER_TAIL = "localChapterTail";
    public static final String IS_SHOWTITLE = "isShowTitle";
    public static final String IS_SHOW_TITLE_NAME = "isShowTitleName";
    public static final String IS_TITLE_NAVI_CLOSE = "isTitleNaviClose";
    public static final String LOAD_DATA_ONVISIBLE = "loadDataOnVisible";
    public static final String NEED_HANDLE_MSG_PRESS_NVI_AGAIN = "needHandleNviAgainMsg";
    public static final String NEED_HANDLE_IMMERSIVE = "needHandleImmersive";
    public static final String IS_ENABLPULL = "isEnablePull";
    /**
     * Also written as true by onSaveInstanceState, so a recreated fragment loads its page even if
     * its original arguments turned loading off.
     */
    public static final String IS_LOAD = "isload";
    public static final String IS_LOAD_ONRESUME = "isloadOnResume";
    public static final String RIGHT_STRING = "rightStr";
    public static final String IS_HIDERIGHTICON = "hideRightIcon";
    public static final String POST_DATA = "postData";

    public ZYToolbar mToolbar;
    public ProgressWebView mProgressWebView;
    public CustomWebView mWebView;
    /**
     * Set false by the page-start event and true by the page-finish event of
     * mWebViewEventListener.
     */
    public boolean mLoadDataSucessed;
    public String mTitle;
    public String mUrl;
    /**
     * The URL most recently passed to a load method; loadUploadJumpUrl reloads it when no upload
     * callback is set, and getRequestUrl returns it.
     */
    public String mLastRequestUrl;
    public boolean mShowTitle = true;
    /**
     * When true, message 910030 in handleMessage either scrolls the page to the top or reloads
     * mUrl.
     */
    public boolean mNeedHandleNviMsg = false;
    public NestedScrollWebView mShadowProgressWebView;
    public boolean isLocalChapterTail;
    public TextMenu mRightShelfText;
    /**
     * Created together with mHandlerThead by downloadHtml; refresh cancels its queued work, and
     * onDestroy quits the thread.
     */
    public Handler mDownladHtmlHandler;
    public HandlerThread mHandlerThead;
    public OnlineCoverView mOnlineCoverView;
    public FrameLayout mVideoFrameLayout;
    public View mCustomView;
    public static final int MSG_DOWN_HTML = 1;
    public static final int MSG_CANCEL_HTML = 2;
    /**
     * Volatile because pull-to-refresh sets it on the UI thread and DownloadHtmlListener reads it
     * from whatever thread the HTTP library uses for its callbacks.
     */
    private volatile boolean mHtmlDownloadCanceled;

    @VersionCode(11510)
    public boolean mIsShowTitleName;
    public boolean mIsTitleNaviClose;
    /**
     * Set by each load method and consumed by the first page-start or page-finish event that
     * follows, so history is cleared once per load.
     */
    public boolean mNeedClearHistory;


    public TitleBarClickListener mTitlbarClickListener;
    /**
     * Becomes true once loadURL(String) or postUrl actually starts a request; onResume checks it
     * to run a load that was deferred by LOAD_DATA_ONVISIBLE.
     */
    public boolean mUrlIsLoaded = false;
    public boolean mIsLoad;
    public boolean mIsOnResume = false;
    public boolean mLoadDataOnVisible;
    public boolean mNeedHandleImmersive;
    public String mPostData;
    /**
     * Set in onShowFileChooser and answered in onActivityResult; each stored callback receives
     * onReceiveValue once and is then set to null, including on the exception path.
     */
    public ValueCallback<Uri[]> mUploadCallBack;

    /**
     * JavaScript function names set by setEnableWebViewPageBack; when non-empty, back press
     * (mCallbackForBackPress) or the title back button (mCallbackForClose) calls them instead of
     * navigating.
     */
    public String mCallbackForBackPress;
    public String mCallbackForClose;
    /**
     * Compared with the "Refresh" extra in refreshSelf; only this value makes the page reload.
     */
    public final String REFRESH_PAGE = "1";
    /**
     * Set by launchLoginForShop so that a successful result for request 28672 is absorbed without
     * running loginLoading.
     */
    public boolean mLoginForShop;
    /**
     * mIsFullOrder and mFeePurpose are sent with message 614 or 615 when a payment action result
     * arrives in onActivityResult.
     */
    public int mIsFullOrder;
    public int mFeePurpose;
    /**
     * Upload address built by selectMultiUploadPic; handleSelectMultiPicDone uploads every picked
     * image to it.
     */
    public String mPicUploadUrl;

    /**
     * Output URI handed to the camera intent; it is returned to the page when the chooser result
     * is OK but carries no Intent.
     */
    public Uri mSelectImageUri;
    /**
     * Start points for statisticsDuration: the fixed timestamp is reported as the begin time, and
     * the elapsedRealtime value gives the stay length, which wall-clock changes do not affect.
     */
    public long mOnCreateTimeStamp = 0;
    public long mOnCreateCpuTime = 0;
    @VersionCode(11000)
    public boolean mIsBackEnable = true;

    @VersionCode(20200)
    public boolean mEnableWebViewPageBack = true;


    /**
     * Receives page lifecycle events from the ProgressWebView: type 0 is load start, 3 is load
     * finish and 4 carries the new title as a String; other types are ignored.
     */
    public OnWebViewEventListener mWebViewEventListener = new OnWebViewEventListener() {
        @Override
        public void onWebViewEvent(CustomWebView v, int type, Object data) {
            switch (type) {
                case 0: // 页面开始加载
                    mLoadDataSucessed = false;
                    // Whichever of the start or finish events comes first after a load consumes
                    // mNeedClearHistory; any error thrown by clearHistory is swallowed so event
                    // handling goes on.
                    if (mNeedClearHistory) {
                        mNeedClearHistory = false;
                        try {
                            mWebView.clearHistory();
                        } catch (Throwable e) {
                        }
                    }
                    break;
                case 4: // 收到页面标题
                    mTitle = (String) data;
                    // The title is stored first because getPageName returns mTitle even when
                    // setToolbarTitle decides not to show it.
                    setToolbarTitle();
                    break;

                case 3: // 页面加载完成
                    mLoadDataSucessed = true;
                    if (mNeedClearHistory) {
                        mNeedClearHistory = false;
                        try {
                            mWebView.clearHistory();
                        } catch (Throwable e) {
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Receives the result of one downloadHtml request and passes it to the page. The fragment is
     * held through a WeakReference so requests still running do not keep a finished fragment
     * alive, and every WebView call is posted to the main looper because WebView methods must run
     * on the UI thread.
     */
    public static class DownloadHtmlListener implements HttpEventListener {


        public WeakReference<WebFragment> fragmentRef;
        /**
         * "1" for the last URL of a downloadHtml batch and "0" for the others; it is passed as the
         * third argument to setIntroCurrent so the page can tell when the batch is done.
         */
        public String isEnd = "0";
        public final Handler mainHandler = new Handler(Looper.getMainLooper());

        public DownloadHtmlListener(WebFragment f, String isEnd) {

            this.fragmentRef = new WeakReference<>(f);
            this.isEnd = isEnd;

        }

        @Override
        public void onHttpEvent(HttpRequest request, int eventId, Object param) {
            // Results are dropped when the fragment has been collected or no download handler
            // exists.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().mDownladHtmlHandler == null) {
                return;
            }
            // A queued cancel message or the cancel flag, both set by pull-to-refresh, drops
            // responses to requests already in flight so they cannot reach the newly loaded page.
            if (fragmentRef.get().mDownladHtmlHandler.hasMessages(MSG_CANCEL_HTML) || fragmentRef.get().mHtmlDownloadCanceled) {
                return;
            }
            switch (eventId) {
                case 5: //download success

                    // On success param is the downloaded content, escaped by toJsStringContent and
                    // passed with status '1'; the null check runs again inside the Runnable
                    // because the fragment can go away before it runs.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().mWebView != null) {
                                fragmentRef.get().mWebView.loadUrl("javascript:setIntroCurrent('" + toJsStringContent(param) + "','1','" + isEnd + "')");
                            }
                        }
                    });
                    break;
                case 0: //Download Faild
                    // On failure the page receives empty content with status '0' and the same
                    // isEnd flag, so a failed final URL still ends the batch.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().mWebView != null) {
                                fragmentRef.get().mWebView.loadUrl("javascript:setIntroCurrent('','0','" + isEnd + "')");
                            }
                        }
                    });


                    break;
            }

        }

        private static String toJsStringContent(Object value) {
            String s = String.valueOf(value);
            StringBuilder sb = new StringBuilder(s.length() + 16);
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                    sb.append(c);
                } else {
                    String hex = Integer.toHexString(c);
                    sb.append("\\u");
                    for (int p = hex.length(); p < 4; p++) {
                        sb.append('0');
                    }
                    sb.append(hex);
                }
            }
            return sb.toString();
        }
    }

    /**
     * Takes a comma-separated URL list, such as "u1,u2,u3", and queues one MSG_DOWN_HTML per URL
     * on a new background HandlerThread. The handler processes them in queue order, and each
     * request gets its own DownloadHtmlListener. An empty or null list does nothing.
     */
    public void downloadHtml(final String auto) {

        if (TextUtils.isEmpty(auto)) {
            return;
        }
        final String[] param = auto.split(",");
        // Cleared before queuing so that a cancel from an earlier refresh does not drop the new
        // batch.
        mHtmlDownloadCanceled = false;
        mHandlerThead = new HandlerThread("downloadHtml", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThead.start();
        mDownladHtmlHandler = new Handler(mHandlerThead.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // The cancel message carries no work; it matters only while it waits in the queue,
                // because DownloadHtmlListener checks for it with hasMessages.
                if (msg.what == MSG_CANCEL_HTML) {
                    return;
                }
                Bundle b = msg.getData();
                HttpRequest2 request = new HttpRequest2();
                String isEnd = b.getString("isEnd");
                String url = b.getString("url");
                request.setHttpEventListener(new DownloadHtmlListener(WebFragment.this, isEnd));
                request.requestUrl(url);
            }
        };
        for (int i = 0; i < param.length; i++) {

            Message msg = Message.obtain();
            msg.what = MSG_DOWN_HTML;
            Bundle b = new Bundle();
            b.putString("url", param[i]);
            // Only the last index gets "1": for "u1,u2,u3" the flags are "0", "0", "1". A single
            // URL gets "1".
            b.putString("isEnd", i == param.length - 1 ? "1" : "0");
            msg.setData(b);
            mDownladHtmlHandler.sendMessage(msg);

        }
    }

    /**
     * Wraps the URL in a bundle under WEB_URL; every other option then takes its default in
     * onCreateView.
     */
    public static WebFragment newInstance(String url) {
        Bundle bundle = new Bundle();
        bundle.putString(WEB_URL, url);
        return newInstance(bundle);
    }

    public static WebFragment newInstance(Bundle bundle) {
        WebFragment fragment = new WebFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean canRecyle() {
        // Returning false keeps this fragment from being treated as recyclable by the base
        // fragment logic.
        return false;
    }


    @Override
    public boolean enableGesture() {
        // A fragment whose navigation icon is a close button also turns off gesture navigation.
        return super.enableGesture() && !mIsTitleNaviClose;
    }

    @Override
    public boolean hasWebView() {
        return true;
    }

    @Override
    public int getInputMode() {
        // The window resizes when the soft keyboard opens, so page inputs stay visible.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            mLoadDataOnVisible = mBundle.getBoolean(LOAD_DATA_ONVISIBLE, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOnCreateTimeStamp = DATE.getFixedTimeStamp();
        mOnCreateCpuTime = SystemClock.elapsedRealtime();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Defaults when no arguments exist: pull-to-refresh on, toolbar shown, load at once and no
        // right text. mIsLoad keeps its field default of false in that case, so nothing loads.
        final Bundle mBundle = getArguments();
        boolean enablePull = true;
        boolean hideRightIcon = false;
        String rightStr = null;
        if (mBundle != null) {
            isLocalChapterTail = mBundle.getBoolean(IS_ALLOW_LOCAL_CHAPTER_TAIL, false);
            mShowTitle = mBundle.getBoolean(IS_SHOWTITLE, true);
            mIsShowTitleName = mBundle.getBoolean(IS_SHOW_TITLE_NAME, true);

            mIsTitleNaviClose = mBundle.getBoolean(IS_TITLE_NAVI_CLOSE, false);

            mNeedHandleNviMsg = mBundle.getBoolean(NEED_HANDLE_MSG_PRESS_NVI_AGAIN, false);
            mNeedHandleImmersive = mBundle.getBoolean(NEED_HANDLE_IMMERSIVE, true);
            enablePull = mBundle.getBoolean(IS_ENABLPULL, true);
            mIsLoad = mBundle.getBoolean(IS_LOAD, true);
            // A start URL containing "&isShowTitle=0" sets hideRightIcon, which later turns off
            // the toolbar title.
            if (!TextUtils.isEmpty(mUrl = mBundle.getString(WEB_URL)) && mUrl.contains("&isShowTitle=0")) {
                mUrl.replace("&isShowTitle=0", "");
                hideRightIcon = true;
            }

            rightStr = mBundle.getString(RIGHT_STRING);
            mPostData = mBundle.getString(POST_DATA);
        }

        // Saved state overrides the argument; onSaveInstanceState always stores true here.
        if (savedInstanceState != null) {
            mIsLoad = savedInstanceState.getBoolean(IS_LOAD, mIsLoad);
        }
        // Whether the start URL needs the JavaScript interface decides how the cover view is
        // built; processLoadUrl later compares every new URL with this setting.
        boolean isEmptyJsi = CustomWebView.needEnableJavascriptInterface(mUrl);

        mOnlineCoverView = new OnlineCoverView(getActivity(), mShowTitle, isEmptyJsi);
        mOnlineCoverView.setLoadUrlProcesser(WebFragment.this); //设置拦截url回调
        mTitlbarClickListener = new TitleBarClickListener();
        mOnlineCoverView.setListener(mTitlbarClickListener);

        mOnlineCoverView.getProgressWebView().getWebView().resetEmptySkip();
        mOnlineCoverView.setCacheMode(WebSettings.LOAD_DEFAULT); // 设置web缓存模式
        mOnlineCoverView.setShouldShowProgressBar(true);
        mOnlineCoverView.setDividerVisible(false);
        mVideoFrameLayout = mOnlineCoverView.hiddenLayout;
        mShadowProgressWebView = mOnlineCoverView.getNestedWebView();
        mProgressWebView = mOnlineCoverView.getProgressWebView();
        mProgressWebView.setWebListener(mWebViewEventListener);
        mProgressWebView.setBackgroundColor(Color.WHITE);
        mProgressWebView.setLoadUrlProcesser(this);
        // Pull-to-refresh reloads the page's original URL, posts mPostData again when there is
        // any, and cancels queued HTML downloads so old results do not reach the reloaded page.
        // The click is then logged with page name and key, even when the original URL was empty
        // and nothing was reloaded.
        mProgressWebView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mProgressWebView.mShowProgressBar = true;
                BEvent.event("pulldown_refresh");
                String url = mWebView.getOriginalUrl();
                if (!TextUtils.isEmpty(url)) {
                    mWebView.stopLoading();
                    // An original URL of that data: form is refreshed with reload() rather than
                    // being loaded again by address.
                    if (url.contains("data:text/html,chromewebdata")) {
                        mWebView.reload();
                    } else {
                        if (!TextUtils.isEmpty(mPostData))
                            mWebView.postUrl(url, mPostData.getBytes());
                        else
                            mWebView.loadUrl(url);
                        if (mDownladHtmlHandler != null) {

                            // The flag is set first, queued downloads are removed, and then a
                            // cancel message is queued; responses that arrive meanwhile are
                            // dropped by both checks in DownloadHtmlListener.
                            mHtmlDownloadCanceled = true;
                            mDownladHtmlHandler.removeMessages(MSG_DOWN_HTML);
                            mDownladHtmlHandler.sendEmptyMessage(MSG_CANCEL_HTML);
                        }
                    }
                }
                EventMapData map = new EventMapData();
                map.biz_type = "";
                map.page_type = "freq";
                map.page_name = getPageName();
                map.page_key = getPageKey();
                map.cli_res_type = "pull";
                Util.clickEvent(map);
            }
        });
        if (!enablePull) mProgressWebView.disablePullToRefresh();
        mWebView = mProgressWebView.getWebView();

        // Gives the OnlineHelper this fragment's WebView, used by its back handling and
        // configuration handling.
        if (mHelper instanceof OnlineHelper) {
            ((OnlineHelper) mHelper).updateWebView(mWebView);
        }

        mWebView.setmIsNeedShowProgress(false);
        mWebView.setFragment(this);

        // Full-screen video goes into the hidden frame layout with the screen forced to landscape,
        // and comes back out with portrait restored; file chooser requests go to showFileChooser.
        mWebView.setWebChromeClientEventProcessor(new WebChromeClient() {
            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                // Hiding when no custom view is shown does nothing.
                if (mCustomView == null)
                    return;

                mVideoFrameLayout.setVisibility(View.GONE);
                mVideoFrameLayout.removeView(mCustomView);
                mCustomView.setVisibility(View.GONE);
                mCustomView = null;

                if (getActivity() != null)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                mCustomView = view;
                mVideoFrameLayout.setVisibility(View.VISIBLE);
                mVideoFrameLayout.addView(view);

                if (getActivity() != null)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is kept until onActivityResult gets REQUEST_CODE_FILE_CHOOSER;
                // returning true tells the WebView that the result will come through that
                // callback.
                mUploadCallBack = filePathCallback;
                showFileChooser();
                return true;
            }
        });
        // The toolbar exists only in this branch. With right text it gets the one-item menu;
        // otherwise the audio playback entry is added to the trends view, which onDestroy removes
        // under the same mShowTitle test.
        if (mShowTitle) {
            mToolbar = mOnlineCoverView.getToolbar();
            mToolbar.setVisibility(mShowTitle ? View.VISIBLE : View.GONE);
            mToolbar.setImmersive(getIsImmersive());
            if (!TextUtils.isEmpty(rightStr)) {
                mToolbar.inflateMenu(R.menu.menu_webfragment);
                mToolbar.getMenu().findItem(R.id.menu_webfragment_top_id).setTitle(TextUtils.isEmpty(rightStr) ? getString(R.string.top_bookshelf) : rightStr);
                mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // While the helper is paused the menu tap is consumed and does nothing.
                        if (((OnlineHelper) mHelper).mIsPause) {
                            return true;
                        }

                        if (getActivity() instanceof ActivityOnline) {
                            // Inside ActivityOnline the tap finishes the activity with result code
                            // 4098 for the caller; elsewhere it has no effect.
                            getActivity().setResult(4098);
                            getActivity().finish();
                        }

                        return false;
                    }
                });
            }else{
                AudioPlayEntryUtils.addView(mOnlineCoverView.getTrendsView(),this);
            }
        } else if (getIsImmersive() && mNeedHandleImmersive) {
            // With no toolbar in an immersive window, the top padding grows by the status bar
            // height so the page does not lie under the status bar.
            mOnlineCoverView.setPadding(mOnlineCoverView.getPaddingLeft(), mOnlineCoverView.getPaddingTop() + Util.getStatusBarHeight(), mOnlineCoverView.getPaddingRight(), mOnlineCoverView.getPaddingBottom());
        }

        if (hideRightIcon) {
            // The toolbar is fetched again because this branch can run when mShowTitle is false
            // and mToolbar was never set.
            mToolbar = mOnlineCoverView.getToolbar();
            if (mToolbar != null) {
                mToolbar.setImmersive(getIsImmersive());
                mToolbar.setShowTitle(false);
            }
        }

        // The first load runs here only when loading is on and not deferred to onResume; post data
        // makes it a POST.
        if (mIsLoad && !mLoadDataOnVisible) {
            if (!TextUtils.isEmpty(mPostData)) postUrl(mUrl, mPostData);
            else loadURL(mUrl);
        }

        if (!TextUtils.isEmpty(mUrl)) {
            AuthPayUtil.handleAlipayReturn(Uri.parse(mUrl), mWebView);
        }

        addThemeView(mOnlineCoverView.getProgressWebView());
        if (mToolbar != null) {
            addThemeView(mToolbar);
            mToolbar.onThemeChanged(true);
        }

        if (mIsTitleNaviClose && mToolbar != null) {
            mToolbar.setNavigationIcon(Util.getSelectorDrawable(R.drawable.titlebar_navi_close_icon));
        }

        // The returned cover view is the whole fragment layout.
        return mOnlineCoverView;
    }

    /**
     * The toolbar title changes only when titles are shown and the page title is non-empty, does
     * not contain the site's host and is not one of the listed fixed texts; mToolbar exists
     * whenever mShowTitle is true.
     */
    private void setToolbarTitle() {
        if (mShowTitle && mIsShowTitleName && !TextUtils.isEmpty(mTitle) && !mTitle.contains("torbedor.com")
                && !mTitle.equals("网页无法打开") && !mTitle.startsWith("网络拥堵") && !mTitle.startsWith("网络不佳")) {
            mToolbar.setTitle(mTitle);
        }
    }

    @Override
    public String getKey() {
        return mUrl;
    }

    public String getPageKey() {
        if(!TextUtils.isEmpty(mUrl)) {
            String key = null;
            try {
                Uri uri = Uri.parse(mUrl);
                if(uri != null){
                    key = uri.getQueryParameter("key");
                }
            } catch (Throwable e) {
            }
            return key;
        } else {
            return "";
        }
    }

    public String getPageName() {
        return mTitle;
    }

    @Override
    public String getEventPageKey() {
        return mUrl;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Ensures the recreated fragment loads its page no matter what IS_LOAD said.
        outState.putBoolean(IS_LOAD, true);
    }

    /**
     * Handles title bar actions: id 1 is back, id 4 is a custom button whose obj is a JS function
     * name, and any other id runs the function name the cover view stored as that menu's label.
     */
    public class TitleBarClickListener implements OnlineCoverView.ActionListener {

        public TitleBarClickListener() {
        }

        @Override
        public void onAction(OnlineCoverView titlebar, int menuId, Object obj) {
            switch (menuId) {
                case 1: // 返回
                    // With back disabled the button does nothing. A close callback from the page
                    // takes priority; otherwise a close-style navigation finishes the activity and
                    // a normal one goes through the activity's back handling.
                    if (!mIsBackEnable)
                        return;
                    if (!TextUtils.isEmpty(mCallbackForClose)) {
                        mWebView.loadUrl("javascript:" + mCallbackForClose + "()");
                    } else {
                        if (mIsTitleNaviClose) {
                            getActivity().finish();
                        } else {
                            getActivity().onBackPressed();
                        }
                    }
                    break;
                case 4: { // 自定义按钮，obj 为js回调名
                    String callback = (String) obj;
                    if (!TextUtils.isEmpty(callback)) {
                        mWebView.loadUrl("javascript:" + callback + "()");
                    }
                    break;
                }
                default:
                    if (mWebView != null && mOnlineCoverView != null) {
                        // Labels are set by setTitlebarIcon or setTileBarIconVisiable; for example
                        // a label "share" under id 2 makes a tap on menu 2 run javascript:share().
                        String callback = mOnlineCoverView.getLabel(menuId);
                        if (!StringUtil.isEmpty(callback)) {
                            mWebView.loadUrl("javascript:" + callback + "()");
                        }
                    }
                    break;
            }

        }
    }

    @VersionCode(20400)
    public void OnTitleIconClick(int menuId, Object obj) {
        if (mTitlbarClickListener != null) {
            mTitlbarClickListener.onAction(mOnlineCoverView, menuId, obj);
        }
    }

    /**
     * Shows the navigation icon and loads through loadRefreshUrl; unlike loadURL(String) it does
     * not check for an empty URL or set mUrlIsLoaded.
     */
    public void loadURL(String url, int nvi) {
        resetTileBarIconVisiable();
        loadRefreshUrl(url);
    }

    /**
     * The navigation icon is made visible only when a toolbar exists and the fragment manager's
     * cover view is not showing.
     */
    private void resetTileBarIconVisiable() {
        if (mShowTitle && getCoverFragmentManager() != null && !getCoverFragmentManager().isCoverViewShow()) {
            if (mToolbar.getNavigationIcon() != null)
                mToolbar.getNavigationIcon().setVisible(true, true);
        }
    }


    /**
     * Empty post data falls through to loadURL, which posts mPostData instead if that field is
     * set; an empty URL with post data does nothing.
     */
    public void postUrl(String url, String postData) {
        if (TextUtils.isEmpty(postData)) {
            loadURL(url);
        } else {
            if (!TextUtils.isEmpty(url)) {
                resetTileBarIconVisiable();
                mLastRequestUrl = url;

                // Like loadRefreshUrl, arms the one-time history clear so the posted page becomes
                // the start of back navigation.
                mNeedClearHistory = true;
                mWebView.resetEmptySkip();
                mWebView.postUrl(url, postData.getBytes());
                mUrlIsLoaded = true;
            }
        }
    }

    /**
     * An empty or null URL is ignored and leaves mUrlIsLoaded unchanged.
     */
    public void loadURL(String url) {
        if (!TextUtils.isEmpty(url)) {
            resetTileBarIconVisiable();
            loadRefreshUrl(url);
            mUrlIsLoaded = true;
        }
    }

    /**
     * 刷新当前url
     */
    public void loadRefreshUrl(String url) {
        // Every load through here records the URL and arms a history clear for the next start or
        // finish event. Because the POST_DATA argument is checked on each call, a fragment created
        // with post data posts it to every URL loaded this way.
        mLastRequestUrl = url;
        mNeedClearHistory = true;
        mWebView.resetEmptySkip();
        if (!TextUtils.isEmpty(mPostData)) mWebView.postUrl(url, mPostData.getBytes());
        else mWebView.loadUrl(url);
    }

    /**
     * Records the URL like the public loaders but does not arm a history clear, and does nothing
     * when the WebView does not exist yet.
     */
    private void loadUrl(String url) {
        mLastRequestUrl = url;
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * 带参请求登录
     */
    public void launchLoginForShop() {
        // The flag makes the successful 28672 result return early in onActivityResult; a cancelled
        // login clears it there.
        mLoginForShop = true;
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LaunchSource.OnlineShop);
        startActivityForResult(intent, 28672);
        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    /**
     * Reads the login result JSON. ActionType "goUrl" with a Url and NavIndex "-1" opens the Url
     * as a new web page from the current activity; any other NavIndex loads it here. Otherwise, if
     * the current page's URL is marked as user-dependent, it is reloaded from its resolved form
     * with history cleared. A non-numeric NavIndex or bad JSON throws and is only logged.
     */
    private void loginLoading(String data) {
        if (data != null) {
            try {
                JSONObject obj = new JSONObject(data);
                String actionType = obj.optString("ActionType", "");
                String url = obj.optString("Url", "");
                String navIndex = obj.optString("NavIndex", "0");
                if (actionType.equalsIgnoreCase("goUrl") && !TextUtils.isEmpty(url)) {
                    if (navIndex.equalsIgnoreCase("-1")) {
                        Activity mCurrActivity = APP.getCurrActivity();
                        if (mCurrActivity != null) OnlineNavigator.openWebPage(mCurrActivity, url, false);
                    } else loadURL(url, Integer.parseInt(navIndex));
                } else {
                    String userChangeUrl = mWebView != null ? mWebView.getOriginalUrl() : "";
                    if (!TextUtils.isEmpty(userChangeUrl) && UserUrlCache.isUserChanged(userChangeUrl)) {
                        String newLoadUrl = UserUrlCache.resolveUrl(userChangeUrl);
                        // The cache entry is removed before loading so one user change causes only
                        // one reload.
                        UserUrlCache.removeCachedUrl(userChangeUrl);
                        if (!TextUtils.isEmpty(newLoadUrl)) {
                            mWebView.enableChlearHistory();
                            mWebView.loadUrl(newLoadUrl);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (data != null && data.getExtras() != null) {
                String p = data.getAction();
                // An action containing the payment prefix sends message 614 when it equals the
                // success action and 615 for any other action, carrying mFeePurpose and
                // mIsFullOrder.
                if (!StringUtil.isBlank(p) && p.indexOf("com.alipay.android.app.pay") > -1) {
                    int code = -1;// 0 成功 1失败
                    if (p.equals("com.alipay.android.app.pay.ACTION_PAY_SUCCESS")) {
                        code = 0;
                    } else {
                        code = 1;
                    }
                    APP.sendMessage(code == 0 ? 614 : 615, mFeePurpose, mIsFullOrder);
                } else if (!TextUtils.isEmpty(data.getExtras().getString("pay_result"))) {
                    String result = data.getExtras().getString("pay_result");
                    mFeePurpose = 2;
                    result.equalsIgnoreCase("success");
                }
            }
            // Runs for every result, so any screen can ask for a reload with code 910027.
            refreshSelf(resultCode, data);

            if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
                if (null == mUploadCallBack) {
                    APP.showToast(R.string.error_unknown);
                    return;
                }
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri[] results = null;
                        Uri result = data.getData();
                        Object objImageBitmap = null;
                        if (data.getExtras() != null) {
                            objImageBitmap = data.getExtras().get("data");
                        }
                        if (null != result) {
                            results = new Uri[]{result};
                        } else if (objImageBitmap instanceof Bitmap) {
                            Bitmap bitmap = (Bitmap) objImageBitmap;
                            result = Uri.parse(MediaStore.Images.Media.insertImage(
                                    APP.getAppContext().getContentResolver(), bitmap, null, null));
                            results = new Uri[]{result};
                        }
                        if (null != result) {
                            //把拍照的图片添加到相册中
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(result);
                            APP.getAppContext().sendBroadcast(intent);
                        }
                        mUploadCallBack.onReceiveValue(results);
                    } else {
                        mUploadCallBack.onReceiveValue(new Uri[]{mSelectImageUri});
                    }
                } else {
                    mUploadCallBack.onReceiveValue(null);
                }

                // Cleared so the next onShowFileChooser can store a new callback.
                mUploadCallBack = null;
                return;
            }

            String path = null;
            switch (requestCode) {
                // Avatar picker result: with slicing on, the picked image goes to the edit screen
                // under request 187; otherwise it is scaled and uploaded at once.
                case UploadIconUtil.MSG_INTENT_RESULT_CARAME: // 选图返回
                    if (resultCode != Activity.RESULT_OK) {
                        return;
                    }
                    if (UploadIconUtil.mIsSlice) {//跳转到切图界面
                        Intent intent = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
                        intent.putExtra("Album", UploadIconUtil.getIconUri());
                        startActivityForResult(intent, 187);
                    } else {
                        path = UploadIconUtil.getIconUri().toString();
                        String s = UploadIconUtil.scaleOriginPic(path);
                        UploadIconUtil.uploadIcon((ActivityBase) getActivity(), s, true);
                    }
                    break;

                case 187: // 切图返回
                    if (resultCode != Activity.RESULT_OK) {
                        // Result 156 from the edit screen starts the camera again once camera
                        // permission is granted, and its result comes back to the case above.
                        if (resultCode == 156) {
                            PermissionUtils.requestCamera(new Runnable() {
                                @Override
                                public void run() {
                                    startActivityForResult(UploadIconUtil.getPhotoIntent(), UploadIconUtil.MSG_INTENT_RESULT_CARAME);
                                }
                            });
                        }
                        return;
                    }
                    try {
                        // The upload state goes to the page through loadUploadJumpUrl; missing
                        // extras throw and are only logged.
                        loadUploadJumpUrl(data.getExtras().getString("upload_state"));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;

                case 28672:
                    //带参登录
                    Bundle bundle = null;
                    if (data != null) {
                        bundle = data.getExtras();
                    }
                    if (resultCode == Activity.RESULT_OK) {
                        if (mLoginForShop) {
                            mLoginForShop = false;
                            return;
                        }
                        // The "data" extra holds the JSON read by loginLoading, which runs 300 ms
                        // later on the fragment handler; with no extras nothing runs.
                        final String dataLogin = bundle == null ? "" : bundle.getString("data");
                        if (bundle != null) {
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loginLoading(dataLogin);
                                }
                            }, 300);
                        }
                    } else {
                        mLoginForShop = false;
                    }
                    break;
                // Result of request 36864 reloads the page whatever its result code.
                case 36864:
                    if (mWebView != null) {
                        mWebView.reload();
                    }
                    break;
                case 8454://购买表情
                    if (data != null && resultCode == Activity.RESULT_OK) {
                        // The emoji fee id, or -1 when the extra is missing, is passed to the
                        // page's emojiOrderFinishToWeb function.
                        int feeId = data.getIntExtra("INTENT_KEY_EMOT_FEE_ID", -1);
                        mWebView.loadUrl("javascript:emojiOrderFinishToWeb(" + feeId + ")");
                    }
                    break;

                // A missing or non-OK result: code 2 passes the current payment's order id to
                // BookManager.handleOrder, and code 0 closes this page if it is blank. An OK
                // result carries a URI in "data" whose url parameter is signed and then either
                // ends an order flow or is navigated to.
                case 8451:
                    if (data == null || resultCode != Activity.RESULT_OK) {
                        if (resultCode == 2) {
                            PayProcess payProcess = PayManager.getInstance().getCurrentPayment();
                            BookManager.getInstance().handleOrder(payProcess.getOrderId());
                        } else if (resultCode == 0) {
                            closeBlankPage(true);
                        }
                        return;
                    }
                    try {
                        WeixinLinkHandler.setLoginPending(false);
                        Uri uri = Uri.parse(data.getStringExtra("data"));
                        String url = uri.getQueryParameter("url");
                        if (!StringUtil.isEmpty(url)) {
                            url = URL.appendURLParamNoSign(url);
                            String ref = uri.getQueryParameter("ref");
                            // For ref=order inside ActivityFee, the activity is given RESULT_OK,
                            // the pending-login flag is set and a blank page is closed; elsewhere
                            // the current payment restarts with the new URL and its own order id
                            // and pay type.
                            if (!StringUtil.isEmpty(ref) && TextUtils.equals(ref, "order")) {
                                if (getActivity() instanceof ActivityFee) {
                                    Intent intent = new Intent();
                                    intent.putExtra("from_login", true);
                                    getActivity().setResult(Activity.RESULT_OK, null);
                                    WeixinLinkHandler.setLoginPending(true);
                                    closeBlankPage();
                                    return;
                                } else {
                                    PayProcess payTask = PayManager.getInstance().getCurrentPayment();
                                    if (payTask != null) {
                                        payTask.start(url, payTask.getOrderId(), payTask.getPayType());
                                        return;
                                    }
                                }
                            }
                            // With no order handling, the URL goes through the WebView's own
                            // override logic, so the usual interception rules apply.
                            mWebView.shouldOverrideUrlLoading(mWebView, url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 8471:
                    if (data != null) {
                        // A "closeCallback" extra names a page function that is called when the
                        // screen started with 8471 returns, whatever the result code.
                        String closeCallback = data.getStringExtra("closeCallback");
                        if (!StringUtil.isEmpty(closeCallback)) mWebView.loadUrl("javascript:" + closeCallback + "()");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (requestCode == REQUEST_CODE_FILE_CHOOSER && mUploadCallBack != null) {
                mUploadCallBack.onReceiveValue(null);
                mUploadCallBack = null;
            }
        }
    }

    /**
     * Uploads each image picked in the album plugin started by selectMultiUploadPic to
     * mPicUploadUrl. It does nothing unless the host is an ActivityBase, an upload URL exists and
     * the result is an OK answer to request 8470 with a non-empty "selected_result" list.
     */
    private void handleSelectMultiPicDone(int requestCode, int resultCode, Intent data) {
        if (getActivity() instanceof ActivityBase
                && !StringUtil.isEmpty(mPicUploadUrl)
                && requestCode == 8470
                && Activity.RESULT_OK == resultCode && data != null) {
            ArrayList<String> strings = data.getStringArrayListExtra("selected_result");
            if (strings != null && strings.size() > 0) {
                int size = strings.size();
                for (int i = 0; i < size; i++) {
                    PluginRely.uploadIcon((ActivityBase) getActivity(), mPicUploadUrl, strings.get(i), false);
                }
            }
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        refreshSelf(resultCode, data);
        handleSelectMultiPicDone(requestCode, resultCode, data);
        super.onFragmentResult(requestCode, resultCode, data);
    }

    /**
     * Reloads the page only for result code 910027 whose extras have actionName "op_finish" and
     * Refresh "1"; any other combination is ignored.
     */
    private void refreshSelf(int resultCode, Intent data) {
        if (resultCode == 910027 && data != null) {
            Bundle b = data.getExtras();
            if (b != null) {
                String actionName = b.getString("actionName");
                String refreshPage = b.getString("Refresh");
                if ("op_finish".equals(actionName)) {
                    if (REFRESH_PAGE.equals(refreshPage)) {
                        if (getWebView() != null) {
                            getWebView().reload();
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        switch (msg.what) {
            case 8100:
                // The message object is the upload state text; null is changed to "" so the page
                // function receives an empty string.
                String state = (String) msg.obj;
                if (state == null) {
                    state = "";
                }
                loadUploadJumpUrl(state);
                ret = true;
                break;

            case 910030: // 再次点击导航：不在顶部则滚回顶部，否则重新加载
                if (mNeedHandleNviMsg) {
                    if (mWebView.getScrollY() != 0) {
                        mWebView.smoothScrollToTop();
                    } else {
                        loadURL(mUrl);
                    }
                    ret = true;
                }
                break;

            default:
                break;
        }

        if (ret) {
            return ret;
        } else {
            return super.handleMessage(msg);
        }
    }

    public void selectMultiUploadPic(String uploadUrl) {
        // A limit of 0 means no limitCount extra is sent to the album plugin.
        selectMultiUploadPic(uploadUrl, 0);
    }

    public void selectMultiUploadPic(String uploadUrl, int limitCount) {
        if (StringUtil.isEmpty(uploadUrl)) {
            return;
        }
        // Builds a signed parameter string with the user name and appends it to the URL after
        // appendURLParam, giving appendURLParam(uploadUrl) + "&" + paramStr. An empty upload URL
        // returns before anything is stored.
        Map<String, String> params = new ArrayMap<>();
        params.put("usr", PluginRely.getUserName());
        PluginRely.addSignParam(params);
        String paramStr = PluginRely.getUrledParamStr(params, "usr");
        mPicUploadUrl = PluginRely.appendURLParam(uploadUrl) + "&" + paramStr;
        Bundle params2 = new Bundle();
        //type 0 上传图片
        params2.putInt("TYPE", 0);
        if (limitCount != 0) {
            params2.putInt("limitCount", limitCount);
        }
        // The album fragment answers through onFragmentResult with request code 8470, where
        // handleSelectMultiPicDone uploads the picks.
        String pluginUrl = PluginUtil.makePluginUrl("pluginweb_pub_bookstore3", "AlbumFragment");
        PluginRely.startActivityOrFragmentForResult(getActivity(), pluginUrl, params2,
                8470, false);
    }

    /**
     * 关闭空白页
     */
    public void closeBlankPage() {
        closeBlankPage(false);
    }

    public void closeBlankPage(boolean isImportErrorTip) {
        if (mWebView != null) {
            String title = mWebView.getTitle();
            if (StringUtil.isEmpty(title) ||
                    TextUtils.equals("about:blank", title) || (isImportErrorTip ? TextUtils.equals("网页无法打开", title)
                    : false) || mWebView.getOriginalUrl().indexOf("//") > 0
                            && title.equals(mWebView.getOriginalUrl().substring(mWebView.getOriginalUrl().indexOf("//") + 2))) {
                WeixinLinkHandler.setLoginPending(false);
                IreaderApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                                                                                  @Override
                                                                                  public void run() {
                                                                                      if (!onBackPress()) {
                                                                                          finishWithoutAnimation();
                                                                                      }
                                                                                  }
                                                                              },
                        300);
            }
        }
    }

    @Override
    public void onLoadHelpCenter() {
    }


    /**
     * 拦截url回调
     *
     * @param pv
     * @param url
     * @return true代表拦截，不会跳转；false代表不拦截，继续跳转
     */
    @Override
    public boolean processLoadUrl(ProgressWebView pv, String url) {

        // backFlag is true when there is no WebView or the current page has a real title, by the
        // same blank-page test closeBlankPage uses; PageRouter gets it to choose its opening
        // animation.
        boolean backFlag = mWebView == null || !StringUtil.isEmpty(mWebView.getTitle())
                && !TextUtils.equals("about:blank", mWebView.getTitle())
                && (mWebView.getOriginalUrl().indexOf("//") <= 0 || !mWebView.getTitle()
                .equals(mWebView.getOriginalUrl().substring(mWebView.getOriginalUrl().indexOf("//") + 2)));
        // When PageRouter opens the URL itself, the navigation is intercepted and this page closes
        // if it was blank.
        if (PageRouter.openUrlUseWebFragmentWithAnim(backFlag, getActivity(), url, null, false)) {
            closeBlankPage();
            return true;
        }

        // URLs with the native scheme prefix are intercepted here and not loaded.
        if (url != null && url.startsWith("ireaderpro://native/")) {
            return true;
        }
        CustomWebView webView = pv.getWebView();
        if (pv == null || webView == null) {
            return false;
        }

        try {
            // The JavaScript interface setting is fixed when the cover view is built, so a URL
            // that needs the other setting opens in a new WebFragment; any error is reported and
            // the checks go on.
            if (webView.ismEnableJavascriptInterface() != //是否有ireader 含函数的接口
                    CustomWebView.needEnableJavascriptInterface(url)) {
                WebFragment mFragment = WebFragment.newInstance(url);
                startFragment(mFragment);
                return true;
            }
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
        }

        // A URL containing clearhistory=1 asks the WebView to clear its history; loading still
        // goes on.
        if (url.contains("clearhistory=1")) {
            webView.enableChlearHistory();
        }

        // The hit test result tells whether the navigation came from a tapped element; without one
        // the WebView loads the URL itself.
        WebView.HitTestResult result = null;
        try {
            result = webView.getHitTestResult();
        } catch (Throwable e) {
        }

        if (result == null) {
            return false;
        }
        int type = result.getType();

        // Only links, images, image links and unknown targets are routed below; other hit types
        // fall through to a normal load.
        if ((type == WebView.HitTestResult.SRC_ANCHOR_TYPE) || (type == WebView.HitTestResult.UNKNOWN_TYPE) ||
                type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            String href = "";
            // With no URL given, the link target comes from the hit test's extra data.
            if (TextUtils.isEmpty(url)) {
                href = webView.getHitTestResult().getExtra();
            } else {
                href = url;
            }

            if (!TextUtils.isEmpty(href)) {
                // While the WebView is in its empty-load state it loads the URL itself.
                if (webView.isEmptyLoad()) {
                    return false;
                }

                boolean isGobackBookshelf = href.contains("tab=gobackbookshelf");

                if (href.contains("tab=gobacktopretab")) {
                    // The gobacktopretab flag makes this WebView refuse back navigation from now
                    // on.
                    webView.setIsCanGoBack(false);
                }
                if (href.equals(webView.getUrl())) {
                    // A link to the current address is loaded again and intercepted.
                    webView.loadUrl(url);
                    return true;
                }
                // launch=inpage and gobackbookshelf load in this page; gobackbookshelf also clears
                // history, so back from the new page leaves this fragment.
                if (href.contains("launch=inpage") || isGobackBookshelf) {
                    if (isGobackBookshelf) {
                        webView.clearHistory();
                    }
                    webView.resetEmptySkip();
                } else if (href.contains("launch=newpage")) { //新打开一个窗口

                    WebFragment webFragment = WebFragment.newInstance(href);
                    startFragment(webFragment);
                    return true;
                } else if (webView.isLoadUrlInCurrentPage()) { //在原来的层刷新
                    webView.resetEmptySkip();
                    return false;
                } else if (webView.isLoadUrlInNewPage() && //新增层
                        getCoverFragmentManager().isEnableAddLayer()) {
                    WebFragment webFragment = WebFragment.newInstance(href);
                    startFragment(webFragment);
                    return true;
                } else {
                    webView.resetEmptySkip();
                }
            }
        }

        return false;
    }

    public void startFragment(BaseFragment fragment) {
        // After pushing the new fragment, this one closes itself when its page is blank.
        getCoverFragmentManager().startFragment(fragment);
        closeBlankPage();
    }

    public CustomWebView getWebView() {
        return mWebView;
    }

    public String getRequestUrl() {
        return mLastRequestUrl;
    }

    public void refreshWebIfInError() {
        // Reloads only when the WebView's parent holds more than two children; with two or fewer
        // nothing happens.
        ViewGroup parentView = (ViewGroup) mWebView.getParent();
        if (parentView != null && parentView.getChildCount() > 2) {
            mWebView.reload();
        }
    }

    public void resetUrl(String url) {
        // Changes mUrl, which getKey, getPageKey and later reloads use, but does not update
        // mLastRequestUrl or arm a history clear.
        if (!TextUtils.isEmpty(url)) {
            mUrl = url;
            mWebView.loadUrl(url);
        }
    }

    public ProgressWebView getProgressWebView() {
        return mProgressWebView;
    }

    public NestedScrollWebView getShadowProgressWebView() {
        return mShadowProgressWebView;
    }

    public ZYSwipeRefreshLayout getSwipeRefreshLayout() {
        return mProgressWebView != null ? mProgressWebView.getSwipeRefreshLayout() : null;
    }

    public ZYToolbar getTitleBar() {
        return mToolbar;
    }

    @Override
    @VersionCode(10700)
    public void setTitleAndSubTitle(final String title, final String sTitle) {
        // Script-side title changes are posted to the cover view's queue so the view is changed on
        // the UI thread whatever thread the call comes from.
        mOnlineCoverView.post(new Runnable() {
            @Override
            public void run() {
                mOnlineCoverView.setTitles(title, sTitle);
            }
        });

    }

    @Override
    @Deprecated
    public void setTileBarIconVisiable(final AbsDownloadWebView mWebView, int index, final int resid, final String callback) {
        // Calls from any other WebView are ignored. Index is a bit mask: bit 1 swaps the
        // navigation icon to resid, and bit 2 stores callback as the label of menu 2. Example:
        // index 3 does both, index 2 only the label.
        if (mWebView != this.mWebView) {
            return;
        }
        mOnlineCoverView.postDelayed(new Runnable() {
                                         @Override
                                         public void run() {
                                             if ((index & 1) != 0) {
                                                 mOnlineCoverView.updateNavigationIcon(resid);
                                             }
                                             if ((index & 2) != 0) {
                                                 SparseArray<String> res = new SparseArray<>();
                                                 res.put(2, callback);
                                                 mOnlineCoverView.setMenuLabels(res);
                                             }
                                         }
                                     }
                , 20);
    }


    @Override
    @VersionCode(10300)
    public void setTitlebarColor(final int textColor, final int backgroundColor) {
        mOnlineCoverView.post(new Runnable() {
            @Override
            public void run() {
                mOnlineCoverView.setToolbarColors(textColor, backgroundColor);
            }
        });

    }

    @VersionCode(10300)
    @Override
    public void setTitlebarIcon(final SparseArray<String> nav) {
        // The labels map menu ids to JS function names, which TitleBarClickListener runs on taps;
        // the update runs 20 ms later.
        mOnlineCoverView.postDelayed(new Runnable() {
                                         @Override
                                         public void run() {
                                             if (mOnlineCoverView != null) {
                                                 mOnlineCoverView.setMenuLabels(nav);
                                             }
                                         }
                                     }
                , 20);

    }


    @Override
    public void setTitlebarRightItem(final List<JavascriptAction.TitlebarRightItem> items) {
        // Right-side buttons are set on the UI thread; the custom button's tap reaches
        // TitleBarClickListener as id 4.
        mOnlineCoverView.post(new Runnable() {

            @Override
            public void run() {
                mOnlineCoverView.setCustomButtons(items);

            }
        });

    }


    public void setTitleShadowVisible(final boolean on) {
        mOnlineCoverView.setDividerVisible(on);
    }

    @Override
    public void showPhotoDialog(String callback, int shelftype) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("uploadUrl", callback);
        bundle.putInt("position", shelftype);
        msg.what = 910028;
        msg.setData(bundle);
        getHandler().sendMessage(msg);
    }

    /**
     * 文件选择器：从相册选择或拍照
     */
    private void showFileChooser() {
        // After camera permission is granted, opens a chooser with a gallery pick for images plus
        // a camera capture. The camera writes to a timestamped JPEG in the shared Pictures folder.
        // From API 24 a FileProvider content URI with write permission is required, because file
        // URIs can no longer be shared with other apps; older versions use a file URI. Either URI
        // is kept in mSelectImageUri for a result that comes back without data.
        PermissionUtils.requestCamera(new Runnable() {
            @Override
            public void run() {

                Intent intentPick = new Intent(Intent.ACTION_PICK, null);
                intentPick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

                Intent intentCam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String filePath = Environment.getExternalStorageDirectory()
                        + File.separator + Environment.DIRECTORY_PICTURES
                        + File.separator + "IMG_"
                        + (DateFormat.format("yyyyMMdd_hhmmss",
                        Calendar.getInstance(Locale.CHINA))) + ".jpg";
                if (Build.VERSION.SDK_INT >= 24) {
                    Uri imageUri = FileProvider.getUriForFile(APP.getCurrActivity(), "com.torbedor.read.iReader.provider", new File(filePath));
                    mSelectImageUri = imageUri;
                    intentCam.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    intentCam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
                    intentCam.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                } else {
                    mSelectImageUri = Uri.fromFile(new File(filePath));
                }
                intentCam.putExtra(MediaStore.EXTRA_OUTPUT, mSelectImageUri);

                Intent intent = new Intent(Intent.ACTION_CHOOSER);

                intent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                intent.putExtra(Intent.EXTRA_INTENT, intentPick);
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentCam});
                startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER);
            }
        });

    }

    private void statisticsDuration() {
        // Reports how long the page stayed open, in milliseconds of elapsedRealtime, only for a
        // URL on the mall host carrying pca=discovery.
        if(TextUtils.isEmpty(mUrl)) return;
        if (mUrl.contains("mall.torbedor.com") && mUrl.contains("pca=discovery")) {
            ArrayMap<String,String> map = new ArrayMap<>();
            map.put("page_type", "e_reader");
            map.put("cli_res_type", "stay");
            map.put("begintime", String.valueOf(mOnCreateTimeStamp));
            map.put("staytime", String.valueOf(SystemClock.elapsedRealtime() - mOnCreateCpuTime));
            BEvent.showEvent(map, true, null);
        }
    }

    @Override
    public void onDestroy() {
        // Errors from the base onDestroy are swallowed so the cleanup below still runs.
        try {
            super.onDestroy();
        } catch (Exception e) {
        }
        if (mShowTitle) {
            AudioPlayEntryUtils.removeView(mOnlineCoverView.getTrendsView());
        }
        if (mProgressWebView != null) {
            mProgressWebView.hideLoadProgress();
        }
        try {
            // The WebView is removed from its parent before destroy(); errors from either step are
            // only logged.
            ViewParent parent = mWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebView);
            }
            mWebView.destroy();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (mHandlerThead != null) {
            // Quitting the thread ends the download loop; requests it already sent may still call
            // back, and DownloadHtmlListener then finds the fragment gone or the WebView
            // destroyed.
            mHandlerThead.quit();
        }

        statisticsDuration();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsOnResume = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume first restores the status bar mode, then runs a deferred first load, then a
        // user-change reload, then the page's onResume hook, then a pending navigation URL, then
        // payment retries.
        getCoverFragmentManager().setStatusBarMode(this, true);
        mIsOnResume = true;
        // With deferred loading, an error page is retried and the first load of mUrl runs on the
        // first resume.
        if (mLoadDataOnVisible) {
            refreshWebIfInError();
            if (!mUrlIsLoaded) {
                loadURL(mUrl);
            }
        }
        if (mWebView != null) {
            String url = mWebView.getOriginalUrl();
            if (!TextUtils.isEmpty(url) && !TextUtils.equals("about:blank", mWebView.getTitle())) {

                boolean isUserChange = UserUrlCache.isUserChanged(url);

                // A data:text/html original URL is not the real address, so the user-change check
                // uses the current URL instead.
                if (isUserChange && !url.startsWith("http") && url.contains("data:text/html")) {
                    isUserChange = UserUrlCache.isUserChanged(mWebView.getUrl());
                }

                if (isUserChange) {
                    String newLoadUrl = UserUrlCache.resolveUrl(url);
                    UserUrlCache.removeCachedUrl(url);
                    if (!TextUtils.isEmpty(newLoadUrl)) {
                        mWebView.enableChlearHistory();
                        mWebView.loadUrlNoFroce(newLoadUrl);
                    }
                }
            }
            // The page's onResume function is called on every resume when registered, or once when
            // registered for just one call.
            if (mWebView.isRegistOnResume() || mWebView.isRegistOnResumeJustOne()) {
                if (mWebView.isRegistOnResumeJustOne()) {
                    mWebView.setRegistOnResumeJustOne(false);
                }
                mWebView.loadUrl("javascript:onResume()");
            }
        }
        // The shared URL is cleared right after loading, so only the first resumed fragment loads
        // it; fragments opened as local chapter tails leave it for others.
        if (!TextUtils.isEmpty(URL.URL_NAVI_BOOKBROWSER_2_ONLINE) && !isLocalChapterTail) {
            loadURL(URL.URL_NAVI_BOOKBROWSER_2_ONLINE);
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
        }
        PayManager.getInstance().getCurrentPayType();
        PayManager.getInstance().retryPending();
        AuthPayUtil.handlePayResult(mWebView);
    }

    /**
     * After 2000 ms calls the upload callback named in UploadIconUtil with the state as a quoted
     * argument, such as javascript:cb('ok') for callback "cb" and state "ok"; with no callback it
     * reloads mLastRequestUrl. The host activity must be an ActivityBase for the cast to succeed.
     */
    public void loadUploadJumpUrl(final String state) {
        final String param = "('" + state + "')";
        Handler handler = ((ActivityBase) getActivity()).getHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(UploadIconUtil.mUploadCallback)) {
                    loadUrl("javascript:" + UploadIconUtil.mUploadCallback + param);
                } else {
                    loadUrl(mLastRequestUrl);
                }
            }
        }, 2000);
    }

    private TextMenu initRightView(String btnName) {
        TextMenu shelfText = new TextMenu.TextMenuBuilder()
                .text(TextUtils.isEmpty(btnName) ? getString(R.string.top_bookshelf) : btnName)
                .textColor(getResources().getColorStateList(R.color.bookshelf_icon_selector))
                .menuItemClick(new Menu.OnMenuItemListener() {
                    @Override
                    public void onMenuItemClick(View v) {
                        if (((OnlineHelper) mHelper).mIsPause) {
                            return;
                        }

                        if (!(getActivity() instanceof ActivityBookShelf) && getActivity() instanceof ActivityOnline) {
                            getActivity().setResult(4098);
                            getActivity().finish();
                        }
                    }
                }).build();
        return shelfText;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only in multi-window mode does the helper see configuration changes.
        if (APP.isInMultiWindowMode) {
            ((OnlineHelper) mHelper).onConfigurationChanged(newConfig);
        }
    }

    public OnlineCoverView getCoverView() {
        return mOnlineCoverView;
    }

    @Override
    public void setIsTimeOut(boolean isTimeOut) {
        this.isTimeOut = isTimeOut;
    }

    @Override
    public HandlerMessageHelper onCreateHandlerMessager() {
        // The helper gets whatever mWebView holds when the base fragment asks for it; onCreateView
        // passes it the WebView again through updateWebView.
        return new OnlineHelper(getActivity(), mWebView, this, this);
    }

    public boolean isTimeOut = false;

    public boolean isTimeOut() {
        return isTimeOut;
    }


    @Override
    public boolean onBackPress() {
        if (!mIsBackEnable)//通过标志位控制是否返回
            return true;
        if (!TextUtils.isEmpty(mCallbackForBackPress)) {
            mWebView.loadUrl("javascript:" + mCallbackForBackPress + "()");
            return true;
        }

        if (!mEnableWebViewPageBack)
            return super.onBackPress();

        if (mIsTitleNaviClose) {
            return super.onBackPress();
        }
        if (!((OnlineHelper) mHelper).onBackPress() && (!mWebView.isCanGoBack() || !mProgressWebView.goBack())) {
            return false;
        }
        return true;
    }

    @VersionCode(20200)
    public void setEnableWebViewPageBack(boolean is, String callbackForBackPress, String callbackForClose) {
        mEnableWebViewPageBack = is;
        mCallbackForBackPress = callbackForBackPress;
        mCallbackForClose = callbackForClose;
    }

    //控制返回按钮是否可点击
    @VersionCode(11000)
    public void setEnableBack(boolean is) {
        // Also shows or hides the navigation icon on the UI thread and passes the setting to
        // ActivityFee when that is the host.
        mIsBackEnable = is;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOnlineCoverView.updateNavigationIcon(is ? View.VISIBLE : View.GONE);
            }
        });
        if (getActivity() instanceof ActivityFee) {
            ((ActivityFee) getActivity()).setBackEnabled(is);
        }
    }
}
