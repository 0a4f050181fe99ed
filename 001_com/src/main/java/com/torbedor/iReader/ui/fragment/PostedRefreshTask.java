package com.torbedor.iReader.ui.fragment;

/**
 * Redraws the message rows once the list has handled the current event (posted by markAsRead).
 */
public class PostedRefreshTask implements Runnable {

    public final MessageBaseFragment fragment;

    public PostedRefreshTask(MessageBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.adapter != null) {
            fragment.adapter.notifyDataSetChanged();
        }
    }
}
