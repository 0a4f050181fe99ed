/*
 * Wraps a CustomNestWebView in a swipe-to-refresh layout and stacks two full-size overlays on it:
 * a loading page added at construction and an error page added on demand. Every WebView event
 * reaches eventListener, which drives the refresh spinner, the loading page and the error page,
 * then forwards the event unchanged to the externally set webViewListener. Stopping goes through
 * stopLoadingRunnable, which removes the loading page first if it is still present, and only
 * otherwise hides the spinner. Swipe is disabled while the loading page is up and is re-enabled
 * when it goes, unless pull-to-refresh was turned off.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.os.Handler;
import android.support.extend.swipeRefreshLayout.NumbSwipeRefreshLayout;
import android.support.extend.swipeRefreshLayout.ZYSwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.CustomNestWebView;
import com.torbedor.iReader.ui.view.widget.CommonLoadingPage;

/**
 * 带有加载进度条的WebView
 */
public class ProgressWebView extends NumbSwipeRefreshLayout implements CustomWebView.ILoadUrlProcesser, OnThemeChangedListener {
    /**
     * WebView 加载错误界面
     */
    public View mErrorView = null;

    /**
     * WebView 加载界面
     */
    public View mLoadingView = null;

    /**
     * Set in initWidgets, which the constructors call through init, so it exists before any other
     * method can run.
     */
    public CustomWebView mWebView;

    /**
     * Consulted by processLoadUrl; while null, every URL is reported as not handled.
     */
    public ICustomLoadUrlProcesser loadUrlProcesser;

    public Context context;

    /**
     * 是否需要在加载过程中，底部显示加载进度
     */
    public boolean needShowProgress = true;

    /**
     * 是否禁用下拉刷新
     */
    public boolean pullToRefreshDisabled;

    /**
     * While true, event codes 1 and 8 may start the spinner; init sets it true and goBack sets it
     * true again after a successful back navigation.
     */
    public boolean mShowProgressBar;

    public OnWebPageLoadFinishListener pageLoadFinishListener;

    /**
     * 结束WebView的刷新和加载动画
     */
    public Runnable stopLoadingRunnable = new Runnable() {

        @Override
        public void run() {
            // isLoadingPageShown only tests mLoadingView, which removeLoadingPage clears inside
            // its posted task, so a second run before that task fires schedules another removal
            // rather than hiding the spinner.
            if (isLoadingPageShown()) {
                removeLoadingPage(true);
            } else {
                setRefreshing(false);
            }

        }
    };

