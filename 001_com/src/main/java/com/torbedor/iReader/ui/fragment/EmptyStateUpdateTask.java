package com.torbedor.iReader.ui.fragment;

import android.view.View;

/**
 * Posted after the rows change: shows the list when it has rows and the empty view otherwise,
 * then reports the unread state again.
 */
public class EmptyStateUpdateTask implements Runnable {

    public final MessageBaseFragment fragment;

    public EmptyStateUpdateTask(MessageBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.listView == null || fragment.emptyView == null) {
            return;
        }
        boolean empty = fragment.getCount() == 0;
        fragment.listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        fragment.emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        fragment.updateEmptyState();
    }
}
