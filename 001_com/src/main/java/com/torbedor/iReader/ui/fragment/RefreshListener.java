package com.torbedor.iReader.ui.fragment;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh of a message tab: reloads its first page.
 */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public final MessageBaseFragment fragment;

    public RefreshListener(MessageBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.refresh();
    }
}
