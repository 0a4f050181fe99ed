package com.torbedor.iReader.ui.fragment;

import android.widget.AbsListView;

/**
 * The message list's own scroll listener (handed on by scroll.PauseOnScrollListener): when the
 * list comes to rest with its last row in view and the presenter has another page, that page is
 * loaded and the footer shows the loading state. Not used in edit mode, where the footer is gone.
 */
public class PauseOnScrollListener implements AbsListView.OnScrollListener {

    public final MessageBaseFragment fragment;
    private boolean atBottom;

    public PauseOnScrollListener(MessageBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE || !atBottom || fragment.isEditMode()) {
            return;
        }
        if (fragment.mPresenter.hasMore() && !fragment.mPresenter.isLoadingMore()) {
            fragment.footerView.setState(com.torbedor.iReader.ui.view.message.MessageFooterView.STATE_LOADING);
            fragment.mPresenter.loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        atBottom = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
    }
}
