package com.torbedor.iReader.ui.fragment;

import com.torbedor.iReader.ui.view.message.MessageFooterView;

/**
 * Tap on the paging footer of a message tab: loads the next page while there is one, which also
 * retries a failed load (footer state 3). Nothing happens when the last page is shown.
 */
public class FooterClickListener implements MessageFooterView.OnFooterClickListener {

    public final MessageBaseFragment fragment;

    public FooterClickListener(MessageBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFooterClick(MessageFooterView footer, int state) {
        if (state == MessageFooterView.STATE_NO_MORE || state == MessageFooterView.STATE_LOADING) {
            return;
        }
        if (fragment.mPresenter.hasMore()) {
            footer.setState(MessageFooterView.STATE_LOADING);
            fragment.mPresenter.loadMore();
        }
    }
}
