package app.message.presenter;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.message.fragment.MessageCommonFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.message.model.BookPageResponse;
import app.message.model.NavItem;

/**
 * Message list of one tab (a NavItem key), loaded page by page after the last id of the page
 * before. Answers are {code, msg, body} with body bound to BookPageResponse and handed to the
 * view's showView (append for later pages). The clear and mark-all actions change the tab on the
 * server and then load its first page again.
 */
public class MessageCommonPresenter extends FragmentPresenter<MessageCommonFragment> {

    public static final int PAGE_SIZE = 20;

    public NavItem source;
    public int lastId;
    public boolean loading;
    private int loadGeneration;

    public MessageCommonPresenter(MessageCommonFragment fragment) {
        super(fragment);
    }

    public void setMessageSource(NavItem source) {
        this.source = source;
    }

    private String getKey() {
        return source == null ? "" : source.key;
    }

    public void refresh() {
        loadPage(0, false);
    }

    public void loadMore() {
        if (loading) {
            return;
        }
        loadPage(lastId, true);
    }

    /**
     * Tells the server the message was read; the view has already marked it locally.
     */
    public void markRead(int messageId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", getKey());
        params.put("ids", String.valueOf(messageId));
        HttpRequest2 request = new HttpRequest2();
        request.post(URL.appendURLParam(URL.URL_MSG_BATCH_READ), params);
    }

    /**
     * Clears the tab on the server, then loads what is left in it (the first page again).
     */
    public void loadUnread() {
        postThenReload(URL.URL_MSG_ALL_DELETE);
    }

    /**
     * Marks the whole tab read on the server, then loads its first page again.
     */
    public void loadHistory() {
        postThenReload(URL.URL_MSG_ALL_READ);
    }

    private void postThenReload(String url) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", getKey());
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object data) {
                if (event == 0) {
                    actionFailed(-1, "");
                } else if (event == 5) {
                    try {
                        JSONObject json = new JSONObject((String) data);
                        int code = json.optInt("code", -1);
                        if (code != 0) {
                            actionFailed(code, json.optString("msg"));
                            return;
                        }
                    } catch (Exception e) {
                        actionFailed(-1, e.getMessage());
                        return;
                    }
                    refresh();
                }
            }
        });
        request.post(URL.appendURLParam(url), params);
    }

    private void loadPage(int afterId, final boolean append) {
        loading = true;
        // A first-page load makes the answer of a load-more still pending stale.
        final int generation = append ? loadGeneration : ++loadGeneration;
        String url = URL.URL_MSG_MSG_LIST + "?key=" + getKey() + "&lastId=" + afterId + "&pageSize=" + PAGE_SIZE;
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object data) {
                if (generation != loadGeneration) {
                    return;
                }
                if (event == 0) {
                    loading = false;
                    showError(-1, "");
                } else if (event == 5) {
                    handlePage((String) data, append);
                }
            }
        });
        request.getForString(URL.appendURLParam(url));
    }

    private void handlePage(String data, final boolean append) {
        try {
            JSONObject json = new JSONObject(data);
            int code = json.optInt("code", -1);
            if (code != 0) {
                loading = false;
                showError(code, json.optString("msg"));
                return;
            }
            JSONObject body = json.optJSONObject("body");
            final BookPageResponse page = body == null ? new BookPageResponse()
                    : JSON.parseObject(body.toString(), BookPageResponse.class);
            IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loading = false;
                    if (page.page != null) {
                        lastId = page.page.lastId;
                    }
                    if (isViewAttached()) {
                        getView().showView(page, append);
                    }
                }
            });
        } catch (Exception e) {
            loading = false;
            showError(-1, e.getMessage());
        }
    }

    /**
     * The view's progress dialog of the action is hidden in showView, so a failed action hides it
     * here.
     */
    private void actionFailed(int code, String msg) {
        APP.hideProgressDialog();
        showError(code, msg);
    }

    private void showError(final int code, final String msg) {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isViewAttached()) {
                    getView().showError(code, msg);
                }
            }
        });
    }
}
