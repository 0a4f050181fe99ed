package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.message.data.MessageData;
import com.torbedor.iReader.message.data.MessageResult;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.fragment.MessageBaseFragment;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.message.model.BookDetail;
import app.message.model.BookListPage;
import app.message.model.BookParser;
import app.message.model.DataCallback;
import app.message.model.PageInfo;
import app.message.model.Result;

/**
 * Loads one message tab page by page and owns messageList, the rows the tab's adapter shows. Rows
 * are maps (see MessageData); the selection of edit mode is kept in each row under
 * KEY_CHECKED. Page 1 of every tab is also written to a cache file, which loadCache shows before
 * the view can load from the network.
 */
public class MessagePresenter extends FragmentPresenter<MessageBaseFragment> {

    public static final int PAGE_SIZE = 20;
    public static final String KEY_CHECKED = "is_checked";

    public List<Map<String, Object>> messageList = new ArrayList<Map<String, Object>>();

    public String type;
    public int unreadCount;
    public MessageData.PageState pageState = new MessageData.PageState();
    public boolean loadingMore;
    private int loadGeneration;

    public MessagePresenter(MessageBaseFragment fragment) {
        super(fragment);
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int count) {
        unreadCount = Math.max(0, count);
    }

    public void loadData(String type) {
        this.type = type;
        refresh();
    }

