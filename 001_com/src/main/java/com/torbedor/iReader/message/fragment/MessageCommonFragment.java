/*
 * Shows one paged list of message items for the NavItem passed in its arguments, linking an
 * OverallRefreshView to a MessageCommonPresenter. newInstance stores the NavItem under KEY_DATA,
 * and onCreate reads it back and hands it to the presenter. onCreateView asks for a first refresh,
 * builds the refresh view and installs the adapter from getAdapter, which subclasses replace.
 * Refresh, load-more and the two action methods call the presenter, and results come back through
 * showView or showError, which also close the progress dialog.
 */
package com.torbedor.iReader.message.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.message.adapter.MessageNotifyAdapter;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.chap.BaseRecyclerAdapter;
import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.OverallRefreshView;

import java.util.List;

import app.message.model.BookPageResponse;
import app.message.model.BookSummary;
import app.message.model.NavItem;
import app.message.model.PageMeta;

import app.message.presenter.MessageCommonPresenter;

import app.page.PageRouter;

import message.MessageReporter;

public class MessageCommonFragment extends BaseFragment<MessageCommonPresenter> implements OverallRefreshView.OnRefreshLoadMoreListener {

    /**
     * Pages opened from items use this code, and onFragmentResult refreshes the list only for
     * results carrying it.
     */
    public static final int REQUEST_CODE = 100;

    public OverallRefreshView refreshView;
    /**
     * Set in onCreateView from getAdapter; showView changes its data only when it is a
     * BaseRecyclerAdapter.
     */
    public RecyclerView.Adapter adapter;

    /**
     * Null when no arguments were given, in which case getTitle returns null and no message source
     * is set.
     */
    public NavItem group;

    public static MessageCommonFragment newInstance(NavItem item) {
        MessageCommonFragment fragment = new MessageCommonFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_DATA", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    public MessageCommonFragment() {
        // getPresenter builds a new MessageCommonPresenter on every call, so the fragment's
        // presenter is made here, once, when the fragment is constructed.
        setPresenter(getPresenter());
    }

    /**
     * Subclasses override this to change the row layout and click reporting; onCreateView calls it
     * each time the view is created, and this version reports the bound position with the bookId.
     */
    public RecyclerView.Adapter getAdapter() {
        MessageNotifyAdapter adapter = new MessageNotifyAdapter(getActivity());
        adapter.setOnItemClickListener(new OnItemClickListener<BookSummary>() {
            @Override
            public void onItemClick(BookSummary item, int position, int type) {

                handleItemClick(item);

                if(item != null){
                    MessageReporter.reportNotifyClick(item.bookId,position);
                }
            }
        });
        return adapter;
    }

    public String getTitle() {
        return group != null ? group.title : null;
    }

    public void handleItemClick(BookSummary bookSummary) {

        if (bookSummary == null) return;

        // The flag is set on the same object the adapter holds, so the row shows as read after the
        // notifyDataSetChanged below.
        bookSummary.isRead = true;

        // Items without a url are still marked read; only opening a page is skipped.
        if (!TextUtils.isEmpty(bookSummary.url)) {
            PageRouter.openUrlAtRequestCode(getActivity(), bookSummary.url, null, REQUEST_CODE);
        }

        mPresenter.markRead(bookSummary.bookId);

        if (refreshView != null) refreshView.notifyDataSetChanged();
    }

    @Override
    public MessageCommonPresenter getPresenter() {
        return new MessageCommonPresenter(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            group = (NavItem) bundle.getSerializable("KEY_DATA");
            mPresenter.setMessageSource(group);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first page is requested each time the view is created, before the list view exists.
        mPresenter.refresh();
        super.onCreateView(inflater, container, savedInstanceState);

        refreshView = new OverallRefreshView(getActivity());
        refreshView.initView(getIsImmersive(), isUseToolbar(), true);
        refreshView.setRefreshListener(this);
        adapter = getAdapter();
        refreshView.setAdapter(adapter);
        // resetEmptyView uses refreshView without a null check, so it must run after the view is
        // built.
        resetEmptyView();

        return refreshView;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE) {
            if (refreshView != null) refreshView.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadMore() {
        mPresenter.loadMore();
    }

    @Override
    public void onRefresh() {
        mPresenter.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the list exposure on every resume, using the group's key or an empty key when no
        // group was passed.
        String key = group == null ? "" : group.key;
        MessageReporter.reportListExpose(key);
    }

    public void runPrimaryAction() {
        // The dialog is hidden in showView or showError.
        PluginRely.showProgressDialog(getResources().getString(R.string.processing));
        mPresenter.loadUnread();
    }

    public void runSecondaryAction() {
        PluginRely.showProgressDialog(getResources().getString(R.string.processing));
        mPresenter.loadHistory();
    }

    public void resetEmptyView() {
        refreshView.setEmptyTips(getResources().getString(R.string.tips_empty_message));
        refreshView.setEmptyImage(R.drawable.empty_message);
    }

    /**
     * obj must be a BookPageResponse. With append true, a null or empty page leaves the list as
     * is; with append false, the data replaces the list even when null. hasMore is true only when
     * the response has a page block that reports a next page, so a response with data but no page
     * block ends loading.
     */
    public void showView(Object obj, boolean append) {

        PluginRely.hideProgressDialog();

        RecyclerView.Adapter adapter = this.adapter;

        if (adapter instanceof BaseRecyclerAdapter) {
            BaseRecyclerAdapter recyclerAdapter = (BaseRecyclerAdapter) adapter;
            BookPageResponse model = (BookPageResponse) obj;
            List<BookSummary> data = model.data;

            if (append) {
                if (data != null && !data.isEmpty()) recyclerAdapter.addData(data);
            } else {
                recyclerAdapter.setData(data);
            }

            PageMeta page = model.page;

            boolean hasMore = page != null && page.isHasNext();

            refreshView.loadDataDone(hasMore);
        }
    }

    /**
     * The dialog is closed even when there is no refresh view to show the error.
     */
    public void showError(int errorCode, String errorMsg) {
        PluginRely.hideProgressDialog();
        if (refreshView != null) refreshView.loadError(errorCode, errorMsg);
    }

    @Override
    public String getEventPageName() {
        // Fixed page name handed to BaseFragment; MessageLetterFragment returns its own.
        return "通知列表页";
    }

    @Override
    public boolean isUseToolbar() {
        // This value also goes to refreshView.initView in onCreateView.
        return false;
    }
}
