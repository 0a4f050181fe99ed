/*
 * Base list fragment whose whole view is an OverallRefreshView wrapping a RecyclerView, with
 * pull-to-refresh and load-more events forwarded to the presenter. onCreateView builds the view,
 * asks the subclass for its adapter, and then runs the onCustomView and resetEmptyView hooks in
 * that order, so both hooks can rely on the adapter already being set. Subclasses supply the
 * adapter, showView and the empty-view reset. The scroll position is saved as the last visible
 * item and its top offset, and restored into the same layout manager, which is cached lazily per
 * created view.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BaseLoadMorePresenter;
import com.torbedor.iReader.ui.view.widget.OverallRefreshView;

@VersionCode(20000)
@Keep
public abstract class BaseLoadMoreFragment<P extends BaseLoadMorePresenter> extends BaseFragment<P> implements OverallRefreshView.OnRefreshLoadMoreListener {
    public OverallRefreshView mOverallView;
    public RecyclerView.Adapter mAdapter;
    public LinearLayoutManager mLinearLayoutManager;

    /**
     * Reads the manager from the wrapped recycler view on first use and caches it, so mOverallView
     * must already exist; onCreateView clears the cache so that a new view's manager replaces a
     * stale one.
     */
    public LinearLayoutManager getLinearLayoutManager() {
        if (mLinearLayoutManager == null) {
            mLinearLayoutManager = (LinearLayoutManager) mOverallView.getSuperRecycleView().getLayoutManager();
        }
        return mLinearLayoutManager;
    }

    public abstract void showView(Object data, boolean hasMore);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public abstract RecyclerView.Adapter getAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mOverallView = new OverallRefreshView(getActivity());
        // Drop the manager cached from an earlier view; otherwise getLinearLayoutManager would
        // keep returning the old view's manager.
        mLinearLayoutManager = null;
        mOverallView.initView(getIsImmersive(), isUseToolbar(), needLoadMore());
        mOverallView.setRefreshListener(this);
        mAdapter = getAdapter();
        mOverallView.setAdapter(mAdapter);
        onCustomView();
        resetEmptyView();
        return mOverallView;
    }

    public void onCustomView() {

    }

    @Override
    public boolean isUseToolbar() {
        return true;
    }

    public abstract void resetEmptyView();

    public boolean needLoadMore() {
        return true;
    }

    @Override
    public void onLoadMore() {
        mPresenter.loadMore();
    }

    @Override
    public void onRefresh() {
        // A refresh forces network-only cache mode, while load more leaves the mode to the
        // presenter.
        mPresenter.refresh(NetProxy.CacheMode.NET_ONLY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while the presenter has no attached view.
        if (mPresenter == null || !mPresenter.isViewAttached()) {
            return;
        }
        if (mOverallView != null && mOverallView.getSuperRecycleView() != null) {
            int counts = mOverallView.getSuperRecycleView().getChildCount();
            int headerCount = mOverallView.getSuperRecycleView().getFooterAndHeadCount();
            // Saves only when real item rows are on screen, not just header and footer views; for
            // example, 3 children with 2 headers and footers saves state, but 2 children with 2
            // saves nothing.
            if (counts > headerCount) {
                int position = getLinearLayoutManager().findLastVisibleItemPosition();
                View itemView = getLinearLayoutManager().findViewByPosition(position);
                // The last visible item's top edge in pixels is stored with its adapter position,
                // so that restore can put that same item back at the same offset.
                outState.putInt("SAVE_SCROLLY", itemView.getTop());
                outState.putInt("SAVE_POSITION", position);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        // If the keys were never saved, getInt returns 0 for both, so the restore scrolls to
        // position 0 with offset 0.
        int top = savedInstanceState.getInt("SAVE_SCROLLY");
        int position = savedInstanceState.getInt("SAVE_POSITION");
        if (mPresenter == null || !mPresenter.isViewAttached()) {
            return;
        }
        // Puts the saved item at the saved offset from the list's start edge, which recreates the
        // earlier scroll position.
        getLinearLayoutManager().scrollToPositionWithOffset(position, top);
    }

    public void showError(int code, String message) {
        if (mOverallView != null) {
            mOverallView.loadError(code, message);
        }
    }
}