    /**
     * Reloads page 1 of the current tab and replaces the rows.
     */
    public void refresh() {
        if (type == null && isViewAttached()) {
            type = getView().getType();
        }
        final String tabType = type;
        loadGeneration++;
        loadingMore = false;
        requestPage(tabType, 0, new DataCallback<String>() {
            @Override
            public void onSuccess(String body) {
                try {
                    MessageResult<MessageData> result = parse(body);
                    FILE.writeFile(body, getCachePath(tabType));
                    showFirstPage(result);
                    if (isViewAttached()) {
                        getView().onRefreshComplete(result, messageList);
                    }
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                if (isViewAttached()) {
                    getView().onRefreshFailed(e);
                }
            }
        });
    }

    /**
     * Loads the page after the last row, while the last answer said there are more. One load at
     * a time.
     */
    public void loadMore() {
        if (loadingMore || pageState.hasMore == 0 || type == null) {
            return;
        }
        loadingMore = true;
        final int generation = loadGeneration;
        requestPage(type, pageState.lastId, new DataCallback<String>() {
            @Override
            public void onSuccess(String body) {
                if (generation != loadGeneration) {
                    return;
                }
                loadingMore = false;
                try {
                    MessageResult<MessageData> result = parse(body);
                    pageState = result.data.pageInfo;
                    List<Map<String, Object>> page = result.data.list;
                    messageList.addAll(page);
                    if (isViewAttached()) {
                        getView().onLoadMoreComplete(result, page);
                    }
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                if (generation != loadGeneration) {
                    return;
                }
                loadingMore = false;
                if (isViewAttached()) {
                    getView().onLoadMoreFailed(e);
                }
            }
        });
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public boolean hasMore() {
        return pageState.hasMore != 0;
    }

    /**
     * Shows page 1 as the cache file kept it; nothing happens when the tab was never loaded.
     */
    public void loadCache(String type) {
        this.type = type;
        String body = FILE.read(getCachePath(type));
        if (body == null || body.length() == 0) {
            return;
        }
        try {
            MessageResult<MessageData> result = parse(body);
            showFirstPage(result);
            if (isViewAttached()) {
                getView().onRefreshComplete(result, messageList);
            }
        } catch (Exception e) {
            FILE.delete(getCachePath(type));
        }
    }

    public void markAllRead(String type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", type);
        post(URL.URL_MSG_ALL_READ, params, new DataCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (isViewAttached()) {
                    getView().onMarkAllReadSuccess();
                }
            }

            @Override
            public void onError(Exception e) {
                if (isViewAttached()) {
                    getView().onMarkAllReadFailed();
                }
            }
        });
    }

    /**
     * Deletes the checked rows. When every row of the tab is checked and no page is left the whole
     * tab is cleared; otherwise the checked ids are deleted and the list reloaded.
     */
    public void deleteChecked(String type) {
        String ids = getCheckedIds();
        if (ids.length() == 0) {
            if (isViewAttached()) {
                getView().onBatchDeleteFailed();
            }
            return;
        }
        if (getCheckedCount() == messageList.size() && pageState.hasMore == 0) {
            deleteAll(type);
        } else if (isViewAttached()) {
            getView().deleteByIds(ids);
        }
    }

    public void deleteAll(final String type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", type);
        post(URL.URL_MSG_ALL_DELETE, params, new DataCallback<String>() {
            @Override
            public void onSuccess(String result) {
                FILE.delete(getCachePath(type));
                pageState = new MessageData.PageState();
                if (isViewAttached()) {
                    getView().onDeleteComplete(type, null);
                }
            }

            @Override
            public void onError(Exception e) {
                if (isViewAttached()) {
                    getView().onDeleteFailed(errorCode(e), 0);
                }
            }
        });
    }

    /**
     * Deletes the given comma separated ids, then reloads page 1; flag is handed back to the view
     * with the reloaded rows. If only the reload fails, the deleted rows are dropped locally.
     */
    public void deleteByIds(final String flag, final String ids) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", type);
        params.put("ids", ids);
        post(URL.URL_MSG_ALL_DELETE, params, new DataCallback<String>() {
            @Override
            public void onSuccess(String result) {
                requestPage(type, 0, new DataCallback<String>() {
                    @Override
                    public void onSuccess(String body) {
                        try {
                            MessageResult<MessageData> page = parse(body);
                            FILE.writeFile(body, getCachePath(type));
                            showFirstPage(page);
                            if (isViewAttached()) {
                                getView().onRefreshCompleteByDelete(page, messageList, flag);
                            }
                        } catch (Exception e) {
                            onError(e);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        removeRows(ids);
                        MessageResult<MessageData> local = new MessageResult<MessageData>();
                        local.code = 0;
                        local.data = new MessageData();
                        local.data.list = messageList;
                        local.data.pageInfo = pageState;
                        if (isViewAttached()) {
                            getView().onRefreshCompleteByDelete(local, messageList, flag);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                if (!isViewAttached()) {
                    return;
                }
                // The server refused: the selection is kept, the counts are sent again.
                if (e instanceof com.torbedor.iReader.exception.JSONCodeException) {
                    getView().onBatchDeleteFailedRefresh();
                } else {
                    getView().onBatchDeleteFailed();
                }
            }
        });
    }

    /**
     * Deletes the single row at index (the long-press delete).
     */
    public void deleteItem(final int index, final String type) {
        if (index < 0 || index >= messageList.size()) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", type);
        params.put("ids", String.valueOf(messageList.get(index).get("id")));
        post(URL.URL_MSG_ALL_DELETE, params, new DataCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (isViewAttached()) {
                    getView().removeItem(index, 0);
                }
            }

            @Override
            public void onError(Exception e) {
                if (isViewAttached()) {
                    getView().onDeleteFailed(errorCode(e), index);
                }
            }
        });
    }

    public void setChecked(int position, boolean checked) {
        if (position >= 0 && position < messageList.size()) {
            messageList.get(position).put(KEY_CHECKED, checked);
        }
    }

    public void selectAll() {
        for (Map<String, Object> row : messageList) {
            row.put(KEY_CHECKED, true);
        }
    }

    public void unselectAll() {
        for (Map<String, Object> row : messageList) {
            row.put(KEY_CHECKED, false);
        }
    }

    public int getTotalCount() {
        return messageList.size();
    }

    public int getCheckedCount() {
        int count = 0;
        for (Map<String, Object> row : messageList) {
            if (isChecked(row)) {
                count++;
            }
        }
        return count;
    }

    public int getListUnreadCount() {
        int count = 0;
        for (Map<String, Object> row : messageList) {
            Object read = row.get("is_read");
            if (read instanceof Integer && (Integer) read == 0) {
                count++;
            }
        }
        return count;
    }

    public static boolean isChecked(Map<String, ?> row) {
        return Boolean.TRUE.equals(row.get(KEY_CHECKED));
    }

    private String getCheckedIds() {
        StringBuilder ids = new StringBuilder();
        for (Map<String, Object> row : messageList) {
            if (isChecked(row)) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(row.get("id"));
            }
        }
        return ids.toString();
    }

    private void removeRows(String ids) {
        List<String> removed = java.util.Arrays.asList(ids.split(","));
        for (int i = messageList.size() - 1; i >= 0; i--) {
            if (removed.contains(String.valueOf(messageList.get(i).get("id")))) {
                messageList.remove(i);
            }
        }
    }

    /**
     * The list is changed in place, since the adapter holds the same list object.
     */
    private void showFirstPage(MessageResult<MessageData> result) {
        pageState = result.data.pageInfo;
        messageList.clear();
        messageList.addAll(result.data.list);
        setUnreadCount(getListUnreadCount());
    }

    private static int errorCode(Exception e) {
        return (e instanceof com.torbedor.iReader.exception.JSONCodeException)
                ? ((com.torbedor.iReader.exception.JSONCodeException) e).mCode : -1;
    }

    private static String getCachePath(String type) {
        return PATH.getCacheDir() + "message_" + type;
    }

    /**
     * Turns the list answer into rows; a code other than 0 throws JSONCodeException from the
     * parser.
     */
    public static MessageResult<MessageData> parse(String body) throws Exception {
        Result<BookListPage> page = BookParser.parseBookPage(body);
        MessageResult<MessageData> result = new MessageResult<MessageData>();
        result.code = page.code;
        result.msg = page.msg;
        result.data = new MessageData();
        List<BookDetail> details = page.data.getBookList();
        for (int i = 0; details != null && i < details.size(); i++) {
            BookDetail detail = details.get(i);
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("id", detail.getId());
            row.put("title", detail.title);
            row.put("content", detail.getContent());
            row.put("icon", detail.getIcon());
            row.put("url", detail.url);
            row.put("source", detail.source);
            row.put("is_read", detail.getReadStatus());
            row.put("publish_time", detail.getPublishTime());
            row.put("type", detail.type);
            row.put("desc", detail.getDesc());
            row.put("banner_url", detail.getBannerUrl());
            row.put(KEY_CHECKED, false);
            result.data.list.add(row);
        }
        PageInfo info = page.data.getPage();
        if (info != null) {
            result.data.pageInfo.hasMore = info.getHasNext();
            result.data.pageInfo.lastId = info.getEndId();
            result.data.pageInfo.pageSize = info.getPageSize();
            result.data.pageInfo.totalRecord = info.getTotalRecord();
        }
        return result;
    }

    private void requestPage(String type, int lastId, DataCallback<String> callback) {
        String url = URL.URL_MSG_MSG_LIST + "?key=" + type + "&lastId=" + lastId + "&pageSize=" + PAGE_SIZE;
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new ResponseListener(callback, false));
        request.getForString(URL.appendURLParam(url));
    }

    private void post(String url, Map<String, String> params, DataCallback<String> callback) {
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new ResponseListener(callback, true));
        request.post(URL.appendURLParam(url), params);
    }

    /**
     * Hands event 5 (the body) or event 0 (failure) to the callback on the main thread. Status
     * answers (checkStatus) are checked for code 0 first.
     */
    private static class ResponseListener implements HttpEventListener {
        private final DataCallback<String> callback;
        private final boolean checkStatus;

        ResponseListener(DataCallback<String> callback, boolean checkStatus) {
            this.callback = callback;
            this.checkStatus = checkStatus;
        }

        @Override
        public void onHttpEvent(HttpRequest request, int event, final Object data) {
            if (event == 0) {
                post(null, new Exception("network error"));
            } else if (event == 5) {
                if (checkStatus) {
                    try {
                        BookParser.parseStatus((String) data);
                    } catch (Exception e) {
                        post(null, e);
                        return;
                    }
                }
                post((String) data, null);
            }
        }

        private void post(final String body, final Exception error) {
            IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (error != null) {
                        callback.onError(error);
                    } else {
                        callback.onSuccess(body);
                    }
                }
            });
        }
    }
}
