package com.torbedor.iReader.batch.ui.view;

import android.view.View;

/**
 * Retry on the footer's error text: the footer shows its loading state and the list is asked for
 * the next page again.
 */
public class LoadErrorClickListener implements View.OnClickListener {

    private final LoadFooterStateLayout footer;

    public LoadErrorClickListener(LoadFooterStateLayout footer) {
        this.footer = footer;
    }

    @Override
    public void onClick(View v) {
        footer.showLoadingState();
        if (footer.loadMoreListener != null) {
            footer.loadMoreListener.onLoadMore();
        }
    }
}
