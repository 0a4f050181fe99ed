/*
 * Builds a page with an optional toolbar above a pull-to-refresh area in which a SuperRecycleView,
 * or any supplied child, lies beneath a CommonEmptyView that shows loading, empty and error
 * states. One of the initView overloads must run before the other methods, because the list, swipe
 * layout and empty view are created there and not in the constructor. Pull-to-refresh and
 * load-more events pass through RefreshLoadMoreListener, which updates list and footer state and
 * then calls the listener given to setRefreshListener. After each load the caller reports back
 * through loadDataDone or loadError, which stop the refresh spinner and set the footer and empty
 * view to match.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.support.extend.swipeRefreshLayout.NumbSwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.toolbar.ZYToolbar;

public class OverallRefreshView extends FrameLayout {

    public NumbSwipeRefreshLayout mSwipeLayout;
    public SuperRecycleView mSuperRecycleView;
    /**
     * Exists only when the list was built with autoLoadMore true; every footer call in this class
     * checks it for null.
     */
    public LoadFooterStateLayout mFooterLoadingLayout;
    public ZYToolbar mToolBar;
    public CommonEmptyView mEmptyView;
    public RecyclerView.Adapter mAdapter;
    /**
     * The caller's listener; it may be null, and each place that calls it checks first.
     */
    public OnRefreshLoadMoreListener refreshListener;
    public RefreshLoadMoreListener internalRefreshListener;
    /**
     * Title bar height, plus the status bar height when useParentTop is set; used as the content's
     * top margin when a toolbar is shown.
     */
    public int toolBarHeight;

    /**
     * Joins the pull-refresh and load-more callbacks so one object passed to setRefreshListener
     * receives both.
     */
    public interface OnRefreshLoadMoreListener extends SwipeRefreshLayout.OnRefreshListener,
            SuperRecycleView.LoadMoreListener {

    }

    /**
     * Handed to the swipe layout, the list and the footer, so every trigger passes through here
     * before reaching refreshListener.
     */
    public class RefreshLoadMoreListener implements OnRefreshLoadMoreListener {

        @Override public void onRefresh() {
            // With no outer listener a pull does nothing, not even the no-more-data reset.
            if (refreshListener != null) {
                if (mSuperRecycleView != null) {
                    // A new refresh clears the no-more-data flag so that load-more can fire again
                    // for the reloaded list.
                    mSuperRecycleView.setIsNoMoreData(false);
                    mSuperRecycleView.setRefreshPosition();
                }
                refreshListener.onRefresh();
            }
        }

        @Override public void onLoadMore() {
            // The footer switches to its loading look first, then the outer listener starts the
            // fetch.
            if (mFooterLoadingLayout != null) mFooterLoadingLayout.onLoadMore();
            if (refreshListener != null) refreshListener.onLoadMore();
        }
    }

    public OverallRefreshView(@NonNull Context context) {
        this(context, null);
    }

    public OverallRefreshView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
    }

    /**
     * Without autoLoadMore no footer is created and mFooterLoadingLayout stays null. The layout
     * manager comes from createLayoutManage, and the list is then placed by the other initView.
     */
    public void initView(boolean useParentTop,boolean isNeedToolBar, boolean autoLoadMore) {
        internalRefreshListener = new RefreshLoadMoreListener();
        mSuperRecycleView = new SuperRecycleView(getContext());
        mSuperRecycleView.setLoadMoreListener(internalRefreshListener);
        if (autoLoadMore){
            mFooterLoadingLayout = new LoadFooterStateLayout(getContext());
            mFooterLoadingLayout.setLoadMoreListener(internalRefreshListener);
            mSuperRecycleView.addFooterView(mFooterLoadingLayout);
        }
        mSuperRecycleView.setAutoLoadMoreEnable(autoLoadMore);
        mSuperRecycleView.setOverScrollMode(OVER_SCROLL_NEVER);
        mSuperRecycleView.setLayoutManager(createLayoutManage());
        initView(useParentTop,isNeedToolBar,mSuperRecycleView);
    }

    /**
     * Can also be called directly with a custom child; mSuperRecycleView then stays null, and
     * loadDataDone skips all list work and calls loadSuccess(false) on the empty view.
     */
    public void initView( boolean useParentTop,boolean isNeedToolBar,View child) {

        setBackgroundColor(getResources().getColor(R.color.white));
        int titleBarHeight = getResources().getDimensionPixelSize(com.vellelor.iReaderFree.R.dimen.general_titlebar_height);
        toolBarHeight = titleBarHeight;

        // The status bar height goes only into toolBarHeight, not into the toolbar's own height:
        // with a 48px title bar and a 24px status bar the toolbar is 48px tall but the content's
        // top margin is 72px.
        if(useParentTop){
            toolBarHeight += PluginRely.getStatusBarHeight();
        }
        if (isNeedToolBar) {
            mToolBar = (ZYToolbar) LayoutInflater.from(getContext())
                    .inflate(com.vellelor.iReaderFree.R.layout.common_topbar_layout, null);

            FrameLayout.LayoutParams toolBarParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, titleBarHeight);
            addView(mToolBar, toolBarParams);
        }

        // Already set when called from the three-argument initView, so the swipe layout and the
        // list share one listener instance.
        if (internalRefreshListener == null) internalRefreshListener = new RefreshLoadMoreListener();
        mSwipeLayout = new NumbSwipeRefreshLayout(getContext());
        mSwipeLayout.setOnRefreshListener(internalRefreshListener);
        mSwipeLayout.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mSwipeLayout.setSwipeableChildren(OverallRefreshView.this);
        // The empty view is added after the child in this FrameLayout, so it draws on top of the
        // list and covers it while visible.
        FrameLayout preSwipeLayout = new FrameLayout(getContext());
        ViewGroup.LayoutParams contentViewParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        preSwipeLayout.addView(child, contentViewParams);

        addEmptyView(preSwipeLayout);

        ViewGroup.LayoutParams swipeParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeLayout.addView(preSwipeLayout, swipeParams);

        LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Without a toolbar the content starts at the top and toolBarHeight is not applied as a
        // margin.
        if (isNeedToolBar) {
            contentParams.topMargin = toolBarHeight;
        }
        addView(mSwipeLayout, contentParams);
    }


    private void addEmptyView(FrameLayout parent) {
        mEmptyView = new CommonEmptyView(getContext());
        // Starts in the loading state, so it covers the content until loadDataDone or loadError
        // changes it.
        mEmptyView.loading();
        mEmptyView.setOnViewClickListener(new CommonEmptyView.OnViewClickListener() {
            @Override
            public void onClick(View v) {
                // Only a click on the error view retries: the empty view goes back to loading and
                // the outer listener's onRefresh is called directly.
                if (v == mEmptyView.mErrorView) {
                    mEmptyView.loading();
                    if (refreshListener != null) refreshListener.onRefresh();
                }
            }
        });
        LayoutParams emptyLayoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        parent.addView(mEmptyView, emptyLayoutParams);
    }

    /**
     * Needs initView first and, when a list exists, setAdapter as well, since the item count is
     * read from mAdapter.
     */
    public void loadDataDone(boolean isHasMore) {
        boolean showEmptyView = false;
        if (mSuperRecycleView != null) {
            // Footer tips stay hidden until the posted check below has decided whether the list
            // can scroll, then are shown again.
            if (mFooterLoadingLayout != null && mFooterLoadingLayout.mTipsTv != null) {
                mFooterLoadingLayout.mTipsTv.setVisibility(View.INVISIBLE);
            }
            mSuperRecycleView.notifyMoreFinish(true);
            if (!isHasMore && mFooterLoadingLayout != null) {
                mFooterLoadingLayout.showNoMore();
            }
            // The count taken here decides the empty state: zero items makes the empty view show
            // its empty look.
            final int dataSize = mAdapter.getItemCount();

            // Posted so the check runs after the new items have been laid out; before that,
            // canScrollVertically reflects the old layout.
            mSuperRecycleView.post(new Runnable() {
                @Override public void run() {
                    if (mSuperRecycleView.canScrollVertically(1)
                            || mSuperRecycleView.canScrollVertically(-1)) {
                        mSuperRecycleView.setAutoLoadMoreEnable(true);
                    } else {
                        //列表无法滑动关闭自动加载更多开关，并去掉尾布局样式
                        mSuperRecycleView.setAutoLoadMoreEnable(false);
                        mSuperRecycleView.notifyMoreFinish(false);
                    }
                    if (mFooterLoadingLayout != null && mFooterLoadingLayout.mTipsTv != null) {
                        mFooterLoadingLayout.mTipsTv.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Runs before the posted check, so the flag is already set when that check runs.
            mSuperRecycleView.setIsNoMoreData(!isHasMore);
            if (dataSize == 0) {
                showEmptyView = true;
            }
        }
        // Also stops the pull-to-refresh spinner, whichever trigger started the load.
        mEmptyView.loadSuccess(showEmptyView);
        mSwipeLayout.setRefreshing(false);

    }


    /**
     * With items already on screen only the footer shows the error and the list stays visible;
     * with none, the footer and the full-page empty view both switch to error.
     */
    public void loadError(int pageIndex, String errorMsg) {
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
        }

        if (mAdapter != null && mAdapter.getItemCount() != 0) {
            //如果页面上有数据。 显示LoadMoreErrorTips
            if (mFooterLoadingLayout != null) mFooterLoadingLayout.showLoadMoreErr(false);
        } else {
            if (mFooterLoadingLayout != null) mFooterLoadingLayout.showLoadMoreErr(true);
            if (mEmptyView != null) mEmptyView.loadError();
        }
        // Ends the list's loading-more state after a failed page, only when load-more is enabled.
        if (mSuperRecycleView != null && mSuperRecycleView.isLoadMoreEnable()) {
            mSuperRecycleView.setLoadingMore(false);
        }
    }

    /**
     * Called once from the three-argument initView; a subclass that overrides it can replace the
     * linear list with another layout.
     */
    @VersionCode(11100) public RecyclerView.LayoutManager createLayoutManage() {
        return new LinearLayoutManager(getContext());
    }

    public CommonEmptyView getEmptyView() {
        return mEmptyView;
    }

    public void setRefreshListener(OnRefreshLoadMoreListener listener) {
        this.refreshListener = listener;
    }

    public void addHeaderView(View header) {
        if (mSuperRecycleView != null) mSuperRecycleView.addHeaderView(header);
    }

    public View getHeadView() {
        return mSuperRecycleView != null ? mSuperRecycleView.getHeadView() : null;
    }

    /**
     * Keeps the adapter for the item counts read by loadDataDone and loadError; the list must
     * already exist from the three-argument initView.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
        mSuperRecycleView.setAdapter(adapter);
    }

    public void notifyDataSetChanged() {
        if(mSuperRecycleView!=null&& mSuperRecycleView.getAdapter()!=null) {
            mSuperRecycleView.getAdapter().notifyDataSetChanged();
        }
    }

    public void scrollToPosition(int pos) {
        if (mSuperRecycleView != null) mSuperRecycleView.scrollToPosition(pos);
    }

    /**
     * Long upward scrolls are shortened: when the first visible row is more than 10 past the
     * target, the list first jumps to target + 10. For pos 5 with row 100 first visible it snaps
     * to 15 and animates only the last 10 rows, while a downward scroll animates the whole way.
     */
    public void smoothScrollToPosition(int pos) {
        if (mSuperRecycleView.getFirstVisiblePosition() > pos + 10) {
            mSuperRecycleView.scrollToPosition(pos + 10);
        }
        mSuperRecycleView.smoothScrollToPosition(pos);
    }

    public void setEmptyImage(int rid) {
        if (mEmptyView != null) mEmptyView.setEmptyImage(rid);
    }

    public void setErrorImage(int rid) {
        if (mEmptyView != null) mEmptyView.setErrorImage(rid);
    }

    public void setEmptyTips(String text) {
        if (mEmptyView != null) mEmptyView.setEmptyTips(text);
    }

    public void setErrorTips(String text) {
        if (mEmptyView != null) mEmptyView.setErrorTips(text);
    }

    public void setLoadErrorTips(String text) {
        if (mFooterLoadingLayout != null) {
            mFooterLoadingLayout.setErrorTips(text);
        }
    }

    public void setLoadNoMoreTips(String text) {
        if (mFooterLoadingLayout != null) {
            mFooterLoadingLayout.setNoMoreTips(text);
        }
    }

    public void setEnableRefresh(boolean enable) {
        // Needs initView first, since the swipe layout is created there.
        mSwipeLayout.setEnabled(enable);
    }


    public SuperRecycleView getSuperRecycleView(){
        return mSuperRecycleView;
    }

    @VersionCode(11200) public int getToolBarHeight(){
        return toolBarHeight;
    }

    public NumbSwipeRefreshLayout getSwipeLayout() {
        return mSwipeLayout;
    }

    // 没有列表或列表没有 LoadAdapter 时返回 true
    private boolean hasNoLoadAdapter() {
        return mSuperRecycleView == null || (mSuperRecycleView != null && mSuperRecycleView.getLoadAdapter() == null);
    }

    /**
     * Goes through the LoadAdapter's notifyItemRange and not the plain adapter; with no
     * LoadAdapter the call does nothing.
     */
    @VersionCode(10500) public void notifyItemRangeChanged(int positionStart, int itemCount) {
        if (hasNoLoadAdapter()) {
            return;
        }
        mSuperRecycleView.getLoadAdapter().notifyItemRange(positionStart, itemCount);
    }

    /**
     * Refreshes only the rows on screen: first visible 3 and last visible 7 give a start of 3 and
     * a count of 7 - 3 + 1 = 5.
     */
    public void notifyItemRangeChanged() {
        if (mSuperRecycleView != null && mSuperRecycleView.getAdapter() != null)
            mSuperRecycleView.getAdapter().notifyItemRangeChanged(mSuperRecycleView.getFirstVisiblePosition(), mSuperRecycleView.getLastVisiblePosition() - mSuperRecycleView.getFirstVisiblePosition() + 1);
    }
}
