/*
 * Shows one category of messages in a pull-to-refresh list with a paging footer, an edit mode with
 * checkboxes, deletion and marking as read. Subclasses supply the adapter, type string, tab
 * position and title. The presenter owns messageList, which the adapter also displays, and reports
 * results back through the on...Complete and on...Failed callbacks, which update the footer,
 * spinner, unread count and empty state. Three optional callbacks let the host observe unread
 * state, counts and position. The view tree, adapter and listeners are built once, on the first
 * onCreateView.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.support.extend.swipeRefreshLayout.MultiSwipeRefreshLayout;
import androidx.collection.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.function.Predicate;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.message.adapter.MessageAdapter;
import com.torbedor.iReader.message.data.MessageData;
import com.torbedor.iReader.message.data.MessageResult;
import com.torbedor.iReader.theme.loader.ThemeManager;
import push.PushManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.MessagePresenter;
import com.torbedor.iReader.ui.view.message.MessageFooterView;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.vellelor.iReaderFree.R;

import java.util.List;
import java.util.Map;

public abstract class MessageBaseFragment extends BaseFragment<MessagePresenter> {

    private static final String LOG_TAG = "MessageBaseFragment";

    /**
     * Category keys returned by subclasses from getType and passed to the presenter for loading,
     * marking read and deleting.
     */
    public static final String REMIND_TYPE = "remind";
    public static final String COMMON_TYPE = "common";
    public static final String RECOMMEND_TYPE = "recommend";


    /**
     * Cached so that onCreateView inflates only once; later calls return the same tree with the
     * same adapter and listeners.
     */
    private View contentView;
    private MultiSwipeRefreshLayout refreshLayout;
    protected ListView listView;
    private RelativeLayout rootView;
    LinearLayout emptyView;
    MessageFooterView footerView;
    MessageAdapter adapter;

    /**
     * Mirrors the adapter's mode; setEditMode compares against it so repeated calls with the same
     * value do nothing.
     */
    boolean editMode = false;

    public interface EmptyStateCallback {
        public void onUnreadStateChanged(boolean hasUnread);
    }

    private EmptyStateCallback stateListener;

    /**
     * Receives true only when the unread count is above zero and the adapter is not empty; see
     * updateEmptyState.
     */
    public void setEmptyStateListener(EmptyStateCallback listener) {
        this.stateListener = listener;
    }

    public MessageBaseFragment() {
        setPresenter(new MessagePresenter(this));
        // 永不执行的分支
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_msg_list_common, container,
                    false);

            rootView = (RelativeLayout) findViewById(R.id.message_root);

            listView = (ListView) contentView.findViewById(R.id.list_view);

            refreshLayout = (MultiSwipeRefreshLayout) contentView.findViewById(R.id.pull_to_refresh);
            refreshLayout.setColorSchemeResources(R.color.color_common_text_accent);

            emptyView = (LinearLayout) contentView.findViewById(R.id.empty_view);

            // Both the list and the empty view are registered, so a pull gesture can start a
            // refresh even while the list has no rows.
            refreshLayout.setSwipeableChildren(listView);
            refreshLayout.setSwipeableChildren(emptyView);

            // The footer starts in STATE_MORE and is attached before setAdapter, which older
            // ListView versions require for footers.
            footerView = new MessageFooterView(getActivity());
            footerView.setState(MessageFooterView.STATE_MORE);
            listView.addFooterView(footerView);

            // Overrides the resource colour set above with the current theme colour;
            // onThemeChanged applies it again on each theme switch.
            refreshLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(
                    R.color.theme_color_font));
            // Both start hidden until a load result arrives.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            adapter = createAdapter();
            listView.setAdapter(adapter);
            initListeners();
        }
        return contentView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs the cache load that refresh queued while the presenter was detached, then clears it
        // so it runs only once.
        if (pendingTask != null) {
            pendingTask.run();
            pendingTask = null;
        }
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        super.onThemeChanged(isNight);

        refreshLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(
                R.color.theme_color_font));
    }

    /**
     * Counts the presenter's list, the same list subclasses hand to their adapters.
     */
    public int getCount() {
        return mPresenter.messageList.size();
    }

    protected abstract MessageAdapter createAdapter();


    /**
     * Logs the tab position, then offers a two-entry dialog (0 = delete, 1 = cancel) whose
     * listener is given the pressed row's position.
     */
    public void onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("type", "" + getTabPosition());
        BEvent.event("news_neDel", map);

        Map<Integer, String> titles = new ArrayMap<Integer, String>();
        titles.put(0, APP.getString(R.string.message_delete));
        titles.put(1, APP.getString(R.string.message_cancel));

        mListDialogHelper = new ListDialogHelper(view.getContext(), titles);

        DeleteDialogListener listener = new DeleteDialogListener(this, position);

        mListDialogHelper.buildDialogSys(getActivity(), listener).show();
    }


    /**
     * Holds at most one deferred action; a later refresh call while detached replaces the earlier
     * one.
     */
    private Runnable pendingTask;

    /**
     * 视图尚未附加时，推迟到 onViewCreated 再加载缓存
     */
    public void refresh() {
        // When attached, the presenter refreshes directly; otherwise only the cached messages are
        // loaded later, from onViewCreated.
        if (mPresenter.isViewAttached()) {
            mPresenter.refresh();
        } else {
            pendingTask = new Runnable() {

                @Override
                public void run() {
                    loadCachedMessages();

                }
            };
        }
    }


    /**
     * 加载数据的起点
     */
    public void loadData() {
        mPresenter.loadData(getType());
    }

    public abstract String getType();

    public void onRetry(){

    }

    public abstract int getTabPosition();

    public abstract String getTitle();

    /**
     * Empties the whole shared list, not a single row, and zeroes the unread count.
     */
    public void onDeleteComplete(String type, Object tag) {
        APP.hideProgressDialog();

        if (adapter.getCount() > 0) {
            mPresenter.messageList.clear();
        }
        adapter.notifyDataSetChanged();
        mPresenter.setUnreadCount(0);
        postEmptyUpdate();
    }

    /**
     * 当列表某项被删除后，刷新列表，并且减少该项的未读数量
     */
    public void removeItem(int index, int type) {
        // An index at or past the list size is ignored. The removed row must carry an Integer
        // is_read; when it is 0 the unread count drops by one, e.g. 3 becomes 2.
        APP.hideProgressDialog();
        int count = mPresenter.messageList.size();
        if (mPresenter.messageList != null && count > 0) {
            if (index < count) {
                Map<String, Object> map = mPresenter.messageList.remove(index);

                adapter.notifyDataSetChanged();
                if ((Integer) map.get("is_read") == 0) {
                    int remain = mPresenter.getUnreadCount() - 1;
                    mPresenter.setUnreadCount(remain);
                }
                postEmptyUpdate();
            }
        }
    }

    /**
     * Only an unread row marked with flag 1 lowers the unread count; the flag is stored in every
     * case. The list is redrawn on the next UI pass, and the push unread count for this type is
     * set to 0.
     */
    public void markAsRead(int index, int flag) {
        if (mPresenter.messageList != null) {
            if (index < mPresenter.messageList.size() && index >= 0) {
                Map<String, Object> map = mPresenter.messageList.get(index);
                if ((Integer) map.get("is_read") == 0 && flag == 1) {
                    // 未读变已读
                    int remain = mPresenter.getUnreadCount() - 1;
                    mPresenter.setUnreadCount(remain);
                    updateEmptyState();
                }
                map.put("is_read", flag);

                listView.post(new PostedRefreshTask(this));
                PushManager.getInstance().updateUnreadCount(0, getType());
            }
        }
    }

    public void onDeleteFailed(int errorCode, int index) {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_delete_fail));
        postEmptyUpdate();
    }

    static final String REFRESH_TYPE_BY_DELETE = "refresh_type_by_delete";

    /**
     * 刷新及加载处理
     */
    public void onRefreshCompleteByDelete(MessageResult<MessageData> result,
                                          List<Map<String, Object>> messageList, String flag) {

        // The list is updated first; the extra delete steps run only for the flag that deleteByIds
        // passes.
        onRefreshComplete(result, messageList);

        if (REFRESH_TYPE_BY_DELETE.equals(flag)) {
            notifyCountChanged();
            APP.hideProgressDialog();
            APP.showToast(APP.getString(R.string.message_checked_delete_success));
        }
    }


    /**
     * listview 刷新或加载重置初始状态
     */
    public void onRefreshComplete(MessageResult<MessageData> result,
                                  List<Map<String, Object>> messageList) {
        LOG.D(LOG_TAG,
                this.getClass().getSimpleName() + "onRefreshComplete");
        // Footer state STATE_NO_MORE is used when hasMore is 0, STATE_MORE when more pages exist, and
        // STATE_FAILED after a failed load-more.
        if (result.data.getPageInfo().getHasMore() == 0) {
            footerView.setState(MessageFooterView.STATE_NO_MORE);
        } else {
            footerView.setState(MessageFooterView.STATE_MORE);
        }
        adapter.notifyDataSetChanged();

        // Stops the pull-to-refresh spinner on both success and failure.
        refreshLayout.setRefreshing(false);
        postEmptyUpdate();
    }

    public void onRefreshFailed(Exception e) {
        LOG.D(LOG_TAG, this.getClass().getSimpleName()
                + "onRefreshFailed");
        refreshLayout.setRefreshing(false);
        postEmptyUpdate();

        // Error code 50000 starts the login flow instead of showing the failure toast.
        if (e instanceof JSONCodeException && ((JSONCodeException) e).mCode == 50000) {
            AccountLoginHelper.login(getActivity(), new LoginCallback(this));
        } else {
            APP.showToast(APP.getString(R.string.message_refresh_fail));
        }
    }

    public void onBatchDeleteFailedRefresh() {
        adapter.notifyDataSetChanged();
        postEmptyUpdate();
        notifyCountChanged();

        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_checked_delete_fail));

    }

    public void onLoadMoreComplete(MessageResult<MessageData> result,
                                   List<Map<String, Object>> messageList) {
        LOG.D(LOG_TAG, this.getClass().getSimpleName()
                + "onLoadMoreComlete");

        // An empty page ends paging and skips the adapter update, because no rows were added.
        if (messageList.size() == 0) {
            footerView.setState(MessageFooterView.STATE_NO_MORE);
            return;
        }
        if (result.data.getPageInfo().getHasMore() == 0) {
            footerView.setState(MessageFooterView.STATE_NO_MORE);
        } else {
            footerView.setState(MessageFooterView.STATE_MORE);
        }
        adapter.notifyDataSetChanged();

    }

    public void onLoadMoreFailed(Exception e) {
        LOG.D(LOG_TAG, this.getClass().getSimpleName()
                + "onLoadMoreFailed");
        APP.showToast(APP.getString(R.string.message_load_fail));
        Log.d(LOG_TAG, "加载失败");
        footerView.setState(MessageFooterView.STATE_FAILED);
    }

    public void onMarkAllReadSuccess() {
        APP.hideProgressDialog();

        // Sets every row read in place, then zeroes the presenter's unread count so both agree.
        for (int i = 0; i < mPresenter.messageList.size(); i++) {
            Map<String, Object> map = mPresenter.messageList.get(i);
            map.put("is_read", 1);
        }
        adapter.notifyDataSetChanged();
        mPresenter.setUnreadCount(0);
        updateEmptyState();
    }

    public void onMarkAllReadFailed() {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_has_been_read_fail));
    }

    public void markAllRead() {
        APP.showProgressDialog(APP.getString(R.string.message_has_been_read_process));
        mPresenter.markAllRead(getType());
    }




    /**
     * Reports true only when unread > 0 and the adapter has rows; for example, unread 2 with an
     * empty adapter reports false. Nothing happens without a listener.
     */
    public void updateEmptyState() {
        if (mPresenter.getUnreadCount() > 0) {
            boolean empty = adapter.isEmpty();
            if (empty) {
                if (stateListener != null) {
                    stateListener.onUnreadStateChanged(false);
                }
            } else {
                if (stateListener != null) {
                    stateListener.onUnreadStateChanged(true);
                }
            }
        } else {
            if (stateListener != null) {
                stateListener.onUnreadStateChanged(false);
            }
        }
    }

    /**
     * Hiding and showing both re-report the unread state so the host indicator matches this tab.
     */
    public void onHidden() {
        updateEmptyState();
    }

    public void onShown() {
        updateEmptyState();
    }

    private void loadCachedMessages() {
        mPresenter.loadCache(getType());
    }


    /**
     * The progress dialog shown here is hidden by the delete result callbacks.
     */
    public void deleteChecked() {
        APP.showProgressDialog(APP.getString(R.string.message_delete_process));
        mPresenter.deleteChecked(getType());
    }


    /**
     * Tags the request with REFRESH_TYPE_BY_DELETE so onRefreshCompleteByDelete hides the progress
     * dialog and shows the success toast.
     */
    public void deleteByIds(String ids) {
        mPresenter.deleteByIds(REFRESH_TYPE_BY_DELETE, ids);
    }

    public void onBatchDeleteFailed() {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_checked_delete_fail));
    }

    /**
     * Records the check in the presenter, redraws, and pushes the new total, checked and unread
     * counts to the count listener.
     */
    public void setItemChecked(int position, boolean checked) {
        mPresenter.setChecked(position, checked);
        adapter.notifyDataSetChanged();
        notifyCountChanged();
    }

    public void selectAll() {
        mPresenter.selectAll();
        adapter.notifyDataSetChanged();
        notifyCountChanged();
    }

    public void unselectAll() {
        mPresenter.unselectAll();
        adapter.notifyDataSetChanged();
        notifyCountChanged();
    }

    /**
     * Entering edit mode disables pull-to-refresh, routes checkbox changes to setItemChecked and
     * removes the footer to stop paging. Leaving it reverses each step and clears all checks.
     */
    public void setEditMode(boolean editMode) {
        if (this.editMode != editMode) {
            // 是否为编辑状态
            this.editMode = editMode;
            // listview进入编辑状态
            adapter.setEditMode(editMode);
            // 刷新是否可用：编辑状态true -> false；浏览状态false -> true
            refreshLayout.setEnabled(!editMode);
            if (editMode) {
                // 编辑状态
                adapter.setAdapterListener(new MessageAdapter.MessageAdapterListener() {
                    @Override
                    public void onSelectChanged(int position, boolean checked) {
                        setItemChecked(position, checked);
                    }
                });
                // 分页
                listView.removeFooterView(footerView);
            } else {
                // 浏览状态
                adapter.setAdapterListener((MessageAdapter.MessageAdapterListener) null);
                // 分页
                listView.addFooterView(footerView);
                // 清空操作
                unselectAll();
            }
            updateEmptyState();
        }
    }

    public interface CountCallback {
        void onCountChanged(int total, int checked, int unread);
    }

    public CountCallback countListener;

    /**
     * All three numbers come from the presenter at call time; nothing happens without a listener.
     */
    protected void notifyCountChanged() {
        if (countListener != null) {
            countListener.onCountChanged(mPresenter.getTotalCount(), mPresenter.getCheckedCount(),
                    mPresenter.getListUnreadCount());
        }
    }

    public void setCountListener(CountCallback listener) {
        this.countListener = listener;
    }

    /**
     * Posts to the fragment's root view, so it needs a created view and runs after the current UI
     * work.
     */
    private void postEmptyUpdate() {
        getView().post(new EmptyStateUpdateTask(this));
    }


    /**
     * Returns false when the view has not been built yet and the request was ignored.
     */
    public boolean updateRefreshing(boolean refreshing) {
        if (refreshLayout != null) {
            if (refreshing) {
                refreshLayout.setRefreshing(true);
            } else {
                refreshLayout.setRefreshing(false);
            }
            return true;
        }
        return false;
    }



    public int getTotalCount() {
        return mPresenter.getTotalCount();

    }

    public boolean isEditMode() {
        return editMode;
    }

    public interface PositionCallback {
        void onPositionChanged(int tabPosition);
    }

    public PositionCallback positionListener;

    public void setPositionListener(PositionCallback positionListener) {
        this.positionListener = positionListener;
    }

    /**
     * Called once from the guarded branch of onCreateView; each listener gets this fragment to
     * call back into.
     */
    private void initListeners() {
        footerView.setOnFooterClickListener(new FooterClickListener(this));

        listView.setOnItemClickListener(new ItemClickListener(this));

        listView.setOnItemLongClickListener(new ItemLongClickListener(this));

        APP.setPauseOnScrollListener(listView, new PauseOnScrollListener(this));

        refreshLayout.setOnRefreshListener(new RefreshListener(this));
    }

}
