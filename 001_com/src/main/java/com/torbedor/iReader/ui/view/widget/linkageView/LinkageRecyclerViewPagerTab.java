/*
 * One page of a linkage pager: it owns a LinkageInnerView and drives its list, loading, empty and
 * error states from calls made by the page's loader. A caller wraps its adapter with
 * setRecyclerViewAdapter, which adds a LoadingView footer. onLoadingStart and onLoadingEnd bracket
 * each refresh (type 0) or load-more (TYPE_LOAD_MORE) and update isRefreshing, isLoadingMore,
 * isEnd and loadMoreEnabled. The footer starts load-more by itself after each layout while the
 * page is neither at its end nor loading, and its tip text triggers a retry when loadMoreEnabled
 * is set. The tip strings are static, so resource loading and setNoMoreTip in one page change them
 * for every page.
 */
package com.torbedor.iReader.ui.view.widget.linkageView;

import android.content.Context;
import android.support.extend.swipeRefreshLayout.ZYSwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ViewHolderAdapter;

import app.report.Styled;

/**
 * LinkageView 的 ViewPager 子项
 */

public class LinkageRecyclerViewPagerTab {
    public LinkageInnerView innerView;

    public String pageTitle;
    public String pageSubTitle;
    /**
     * With at most this many items the no-more tip is hidden by collapsing the footer; above it
     * the tip is shown.
     */
    public static final int LIMIT_SHOW_LOAD_MORE_TIPS = 10;//显示列表底部提示所需的条数下限

    public static final int RESULT_STATE_NORMAL = 0;
    public static final int RESULT_STATE_NO_MORE = 1;
    public static final int RESULT_STATE_NO_DATA = 2;
    public static final int RESULT_STATE_ERROR = 3;

    /**
     * Footer modes for updateFooter: spinner only, visible text, or collapsed. TYPE_LOAD_MORE also
     * serves as the load-more request type, while 0 means refresh.
     */
    public static final int TYPE_LOAD_MORE = 1;
    public static final int TYPE_LOAD_RETRY = 2;
    public static final int TYPE_LOAD_EXTRA = 3;

    public static final String LOADING_TIP = "加载中...";
    /**
     * 50 dp in pixels, computed once from the application context when the class loads.
     */
    public static final int FOOTER_HEIGHT = Util.dipToPixel(PluginRely.getAppContext(), 50);
    /**
     * Lets a tap on the footer or error tip call loadMore. It is set to true only after a failed
     * load-more that has a footer.
     */
    public boolean loadMoreEnabled;
    public boolean isRefreshing;
    public boolean isLoadingMore;
    /**
     * Once true, the footer's layout listener stops requesting more pages.
     */
    public boolean isEnd;
    /**
     * While set, updateFooter collapses the footer whatever the mode.
     */
    public boolean hideFooter;
    public static String loadErrorTip = "加载失败，点击重试";
    public static String loadErrorPullTip = "加载失败，下拉重试";
    public static String noMoreTip = "这是我们的底线";

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getPageSubTitle() {
        return pageSubTitle;
    }

    public void setPageSubTitle(String pageSubTitle) {
        this.pageSubTitle = pageSubTitle;
    }

    public LinkageInnerRecyclerView getRecyclerView() {
        return innerView.mRecyclerView;
    }

    public LinkageInnerView getInnerView() {
        return innerView;
    }

    @VersionCode(11200)
    public void setRecyclerViewAdapter(RecyclerView.Adapter adapter, final Context context, boolean isNight) {
        // The footer is added before the wrapper is set, because later code casts the list adapter
        // back to HeaderAndFooterAdapter and its footer to LoadingView.
        HeaderAndFooterAdapter wrapAdapter = new HeaderAndFooterAdapter(adapter);
        wrapAdapter.addFooterView(createFooterView(context, isNight));
        innerView.mRecyclerView.setAdapter(wrapAdapter);
    }

    public void setRecyclerViewLoadListener(LinkageInnerRecyclerView.OnLoadListener listener) {
        innerView.mRecyclerView.setPreLoadListener(listener);
    }

    public LinkageRecyclerViewPagerTab(final Context context, String title) {
        this(context, title, false);
    }

    @VersionCode(11400)
    public LinkageRecyclerViewPagerTab(final Context context, String title, boolean enableRefresh) {
        // Strings load first so the static tips are current before any view is built.
        loadStringResources(context);
        this.pageTitle = title;
        createInnerView(context, enableRefresh);
    }