    /**
     * 移除错误界面
     */
    public Runnable removeErrorViewRunnable = new Runnable() {

        @Override
        public void run() {
            // The WebView's parent is the layout initWidgets added it to; if it has been detached,
            // there is nothing to remove.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent == null) {
                return;
            }
            int size = parent.getChildCount();
            // The error view is removed only when at least three children are present, the same
            // count showErrorPage tests; postInvalidate redraws either way.
            if (size >= 3) {
                parent.removeView(mErrorView);
            }
            parent.postInvalidate();
        }
    };

    /**
     * 外部设置的WebView事件监听，事件处理后会转发给它
     */
    public OnWebViewEventListener webViewListener;

    /**
     * 接受WebView的事件监听事件，进行一定的改变然后再分发到View监听器
     */
    public OnWebViewEventListener eventListener = new OnWebViewEventListener() {
        public void onWebViewEvent(CustomWebView webView, int what, Object extra) {
            // Codes 0 and 3 both consume the static ActivityOnline.sFinishing flag once, resetting
            // it and clearing history, and post a stop if the spinner runs; 0 then shows the error
            // page, while 3 notifies the page-load-finish listener. Codes 1 and 8 start the
            // spinner only if it is allowed and neither the spinner nor the loading page is
            // showing; 5 only stops it, and 6 schedules removal of the error page.
            switch (what) {
                case 0:
                    if (ActivityOnline.sFinishing) {
                        ActivityOnline.sFinishing = false;
                        mWebView.clearHistory();
                    }
                    if (isRefreshing()) {
                        post(getStopLoadingRunnable());
                    }
                    showErrorPage();
                    break;
                case 1:
                    if (mShowProgressBar && !isRefreshing() && !isLoadingPageShown()) {
                        setRefreshing(true);
                    }
                    break;
                case 3:
                    if (ActivityOnline.sFinishing) {
                        ActivityOnline.sFinishing = false;
                        mWebView.clearHistory();
                    }
                    if (isRefreshing()) {
                        post(getStopLoadingRunnable());
                    }
                    if (getPageLoadFinishListener() != null) {
                        getPageLoadFinishListener().onWebPageLoadFinish();
                    }
                    break;
                case 5:
                    if (isRefreshing()) {
                        post(getStopLoadingRunnable());
                    }
                    break;
                case 6:
                    hideErrorPage();
                    break;
                case 7:
                    // extra must be an Integer here. Example: extra 100 with WebView progress 95
                    // posts the stop 500 ms later; with progress 80 nothing happens and the stop
                    // is left to another event.
                    if ((Integer) extra >= 100 && getWebView().getProgress() >= 90) {
                        postDelayed(getStopLoadingRunnable(), 500);
                    }
                    break;
                case 8:
                    if (mShowProgressBar && !isRefreshing() && !isLoadingPageShown()) {
                        setRefreshing(true);
                    }
                    break;
            }

            // Runs for every code, including codes the switch ignores, and always after the local
            // handling.
            if (getWebViewListener() != null) {
                getWebViewListener().onWebViewEvent(webView, what, extra);
            }

        }
    };

    public ProgressWebView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    /**
     * initWidgets must come first because every following call uses mWebView; the loading page it
     * adds also leaves swipe disabled until removeLoadingPage runs.
     */
    private void init() {
        initWidgets();
        mShowProgressBar = true;
        pullToRefreshDisabled = false;
        setSwipeableChildren(mWebView);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setShowImage(true);
        mWebView.init(eventListener);
    }

    /**
     * 停止加载数据并释放数据
     */
    public void clearWebView() {
        mWebView.stopLoading();
        mWebView.clearView();
    }

    public void disablePullToRefresh() {
        this.pullToRefreshDisabled = true;
        setEnabled(false);
    }

    public void enablePullToRefresh() {
        this.pullToRefreshDisabled = false;
        setEnabled(true);
    }

    @Override
    public int getChildDrawingOrder(int childCount, int i) {
        // Clamps the drawing index to the last child so it never goes past the range; with 3
        // children, a super result of 3 becomes 2.
        return Math.min(super.getChildDrawingOrder(childCount, i), childCount - 1);
    }

    public OnWebViewEventListener getOnWebViewEventListener() {
        return eventListener;
    }

    public CustomWebView getWebView() {
        return mWebView;
    }

    public boolean goBack() {
        // A running spinner consumes the back press without navigating, so the next press reaches
        // the WebView.
        if (isRefreshing()) {
            setRefreshing(false);
            return true;
        }

        // Returns false, leaving the back press to the caller, when the WebView reports its
        // current page removed or cannot go back; after a successful back, re-allowing the spinner
        // lets events 1 and 8 show it for the new load.
        if (mWebView.isRemoveCurrPage() || !mWebView.back()) {
            return false;
        }
        setShouldShowProgressBar(true);
        return true;

    }

    /**
     * 隐藏加载错误页面
     */
    public void hideErrorPage() {
        Handler handler = getHandler();
        if (handler != null) {
            // Removal waits 200 ms and is cancelled by any showErrorPage in between; with no
            // handler, which happens when the view is not attached, nothing is scheduled.
            handler.postDelayed(removeErrorViewRunnable, 200);
        }

    }

    public boolean hideLoadProgress() {
        if (mWebView == null) {
            return false;
        }
        // Returns true only when a running spinner was actually stopped; any exception from the
        // WebView is swallowed and gives false.
        try {
            mWebView.stopLoading();
            if (isRefreshing()) {
                setRefreshing(false);
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 设置错误页面的界面
     */
    public void initErrorPage() {
        // Inflated once and reused afterwards; both the retry image and the retry button stop and
        // then reload the page, and a missing view is logged instead of thrown.
        if (mErrorView == null) {
            mErrorView = View.inflate(context, R.layout.online_error, null);
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWebView.stopLoading();
                    mWebView.reload();
                }
            };

            try {
                View imgRetry = mErrorView.findViewById(R.id.online_error_img_retry);
                View btnRetry = mErrorView.findViewById(R.id.online_error_btn_retry);
                btnRetry.setOnClickListener(listener);
                imgRetry.setOnClickListener(listener);
            } catch (Throwable e) {
                LOG.e("initErrorPage", e);
            }
        }
    }

    public void initLoadingPage() {
        // A new page is created on each call and covers the WebView; swipe stays disabled until
        // removeLoadingPage detaches it.
        mLoadingView = new CommonLoadingPage(getContext());
        FrameLayout.LayoutParams lpCommenLoadingView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        addView(mLoadingView, lpCommenLoadingView);
        setEnabled(false);
    }

    /**
     * 使用外部WebView的eventListerner，而不是ProgressWebView的 一般来说，如果ProgressWebView只是充当了容器的作用，那可以使用外部WebView的eventListerner
     *
     * @param eventListener WebView的eventListerner
     */
    public void initWebViewEventListener(OnWebViewEventListener eventListener) {
        // Passes the external listener to the WebView's init instead of this class's
        // eventListener, then removes the loading page with no delay.
        if (mWebView != null) {
            mWebView.init(eventListener);
        }
        removeLoadingPage(false);
    }

    public void initWidgets() {
        setColorSchemeResources(R.color.color_common_text_accent);
        try {
            // If construction throws, the same constructor is tried once more; a second failure
            // propagates out of this view's constructor.
            mWebView = new CustomNestWebView(context, needShowProgress);
        } catch (Throwable e) {
            mWebView = new CustomNestWebView(context, needShowProgress);
        }
        FrameLayout.LayoutParams lpCommonWebView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        addView(mWebView, lpCommonWebView);
        mWebView.setLoadUrlProcesser(this);
        initLoadingPage();
    }

    public boolean isLoadingPageShown() {
        return mLoadingView != null;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The overlays get this layout's measure specs and are laid out at full measured size
        // during the measure pass itself.
        if (mErrorView != null) {
            mErrorView.measure(widthMeasureSpec, heightMeasureSpec);
            mErrorView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
        if (mLoadingView != null) {
            mLoadingView.measure(widthMeasureSpec, heightMeasureSpec);
            mLoadingView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    public void onThemeChanged(boolean bFollowSystem) {
        // Recolors the refresh spinner from the current theme; bFollowSystem is not used.
        int textAccentColor = ThemeManager.getInstance().getColor(R.color.theme_color_font);
        setColorSchemeColors(textAccentColor);
    }

    @Override
    public boolean processLoadUrl(CustomWebView webView, String url) {
        // False when no processer is set or when it declines, which by the interface contract
        // means the URL was not handled.
        return loadUrlProcesser != null && loadUrlProcesser.processLoadUrl(this, url);
    }

    /**
     * 去除加载界面
     *
     * @param delayed 是否延迟
     */
    public void removeLoadingPage(boolean delayed) {
        // true waits 200 ms and false posts with 0 ms, so removal always happens in a later
        // message and never synchronously; repeat calls are harmless because the task checks the
        // view and its parent and then clears the field.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mLoadingView != null && mLoadingView.getParent() != null) {
                    ((ViewGroup) mLoadingView.getParent()).removeView(mLoadingView);
                    mLoadingView = null;

                    // Swipe comes back only if disablePullToRefresh has not turned pull-to-refresh
                    // off.
                    if (!isPullToRefreshDisabled()) {
                        setEnabled(true);
                    }
                }
            }
        }, delayed ? 200 : 0);
    }

    public void setCacheMode(int mode) {
        mWebView.setCacheMode(mode);
    }

    public void setInDialog(boolean inDialog) {
        if (mWebView == null)
            return;
        mWebView.setInDialog(inDialog);
    }

    public void setIsNeedShowProgress(boolean mIsNeedShowProgress) {
        if (mWebView == null)
            return;
        mWebView.setmIsNeedShowProgress(mIsNeedShowProgress);
    }

    /**
     * 设置LoadUrl的处理业务
     *
     * @param processer
     */
    public void setLoadUrlProcesser(ICustomLoadUrlProcesser processer) {
        loadUrlProcesser = processer;
    }

    public void setOnWebPageLoadFinishListener(
            OnWebPageLoadFinishListener listener) {
        this.pageLoadFinishListener = listener;
    }

    /**
     * 是否显示Progressbar
     *
     * @param show
     */
    public void setShouldShowProgressBar(boolean show) {
        mShowProgressBar = show;
    }

    /**
     * 设置WebView的events的监听事件
     *
     * @param webListener
     */
    public void setWebListener(OnWebViewEventListener webListener) {
        this.webViewListener = webListener;
    }

    /**
     * 现实加载错误页面
     */
    public void showErrorPage() {
        Handler handler = getHandler();
        if (handler != null) {
            // Cancelling a pending removal keeps an earlier hideErrorPage from deleting the page
            // being shown now.
            handler.removeCallbacks(removeErrorViewRunnable);
        }
        if (getChildCount() > 3) {
            // 说明已经添加了错误view了，不需要重复添加
            return;
        }
        initErrorPage();
        FrameLayout.LayoutParams lpCommonCoverView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Detach from any previous parent first, since addView throws for a view that already has
        // a parent.
        if (mErrorView.getParent() != null) {
            ViewGroup parent = (ViewGroup) mErrorView.getParent();
            parent.removeView(mErrorView);
        }
        addView(mErrorView,
                lpCommonCoverView);
    }

    private Runnable getStopLoadingRunnable() {
        return stopLoadingRunnable;
    }

    private OnWebPageLoadFinishListener getPageLoadFinishListener() {
        return pageLoadFinishListener;
    }

    private OnWebViewEventListener getWebViewListener() {
        return webViewListener;
    }

    private boolean isPullToRefreshDisabled() {
        return pullToRefreshDisabled;
    }

    public ProgressWebView(Context context, boolean needShowProgress) {
        super(context);
        this.context = context;
        // Assigned before init so initWidgets passes it to the CustomNestWebView; the other
        // constructors leave the field's initial true.
        this.needShowProgress = needShowProgress;
        init();
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ZYSwipeRefreshLayout getSwipeRefreshLayout() {
        return this;
    }

    /**
     * 加载提供了扩展的WebView加载URL的处理业务
     */
    public interface ICustomLoadUrlProcesser {
        /**
         * 扩展处理业务
         *
         * @param progressWebView 加载的WebView
         * @param url
         * @return true 已经处理了加载WebView业务，不需要继续处理 false 未执行处理
         */
        boolean processLoadUrl(ProgressWebView progressWebView, String url);

    }

    public interface OnWebPageLoadFinishListener {

        void onWebPageLoadFinish();
    }

}
