/*
 * Wraps the platform WebView for the reader's online pages. init installs a WebViewClient and a
 * WebChromeClient that pass each callback to optional external processors and report numbered
 * events to an OnWebViewEventListener. A page-load counter, raised in onPageStarted and lowered in
 * onPageFinished, in shouldOverrideUrlLoading and on some error paths, decides when the host
 * activity's handler-driven progress dialog is hidden. Link taps go through a chain of handlers
 * that ends in an in-view load, and loadUrl rewrites each non-blank URL before loading it. Per-URL
 * navigation and back-button choices are kept in maps keyed by the current original URL. init must
 * run with a non-null listener before the first page loads, and the context must be an
 * ActivityBase for the dialog and external-app paths.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;

import widget.SmoothScroller;

import http.HttpUrlHelper;

import app.reader.util.UserUrlCache;

import java.net.URI;
import java.util.HashSet;
import java.util.List;

import app.launch.WeixinLinkHandler;

import scroll.WebViewScrollListener;

import app.util.StringUtil;
import util.LoginSuccessHelper;
import app.util.NetworkUtil;

import config.ConfigManager;
import camera.ReadTheme;

public class CustomWebView extends NestedWebView {
    /**
     * Values stored in loadUrlTypes through setUrlLoadType; URL_LOAD_TYPE_INVALID is only the
     * initial value of currentLoadType.
     */
    public static final int URL_LOAD_TYPE_INVALID = -1;
    public static final int URL_LOAD_TYPE_CURRENT_PAGE = 0;
    public static final int URL_LOAD_TYPE_NEW_PAGE = 1;
    /**
     * Back-button actions stored in backButtonActions. URL_REMOVE_CURR_PAGE has the value 1, the
     * same as URL_LOAD_TYPE_NEW_PAGE, but it is only read from the separate backButtonActions map,
     * so the two values are never compared with each other.
     */
    public static final int URL_BACK_BOOKSHELF = 2;
    public static final int URL_REMOVE_CURR_PAGE = 1;
    /**
     * Schemes the WebView keeps for itself. canExternalAppHandleUrl returns false for these, so
     * links using them never go to another app. The lookup is an exact, case-sensitive string
     * match.
     */
    public static final HashSet<String> schemeWhitelist = LoginSuccessHelper.toHashSet(new String[]{
            "about", "data", "file", "http", "https", "inline", "javascript"});
    private WebViewClient webViewEventProcessor;
    private WebChromeClient chromeEventProcessor;
    /**
     * Count of page loads in flight. onPageStarted raises it after clamping negatives to 0;
     * onPageFinished, shouldOverrideUrlLoading and some onReceivedError paths lower it. The dialog
     * is hidden when it reaches 0.
     */
    private int pageLoadCount;
    /**
     * loadError is set by onReceivedError and cleared by loadUrl, loadUrlNoFroce and reload.
     * loadStopped is set when a finished page ends in error or the net type is -1, and cleared by
     * an error-free finish. The dialog's cancel listener reads loadStopped.
     */
    private boolean needShowProgress = true, loadError, loadStopped;
    private JavascriptAction javascriptAction;
    private OnWebViewEventListener eventListener;
    private ILoadUrlProcesser loadUrlProcesser;
    /**
     * Set by resetEmptySkip; cleared once a page reports a non-empty title.
     */
    private boolean emptyLoad;
    /**
     * Zero by default, which falls into updateCacheMode's default branch.
     */
    private int cacheMode;
    private OnScrollChangedCallback scrollChangedCallback;
    private SmoothScroller smoothScroller;
    private String lastUrl;
    private WebViewScrollListener scrollListener;
    private boolean enableJavascriptInterface = true;
    private boolean needClearHistory;
    /**
     * Body of the last postUrl call; reload re-posts it instead of reloading plainly while it is
     * non-null.
     */
    private byte[] postData;
    private boolean canGoBack = true;
    private int currentLoadType = URL_LOAD_TYPE_INVALID;
    /**
     * Keyed by getOriginalUrl() at the time the setter's runnable runs; a later put for the same
     * URL overwrites the earlier one.
     */
    private ArrayMap<String, Integer> loadUrlTypes = new ArrayMap<>();
    private ArrayMap<String, Integer> backButtonActions = new ArrayMap<>();
    public boolean mIsRefreshCurrentWindow = false;
    /**
     * True for any URL ReadTheme does not treat as HTTP, and for HTTP URLs on the ireader host.
     */
    public static boolean needEnableJavascriptInterface(String url) {
        return !ReadTheme.isHttpUrl(url) || URL.isIreaderHost(url);

    }

    /**
     * Maps the requested cacheMode to a WebSettings mode. LOAD_CACHE_ELSE_NETWORK and
     * LOAD_NO_CACHE pass through unchanged. Any other value gives -1 (WebSettings.LOAD_DEFAULT),
     * unless Device.getNetType() returns -1, which forces cache-first. For example, cacheMode 0
     * with net type -1 yields LOAD_CACHE_ELSE_NETWORK.
     */
    private void updateCacheMode() {
        int mode = -1;
        switch (this.cacheMode) {
            case WebSettings.LOAD_CACHE_ELSE_NETWORK:
                mode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
                break;
            case WebSettings.LOAD_NO_CACHE:
                mode = WebSettings.LOAD_NO_CACHE;
                break;
            default:
                int netType = Device.getNetType();
                if (netType == -1) {
                    mode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
                }
                break;
        }

        // Exceptions from getSettings() are printed and swallowed, so a failure leaves the
        // previous cache mode in place.
        try {
            getSettings().setCacheMode(mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted to the application handler rather than run inline, so the URL recorded is whatever
     * getOriginalUrl() returns when the runnable runs. If that URL is empty, the call has no
     * effect.
     */
    public void setUrlLoadType(final int loadType) {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                String url = getOriginalUrl();
                if (TextUtils.isEmpty(url)){
                    return;
                }
                loadUrlTypes.put(url, loadType);
            }
        });
    }

    /**
     * Same deferral as setUrlLoadType; the action is read back by isBackBookShelf and
     * isRemoveCurrPage.
     */
    public void setUrlBackButtonAction(final int backButtonAction) {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                String url = getOriginalUrl();
                if (TextUtils.isEmpty(url)){
                    return;
                }
                backButtonActions.put(url, backButtonAction);
            }
        });
    }

    @VersionCode(20000)
    public void setWebChromeClientEventProcessor(WebChromeClient processor) {
        chromeEventProcessor = processor;
    }

    @VersionCode(20100)
    public void setWebViewClientEventProcessor(WebViewClient processor) {
        webViewEventProcessor = processor;
    }

    public void setWebViewScrollListener(WebViewScrollListener l) {
        scrollListener = l;
    }

    /**
     * 显示加载动画
     */
    private void showDialog() {
        // Skips the dialog when the host is an ActivityOnline not marked inDialog, or when
        // progress display was turned off through setmIsNeedShowProgress.
        if (getContext() instanceof ActivityOnline && !inDialog) {
            return;
        }
        if (!needShowProgress) {
            return;
        }

        // Arms hideDialog, which sends its hide message only once per show.
        dialogHidden = false;

        ((ActivityBase) getContext()).setDialogListener(new APP.ProgressDialogListener() {

            @Override
            public void onCancel(Object obj) {
                // A cancel after the page has already stopped counts as an error. Cancelling
                // always stops the load and sends message 101 to the activity.
                if (loadStopped) {
                    loadError = true;
                }
                stopLoading();
                ((ActivityBase) getContext()).getHandler().sendEmptyMessage(101);
            }
        }, null);
        // Message 3, carrying the dealing_tip text, asks the activity's handler to display the
        // dialog.
        Message msg = new Message();
        msg.what = 3;
        String str = getResources().getString(R.string.dealing_tip);
        msg.obj = str;
        ((ActivityBase) getContext()).getHandler().sendMessage(msg);
    }

    private boolean dialogHidden = true;

    private boolean inDialog = false;

    public void setInDialog(boolean inDialog) {
        this.inDialog = inDialog;
    }

    /**
     * Sends message 4 only when showDialog ran since the last hide, so repeated calls from
     * onPageFinished and onProgressChanged post it once.
     */
    private void hideDialog() {
        if (!dialogHidden) {
            dialogHidden = true;
            LOG.I("dialog", "WebView hide");
            ((ActivityBase) getContext()).getHandler().sendEmptyMessage(4);
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) scrollListener.onScrollChanged(this, l, t, oldl, oldt);

        // The float view is told scrolling has started. The first scroll after the URL changes
        // only records the new URL, so scroll events left over from the previous page are ignored.
        if (getFragment() != null && getFragment().mFloatView != null) {
            String currentUrl = getOriginalUrl();

            if (StringUtil.isEmpty(lastUrl))
                lastUrl = currentUrl;

            if (TextUtils.isEmpty(lastUrl) || !lastUrl.equals(currentUrl)) {
                lastUrl = currentUrl;
                return;
            }

            getFragment().mFloatView.setScrolling(true);

            // Each scroll event posts its own reset, so setScrolling(false) fires once the restore
            // delay has passed after a scroll event.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getFragment().mFloatView != null) {
                        getFragment().mFloatView.setScrolling(false);
                    }
                }
            }, getFragment().mFloatView.getRestoreDelay());
        }
    }

    private WebFragment fragment = null;

    public void setFragment(WebFragment fragment) {
        this.fragment = fragment;
    }

    public WebFragment getFragment() {
        return fragment;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    private float touchDownY;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Reports the vertical drag distance since ACTION_DOWN, with x fixed at 0. For example, a
        // down at y=300 and a move to y=250 give onScroll(0, -50).
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrollChangedCallback != null) {
                    scrollChangedCallback.onScroll(0, (int) (ev.getY() - touchDownY));
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    public CustomWebView(Context context) {
        super(context);
        Util.disableAccessibility(context);
    }

    /**
     * Passing false keeps initJavaScript from exposing the JavascriptAction bridge.
     */
    public CustomWebView(Context context, boolean init) {
        super(context);
        this.enableJavascriptInterface = init;
        Util.disableAccessibility(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Util.disableAccessibility(context);
    }

    /**
     * The listener is called without null checks in every client callback below, so it must be
     * non-null.
     */
    public void init(OnWebViewEventListener listener) {
        eventListener = listener;
        // Forces software rendering on the listed device model and on Huawei or Xiaomi devices
        // running API 16.
        if ("HUAWEI MT1-U06".equalsIgnoreCase(DeviceInfor.mModelNumber) || (("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) && Build.VERSION.SDK_INT == 16) || ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT == 16)) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        pageLoadCount = 0;
        loadError = false;
        initJavaScript();
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Each callback lets webViewEventProcessor act first where it can consume the event, then
        // applies this view's own bookkeeping.
        setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                eventListener.onWebViewEvent(CustomWebView.this, 2, url);
                if (webViewEventProcessor != null) {
                    webViewEventProcessor.onLoadResource(view, url);
                }
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String title = view.getTitle();
                // Skips all bookkeeping for about:blank loads, and for pages titled about:blank
                // when no error occurred. After an error, such a page still runs through so the
                // error state is reported.
                if (!("about:blank".equals(url) || ("about:blank".equals(title) && !loadError))) {
                    if (!TextUtils.isEmpty(title)) {
                        emptyLoad = false;
                    }

                    if (webViewEventProcessor != null) {
                        webViewEventProcessor.onPageFinished(view, url);
                    }
                    eventListener.onWebViewEvent(CustomWebView.this, 4, title);

                    // Event 6 is sent only for error-free finishes. Event 0 with -1 is sent when
                    // an error finish leaves no loads pending, or whenever the net type is -1.
                    pageLoadCount--;
                    if (!loadError) {
                        loadStopped = false;
                        eventListener.onWebViewEvent(CustomWebView.this, 6, url);
                    }

                    if ((loadError && pageLoadCount <= 0) || Device.getNetType() == -1) {
                        eventListener.onWebViewEvent(CustomWebView.this, 0, -1);
                        loadStopped = true;
                    }

                    eventListener.onWebViewEvent(CustomWebView.this, 3, url);

                    super.onPageFinished(view, url);

                    // Hides the dialog only when this finish leaves no other page load counted.
                    if (pageLoadCount == 0) {
                        hideDialog();
                    }

                    // Clears history once, after the finished page: 500 ms later through the
                    // view's handler when attached, or at once when getHandler() returns null. The
                    // flag is reset either way.
                    if (needClearHistory) {
                        Handler handler = getHandler();
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        clearHistory();
                                    } catch (Throwable e) {
                                        LOG.e(e);
                                    }
                                }
                            }, 500);
                        } else {
                            clearHistory();
                        }
                        needClearHistory = false;
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The business proxy and then the external processor may consume the link.
                // Otherwise the counter is lowered and the public shouldOverrideUrlLoading
                // decides; that method returns true on every path, so the WebView never navigates
                // by itself here.
                if (ProxyFactory.createProxy(BusinessProxy.class).processUrl(url)) {
                    return true;
                }

                if (webViewEventProcessor != null) {
                    if (webViewEventProcessor.shouldOverrideUrlLoading(view, url)) {
                        return true;
                    }
                }
                pageLoadCount--;
                return CustomWebView.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Clamping keeps extra decrements from earlier redirects or errors from masking
                // this new load.
                if (pageLoadCount < 0) {
                    pageLoadCount = 0;
                }
                pageLoadCount++;
                if (!loadError) {
                    showDialog();
                }
                if (webViewEventProcessor != null) {
                    webViewEventProcessor.onPageStarted(view, url, favicon);
                }

                eventListener.onWebViewEvent(CustomWebView.this, 1, url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                loadError = true;
                // On SDK versions below ICE_CREAM_SANDWICH, an error with no load counted sets the
                // counter to 2 before the decrement below. For example, 0 becomes 2, then 1, so
                // onPageFinished can bring it to 0.
                if (DeviceInfor.mSDKVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH && pageLoadCount == 0) {
                    pageLoadCount = 2;
                }
                if (((DeviceInfor.mSDKVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH || DeviceInfor.mSDKVersion == Build.VERSION_CODES.M)
                        && pageLoadCount > 0)) {
                    pageLoadCount--;
                }
                if (webViewEventProcessor != null) {
                    webViewEventProcessor.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            @VersionCode(20800)
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                if (webViewEventProcessor != null) {
                    webViewEventProcessor.onScaleChanged(view, oldScale, newScale);
                }
                super.onScaleChanged(view, oldScale, newScale);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // When a processor is set, it alone decides the SSL error. The default handling,
                // which cancels the load, runs only without a processor.
                if (webViewEventProcessor != null) {
                    webViewEventProcessor.onReceivedSslError(view, handler, error);
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (webViewEventProcessor != null) {
                    // A non-null response from the processor is served as is; null falls back to
                    // the default network request.
                    WebResourceResponse response = webViewEventProcessor.shouldInterceptRequest(view, url);
                    if (response != null) {
                        return response;
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }
        });
        setWebChromeClient(new WebChromeClient() {

            @Override
            public void onHideCustomView() {
                if (chromeEventProcessor != null) {
                    chromeEventProcessor.onHideCustomView();
                }
                super.onHideCustomView();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if (chromeEventProcessor != null) {
                    if (chromeEventProcessor.onJsAlert(view, url, message, result)) {
                        return true;
                    }
                }
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (chromeEventProcessor != null) {
                    chromeEventProcessor.onProgressChanged(view, newProgress);
                }

                // Scales progress by 5/3 with integer division, so the reported percent reaches
                // 100 at 60 progress. For example, 59 gives 98 and 60 gives 100. At 100 or more,
                // the dialog hides unless two or more loads are counted.
                int percent = newProgress * 5 / 3;
                eventListener.onWebViewEvent(CustomWebView.this, 7, percent);
                if (percent >= 100 && pageLoadCount < 2) {
                    hideDialog();
                }
                LOG.E("LOG", "percent:" + newProgress);

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if ("about:blank".equals(title)) {
                    return;
                }

                LOG.E("ireader2", "onReceivedTitle:" + title);

                emptyLoad = false;
                // After a load error, the page's own title is replaced by the network error text
                // before being reported as event 4.
                if (loadError) {
                    title = APP.getString(R.string.network_general_error);
                }
                unregisterDownloadJS();
                eventListener.onWebViewEvent(CustomWebView.this, 4, title);
                super.onReceivedTitle(view, title);
            }

            @Override
            @VersionCode(20850)
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (chromeEventProcessor != null) {
                    if (chromeEventProcessor.onShowFileChooser(webView, filePathCallback, fileChooserParams)) {
                        return true;
                    }
                }
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                if (chromeEventProcessor != null) {
                    chromeEventProcessor.onShowCustomView(view, callback);
                }
                super.onShowCustomView(view, callback);
            }
        });
    }

    public void setLoadUrlProcesser(ILoadUrlProcesser processer) {
        loadUrlProcesser = processer;
    }

    @Override
    public void loadUrl(String url) {
        try {
            // Blank URLs are dropped without loading. The cache-mode update is posted rather than
            // applied inline.
            if (StringUtil.isBlank(url)) {
                return;
            }
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateCacheMode();
                }
            });
            // Rewrites the URL from the inside out: config mapping, then app URL parameters, then
            // user URL cache resolution, then HttpUrlHelper processing.
            url = HttpUrlHelper.processUrl(UserUrlCache.resolveUrl(URL.appendURLParam(ConfigManager.getInstance().mapUrl(url))));
            loadError = false;
            super.loadUrl(url);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void loadUrlNoFroce(String url) {
        try {
            if (StringUtil.isBlank(url)) {
                return;
            }
            loadError = false;
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateCacheMode();
                }
            });
            url = UserUrlCache.resolveUrl(URL.appendURLParam(ConfigManager.getInstance().mapUrl(url)));
            // Skips HttpUrlHelper processing, and does not load when the rewritten URL equals the
            // one already shown.
            if (!url.equals(getOriginalUrl())) {
                super.loadUrl(url);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    public boolean ismEnableJavascriptInterface() {
        return enableJavascriptInterface;
    }

    /**
     * @desc 页面跳转到顶部
     */
    public void smoothScrollToTop() {
        if (smoothScroller == null)
            smoothScroller = new SmoothScroller(getContext());

        // Scrolls by minus the current offset, so it ends at y=0. For example, scrollY 400 starts
        // a scroll of dy -400. computeScroll drives the animation.
        smoothScroller.startScroll(getScrollX(), getScrollY(), 0, 0 - getScrollY());
        invalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // Each frame moves to the scroller's current y with x pinned to 0, and invalidates until
        // the scroller reports it has finished.
        if (smoothScroller != null && smoothScroller.computeScrollOffset()) {
            scrollTo(0, smoothScroller.getCurrY());
            invalidate();
        }
    }

    public void resetEmptySkip() {
        emptyLoad = true;
    }

    public boolean back() {
        // Returns false without going back when no network is connected on a model whose name
        // contains vivo. This uses WebView.canGoBack(), not the canGoBack field.
        if (!NetworkUtil.isAnyNetworkConnected() && Build.MODEL.indexOf("vivo") != -1) {
            return false;
        }

        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    public void initJavaScript() {
        getContext();
        WebSettings settings = getSettings();
        try {
            settings.setJavaScriptEnabled(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Called from init, after which the cache mode set here is overridden by updateCacheMode
        // on each loadUrl.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);

        // HTML5新增API:
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(PATH.getCacheDir());
        // Application cache limit of 50 MiB, which is 52,428,800 bytes.
        settings.setAppCacheMaxSize(50L * 1024L * 1024L);

        settings.setUseWideViewPort(true);

        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSupportZoom(true);
        settings.setTextSize(WebSettings.TextSize.NORMAL);

        javascriptAction = new JavascriptAction(this, this);
        // Removes these named interfaces by name before the app's own bridge is added.
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");
        getSettings().setSavePassword(false);
        // The JavascriptAction is created either way, so getJavascriptAction returns it after init
        // even when the bridge is not exposed.
        if (enableJavascriptInterface) {
            addJavascriptInterface(javascriptAction, "TorbeDorJS");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        try {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 增加处理点击URL逻辑；<br/>
     * 可被子类复写；
     */

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Checks run in this order, and the first match consumes the link. Pro-scheme or hybrid
        // links go to WeixinLinkHandler; links containing launch=outside open in the browser. Both
        // checks are case-insensitive through toLowerCase.
        if (url != null) {
            try {
                if (url.toLowerCase().startsWith(WeixinLinkHandler.SCHEME_PRO) || url.toLowerCase().contains("hybrid")) {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(url));
                    WeixinLinkHandler.handleProSchemeIntent(this, intent);
                    return true;
                } else if (url != null && url.toLowerCase().contains("launch=outside")) {
                    APP.openURLByBrowser(url);
                    return true;
                }
            } catch (Exception e) {
                APP.showToast(APP.getString(R.string.need_web_browser));
                return true;
            }
        }

        // The processor set by setLoadUrlProcesser may claim the link before external apps are
        // tried.
        if (loadUrlProcesser != null) {
            if (loadUrlProcesser.processLoadUrl(CustomWebView.this, url)) {
                return true;
            }
        }

        if (canExternalAppHandleUrl(url)) {
            try {
                String link = url;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                // Request code -1 means no result is expected. If startActivityIfNeeded returns
                // false or throws, control falls through to loading the link in this view.
                if (((ActivityBase) getContext()).startActivityIfNeeded(intent, -1)) {
                    return true;
                }
            } catch (Exception e) {
                LOG.e("第三方协议链接打开失败", e);
            }
        }
        // The fallback loads the link in place, through the overridden loadUrl and its rewriting,
        // then reports event 8.
        view.loadUrl(url);
        eventListener.onWebViewEvent(CustomWebView.this, 8, url);
        return true;
    }

    public boolean canExternalAppHandleUrl(String url) {
        try {
            // Returns false for empty input, for whitelisted schemes, and for any parse or lookup
            // exception.
            if (StringUtil.isEmpty(url)) {
                return false;
            }
            URI uri = new URI(url);
            // java.net.URI rejects malformed strings with an exception, which the catch below
            // turns into false.
            if (schemeWhitelist.contains(uri.getScheme())) {
                return false;
            }
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // True when the intent names a package, or when some activity resolves it. For
            // example, a tel: URL is not whitelisted and resolves to a dialer activity if one is
            // installed.
            return intent.getPackage() != null || APP.getCurrActivity().getPackageManager().resolveActivity(intent, 0) != null;
        } catch (Exception e) {
            LOG.e("canExternalAppHandleUrl:", e);
            return false;
        }
    }

    public interface ILoadUrlProcesser {
        boolean processLoadUrl(CustomWebView webView, String url);
    }


    /**
     * True only when the current URL's stored back-button action is URL_BACK_BOOKSHELF; an empty
     * URL or no stored action gives false.
     */
    public boolean isBackBookShelf(){
        if(TextUtils.isEmpty(getOriginalUrl())){
            return false;
        }
        Integer loadType = backButtonActions.get(getOriginalUrl());
        return  (loadType != null && URL_BACK_BOOKSHELF == loadType);
    }

    public boolean isEmptyLoad() {
        return emptyLoad;
    }

    public boolean isCanGoBack() {
        return canGoBack;
    }

    public void setIsCanGoBack(boolean goBack) {
        canGoBack = goBack;
    }

    public void setmIsNeedShowProgress(boolean needShowProgress) {
        this.needShowProgress = needShowProgress;
    }

    public boolean isLoadUrlInNewPage(){
        if (TextUtils.isEmpty(getOriginalUrl())){
            return false;
        }
        // An empty URL or no stored type counts as not new-page.
        Integer loadType = loadUrlTypes.get(getOriginalUrl());
        return (loadType != null && URL_LOAD_TYPE_NEW_PAGE == loadType);
    }

    public boolean isLoadUrlInCurrentPage() {
        if (TextUtils.isEmpty(getOriginalUrl())) {
            return true;
        }
        // Defaults the other way from isLoadUrlInNewPage: an empty URL or no stored type counts as
        // current-page.
        Integer loadType = loadUrlTypes.get(getOriginalUrl());
        return (loadType == null || URL_LOAD_TYPE_CURRENT_PAGE == loadType);
    }

    public boolean isRemoveCurrPage(){
        if (TextUtils.isEmpty(getOriginalUrl())){
            return false;
        }

        Integer loadType = backButtonActions.get(getOriginalUrl());
        return  (loadType != null && URL_REMOVE_CURR_PAGE == loadType);

    }


    public JavascriptAction getJavascriptAction() {
        return javascriptAction;
    }

    /**
     * 重写加异常保护，出错时返回空串
     */
    @Override
    public String getOriginalUrl() {
        // Callers compare the result with TextUtils.isEmpty, which treats this empty fallback the
        // same as null.
        try {
            return super.getOriginalUrl();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void reload() {
        loadError = false;

        // Once postUrl has run, reload clears history and re-posts the stored body to the original
        // URL.
        if (postData != null) {
            clearHistory();
            postUrl(getOriginalUrl(), postData);
        } else {
            super.reload();
        }
    }
    @Override
    public void postUrl(String url, byte[] postData) {
        // Stores the body so reload can re-post it.
        this.postData = postData;
        super.postUrl(url, postData);
    }

    public void setShowImage(boolean show) {
        // Inverts the flag: show=false blocks network images.
        getSettings().setBlockNetworkImage(!show);
    }

    public void clearScrollContainersListener() {
        try {
            // Reads the private attach info and its scroll-container list through reflection, and
            // removes this view from that list. Any reflection failure is printed and swallowed.
            Object attackInfo = Util.getField(this, "mAttachInfo");
            if (attackInfo == null) {
                return;
            }

            @SuppressWarnings("unchecked")
            List<View> scrollContainers = (List<View>) Util.getField(attackInfo, "mScrollContainers");
            if (scrollContainers == null) {
                return;
            }

            for (int i = 0; i < scrollContainers.size(); i++) {
                View v = scrollContainers.get(i);
                if (v == this) {
                    scrollContainers.remove(i);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Runs after the platform's detach handling, so the attach info is still read through
        // reflection at this point.
        clearScrollContainersListener();
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        scrollChangedCallback = callback;
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return scrollChangedCallback;
    }

    public void setCacheMode(int mode) {
        // Only stored here; updateCacheMode applies it on the next loadUrl or loadUrlNoFroce.
        cacheMode = mode;
    }

    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }

    public void enableChlearHistory() {
        // Consumed by the next onPageFinished that is not skipped as about:blank.
        this.needClearHistory = true;
    }
}