    private void loadStringResources(Context context) {
        noMoreTip = context.getResources().getString(R.string.tip_no_more);
        loadErrorTip = context.getResources().getString(R.string.tip_load_more_error);
    }

    private void createInnerView(Context context, boolean enableRefresh) {
        innerView = new LinkageInnerView(context, enableRefresh);
    }

    private View createFooterView(final Context context, final boolean isNight) {
        final LoadingView loadingView = new LoadingView(context);
        loadingView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadingView.mTvTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries only when loadMoreEnabled is set and a load listener exists.
                if (checkLoadMore(LinkageRecyclerViewPagerTab.this) && getInnerViewOf(LinkageRecyclerViewPagerTab.this).mRecyclerView.getLoadListener() != null) {
                    getInnerViewOf(LinkageRecyclerViewPagerTab.this).mRecyclerView.getLoadListener().loadMore();
                }
            }
        });
        if (isNight) {
            loadingView.setTipColor(PluginRely.getColor(R.color.common_text_tertiary_night));
            loadingView.setLineColor(PluginRely.getColor(R.color.nightDivider));
        } else {
            loadingView.setTipColor(PluginRely.getColor(R.color.common_text_tertiary));
            loadingView.setLineColor(PluginRely.getColor(R.color.common_divider));
        }
        loadingView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                //footer 位于屏幕宽度内且未在加载时触发加载更多
                int[] location = new int[2];
                // The footer's window X shows whether this page starts within the screen width; a
                // page one screen to the right has X at or beyond the width and does not load. A
                // refresh in progress, a load-more in progress or isEnd each block the call.
                loadingView.getLocationInWindow(location);
                if (location[0] < PluginRely.getDisplayWidth() && !isEndOf(LinkageRecyclerViewPagerTab.this) &&
                        !isLoadingOf(LinkageRecyclerViewPagerTab.this, TYPE_LOAD_MORE) && !isLoadingOf(LinkageRecyclerViewPagerTab.this, 0)) {
                    if (getInnerViewOf(LinkageRecyclerViewPagerTab.this).mRecyclerView.getLoadListener() != null) {
                        getInnerViewOf(LinkageRecyclerViewPagerTab.this).mRecyclerView.getLoadListener().loadMore();
                    }
                }
            }
        });
        return loadingView;
    }

    private boolean isEnd() {
        return isEnd;
    }

    public void onLoadingStart(int type) {
        // A repeated start of the same type is ignored. Any type other than TYPE_LOAD_MORE is
        // checked against isRefreshing, and types other than 0 and TYPE_LOAD_MORE return without
        // change.
        if (isLoading(type)) {
            return;
        }
        if (type == TYPE_LOAD_MORE) {
            isLoadingMore = true;
        } else if (type == 0) {
            isRefreshing = true;
        } else {
            return;
        }
        // If items are already shown, the list stays visible and only the footer switches to its
        // spinner. With none, the full loading view covers the page.
        if (innerView.mRecyclerView.getAdapter() != null) {
            HeaderAndFooterAdapter adapter = (HeaderAndFooterAdapter) innerView.mRecyclerView.getAdapter();
            if (adapter.getInnerAdapter().getItemCount() > 0) {
                innerView.mLoadingView.setVisibility(View.GONE);
                innerView.mRecyclerView.setVisibility(View.VISIBLE);
                if (type == TYPE_LOAD_MORE && adapter.getFooter() != null) {
                    updateFooter((LoadingView) adapter.getFooter(), TYPE_LOAD_MORE, "");
                }
            } else {
                innerView.showLoadingView();
            }
        }
    }

    private void updateFooter(LoadingView view, int type, String tips) {
        if (view == null) return;
        if (hideFooter) {
            view.getLayoutParams().height = 0;
            view.requestLayout();
            return;
        }
        // Load-more keeps the footer at full height with its text invisible, so the footer holds
        // its space.
        if (type == TYPE_LOAD_MORE) {
            view.getLayoutParams().height = FOOTER_HEIGHT;
            view.mTvTips.setVisibility(View.INVISIBLE);
            view.mLlEmptyView.setVisibility(View.GONE);
        } else if (type == TYPE_LOAD_RETRY) {
            view.getLayoutParams().height = FOOTER_HEIGHT;
            view.mTvTips.setVisibility(View.VISIBLE);
            view.mTvTips.setText(tips);
            view.mLlEmptyView.setVisibility(View.GONE);
        } else {
            view.getLayoutParams().height = 0;
            view.requestLayout();
        }
    }

    public void onLoadingEnd(int type, int resultState) {
        //先停止刷新
        if (type == TYPE_LOAD_MORE) {
            // Only the flag for the finished type is cleared; a refresh also stops the swipe
            // spinner, and unknown types return.
            isLoadingMore = false;
        } else if (type == 0) {
            ZYSwipeRefreshLayout swipeRefreshLayout = innerView.mSwipeLayout;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            isRefreshing = false;
        } else {
            return;
        }
        HeaderAndFooterAdapter adapter = ((HeaderAndFooterAdapter) innerView.mRecyclerView.getAdapter());
        // Refresh results, or any result while the inner list is empty, set the whole page's
        // state; other load-more results only change the footer.
        if (type == 0 || adapter.getInnerAdapter() == null || adapter.getInnerAdapter().getItemCount() <= 0) {
            switch (resultState) {
                case RESULT_STATE_NORMAL:
                    isEnd = false;
                    innerView.showRecyclerView();
                    break;
                case RESULT_STATE_NO_MORE:
                    // No more data after a refresh with items: the list stays, load-more is
                    // disabled, and the footer shows the tip only above LIMIT_SHOW_LOAD_MORE_TIPS.
                    // So 8 items collapse the footer and 25 show it. Returning here skips the
                    // shared break.
                    isEnd = true;
                    if (adapter.getInnerAdapter().getItemCount() > 0) {
                        innerView.showRecyclerView();
                        isEnd = true;
                        loadMoreEnabled = false;
                        updateFooter(((LoadingView) adapter.getFooter()), adapter.getInnerAdapter().getItemCount() > LIMIT_SHOW_LOAD_MORE_TIPS ? TYPE_LOAD_RETRY : TYPE_LOAD_EXTRA, noMoreTip);
                        return;
                    } else {
                        showEmptyView();
                    }
                    break;
                case RESULT_STATE_NO_DATA:
                    showEmptyView();
                    break;
                case RESULT_STATE_ERROR:
                    isEnd = false;
                    // An empty list gets the full-page error view with the pull tip, and its click
                    // reloads only when loadMoreEnabled is set. A list with fewer than
                    // LIMIT_SHOW_LOAD_MORE_TIPS items gets a footer with visible empty text
                    // instead.
                    if (adapter.getInnerAdapter() == null || adapter.getInnerAdapter().getItemCount() == 0) {
                        innerView.showLoadError(loadErrorPullTip, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (checkLoadMore(LinkageRecyclerViewPagerTab.this) && getInnerViewOf(LinkageRecyclerViewPagerTab.this).mRecyclerView.getLoadListener() != null) {
                                    getInnerViewOf(LinkageRecyclerViewPagerTab.this).mRecyclerView.getLoadListener().loadMore();
                                }
                            }
                        });
                    } else if (adapter.getInnerAdapter().getItemCount() < LIMIT_SHOW_LOAD_MORE_TIPS) {
                        updateFooter(((LoadingView) adapter.getFooter()), TYPE_LOAD_RETRY, "");
                    }
                    break;
            }
        } else {
            // Load-more result on a non-empty list. The footer stays null, and updateFooter does
            // nothing, unless the adapter has a footer.
            String loadTips = "";
            LoadingView footer = null;
            int tipsType = TYPE_LOAD_EXTRA;
            innerView.showRecyclerView();
            switch (resultState) {
                case RESULT_STATE_NORMAL:
                    // On success the footer shows LOADING_TIP and tap-retry is off, ready for the
                    // next automatic load.
                    if (isLoadMoreFooter(type, adapter)) {
                        footer = (LoadingView) adapter.getFooter();
                        isEnd = false;
                        loadMoreEnabled = false;
                        loadTips = LOADING_TIP;
                    }
                    tipsType = TYPE_LOAD_RETRY;
                    break;
                case RESULT_STATE_ERROR:
                    // On failure the error tip is shown, and loadMoreEnabled lets a tap on it call
                    // loadMore.
                    loadTips = loadErrorTip;
                    if (isLoadMoreFooter(type, adapter)) {
                        footer = (LoadingView) adapter.getFooter();
                        isEnd = false;
                        loadMoreEnabled = true;
                    }
                    tipsType = TYPE_LOAD_RETRY;
                    break;
                case RESULT_STATE_NO_MORE:
                case RESULT_STATE_NO_DATA:
                    // Same threshold as the refresh case: above LIMIT_SHOW_LOAD_MORE_TIPS items
                    // noMoreTip is shown, otherwise the footer collapses. isEnd stops further
                    // automatic loads.
                    tipsType = adapter.getInnerAdapter().getItemCount() > LIMIT_SHOW_LOAD_MORE_TIPS ? TYPE_LOAD_RETRY : TYPE_LOAD_EXTRA;
                    loadTips = noMoreTip;
                    if (isLoadMoreFooter(type, adapter)) {
                        footer = (LoadingView) adapter.getFooter();
                        isEnd = true;
                        loadMoreEnabled = false;
                    }
                    break;
                default:
                    break;
            }
            updateFooter(footer, tipsType, loadTips);
        }
    }

    private boolean isLoading(int type) {
        // Any type but TYPE_LOAD_MORE reads the refresh flag.
        if (type == TYPE_LOAD_MORE) {
            return isLoadingMore;
        } else {
            return isRefreshing;
        }
    }

    /**
     * These static accessors let the anonymous listeners reach this page's private state.
     */
    public static LinkageInnerView getInnerViewOf(LinkageRecyclerViewPagerTab pagerTab) {
        return pagerTab.getInnerView();
    }

    public static boolean checkLoadMore(LinkageRecyclerViewPagerTab pagerTab) {
        return pagerTab.isLoadMoreEnabled();
    }

    public static boolean isEndOf(LinkageRecyclerViewPagerTab pagerTab) {
        return pagerTab.isEnd();
    }

    public static boolean isLoadingOf(LinkageRecyclerViewPagerTab pagerTab, int type) {
        return pagerTab.isLoading(type);
    }

    private boolean isLoadMoreEnabled() {
        return loadMoreEnabled;
    }

    private boolean isLoadMoreFooter(int type, HeaderAndFooterAdapter adapter) {
        return type == TYPE_LOAD_MORE && adapter.getFooter() != null;
    }

    public void showEmptyView() {
        innerView.showEmptyView();
        // Marking the end and clearing both loading flags keeps the footer from requesting more
        // while the empty view shows.
        isEnd = true;
        isRefreshing = false;
        isLoadingMore = false;
    }

    public void setEmptyIcon(int iconId) {
        innerView.setEmptyIcon(iconId);
    }

    @VersionCode(11100)
    public void setEmptyTipColor(@ColorInt int color) {
        innerView.setEmptyTipColor(color);
    }

    public void setEmptyTips(String tips) {
        innerView.setEmptyTips(tips);
    }

    public void setNoMoreTip(String text) {
        // Writes the static tip, so every page uses it from then on.
        noMoreTip = text;
    }

    @VersionCode(11400)
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        innerView.setOnRefreshListener(listener);
    }

    @VersionCode(11400)
    public void setRefreshing() {
        // Only shows the spinner; isRefreshing is left unchanged.
        ZYSwipeRefreshLayout swipeRefreshLayout = innerView.mSwipeLayout;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    public void setRecyclerViewAdapter(final Context context, ViewHolderAdapter<Styled> adapter, boolean isNight) {
        HeaderAndFooterAdapter wrapAdapter = new HeaderAndFooterAdapter(adapter);
        wrapAdapter.addFooterView(createFooterView(context, isNight));
        innerView.mRecyclerView.setAdapter(wrapAdapter);
    }

    @VersionCode(20410)
    public void setHideFooter(boolean hideFooter) {
        // Turning this on collapses an existing footer at once. Turning it off changes nothing
        // until the next updateFooter call resizes the footer.
        this.hideFooter = hideFooter;
        if (innerView != null && innerView.mRecyclerView != null && innerView.mRecyclerView.getAdapter() != null) {
            HeaderAndFooterAdapter adapter = (HeaderAndFooterAdapter) innerView.mRecyclerView.getAdapter();
            if (this.hideFooter && adapter.getFooter() != null) {
                adapter.getFooter().getLayoutParams().height = 0;
                adapter.getFooter().requestLayout();
            }
        }
    }
}
