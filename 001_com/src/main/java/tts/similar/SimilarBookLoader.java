/*
 * Sends three network queries about a book: similar-book recommendations, purchase asset status
 * and a related audio book ID. Each one reports its outcome through a RequestCallback. Each method
 * builds a request URL around the book ID and sends it. Its response handler moves to the main
 * thread through IreaderApplication before parsing the JSON. Only response event 5 is parsed;
 * loadSimilarBooks also reports events -1 and 0 as errors, and other events produce no callback.
 * The methods share no state, so they can be called in any order.
 */
package tts.similar;

import app.reader.ReadCoverHelper;

import android.text.TextUtils;

import account.AccountTaskBase;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.fee.RefundManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Tts.bean.TTSPlayPage;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import app.dorsalor.JsonResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import idea.RequestCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Description: (加载推荐书籍的逻辑类)
 */
public class SimilarBookLoader {

    /**
     * 加载推荐的书籍
     */
    public void loadSimilarBooks(final String bookId, final RequestCallback<TTSPlayPage.RecommendBean> callback) {
        // An empty or null book ID returns at once without any callback, so a caller waiting on it
        // receives no error.
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("bookId", bookId);
        // putSignature runs before page and pageSize are added, so those two entries are not in
        // the map when it is called.
        AccountTaskBase.putSignature(params);
        params.put("page", "1");
        // Only the first page of six recommendations is requested; no later page is fetched here.
        params.put("pageSize", "6");
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int what, final Object obj, Object... param) {
                // Events -1 and 0 are reported as errors with code -1 and no message; events other
                // than -1, 0 and 5 are ignored.
                if (what == -1 || what == 0) {
                    IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(-1, null);
                            }
                        }
                    });
                } else if (what == 5) {
                    IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // A payload that is not a String cannot be parsed, so it is reported
                            // as error -1.
                            if (!(obj instanceof String)) {
                                if (callback != null) {
                                    callback.onError(-1, null);
                                }
                                return;
                            } else {
                                try {
                                    JSONObject jsonObject = new JSONObject((String) obj);
                                    // optInt returns 0 when code is missing, so a response without
                                    // a code is treated as success.
                                    int code = jsonObject.optInt("code");
                                    if (code != 0) {
                                        String msg = jsonObject.optString("msg");
                                        if (callback != null) {
                                            // The server's own code and msg are passed on, e.g.
                                            // code 4 arrives as onError(4, msg).
                                            callback.onError(code, msg);
                                        }
                                        return;
                                    } else {
                                        JSONObject bodyObject = jsonObject.optJSONObject("body");
                                        // A successful response without a body object ends here
                                        // without any callback.
                                        if (bodyObject != null) {
                                            // 解析相关的书籍
                                            TTSPlayPage.RecommendBean recommendBean = new TTSPlayPage.RecommendBean();
                                            // The title is fixed here and is not taken from the
                                            // response.
                                            recommendBean.title = "相关书籍";
                                            JSONArray array = bodyObject.optJSONArray("books");
                                            // When books is missing or empty, the bean's books
                                            // field stays unset, but onSuccess still fires.
                                            if (array != null && array.length() > 0) {
                                                recommendBean.books = parseBookItems(array);
                                            }
                                            if (callback != null) {
                                                callback.onSuccess(recommendBean);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any exception in this block, including one thrown by the
                                    // callback itself, is only logged; the callback then gets
                                    // neither success nor error.
                                    LOG.e(e);
                                }

                            }
                        }
                    });
                }
            }
        };
        // The signed parameter map becomes a query string on the similar-books URL, which then
        // passes through URL.appendURLParam before the request is sent.
        PluginRely.getUrlString(false, URL.appendURLParam(URL.URL_GET_SIMILAR + Util.getUrledParamStr(params)), listener, null);
    }

    /**
     * Maps each book JSON object to a RecommendItemBean and takes cover from pic. Null entries are
     * skipped, so the returned list can be shorter than the array.
     */
    private List<TTSPlayPage.RecommendItemBean> parseBookItems(JSONArray array) {
        List<TTSPlayPage.RecommendItemBean> slist = new ArrayList<TTSPlayPage.RecommendItemBean>();
        int len = array.length();
        for (int i = 0; i < len; i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                TTSPlayPage.RecommendItemBean itemBook = new TTSPlayPage.RecommendItemBean();
                // id is read as an int and turned into text, so a missing id becomes "0".
                itemBook.id = String.valueOf(json.optInt("id"));
                itemBook.cover = json.optString("pic");
                itemBook.name = json.optString("name");
                itemBook.url = json.optString("url");
                slist.add(itemBook);
            }
        }
        return slist;
    }

    /**
     * 查询书籍的购买状态，状态为 2 时保存资产
     */
    public void queryAssetStatus(final int bookId, final RequestCallback<Integer> callback) {
        // For a book that ReadCoverHelper.isZeroType accepts, status 0 is reported at once on the
        // caller's thread and no request is sent. Callbacks in this method are called without a
        // null check, so callback must be non-null.
        if (ReadCoverHelper.isZeroType(bookId)) {
            callback.onSuccess(0);
            return;
        }
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest sender, final int what, final Object data) {
                // Only event 5 is handled; any other event never reaches the callback.
                if (what == 5) {
                    IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (data instanceof String) {
                                JsonResponse jr = JsonResponse.fromObjectBody(data.toString());
                                // Success needs both isSuccess() and a non-null objectBody;
                                // otherwise control falls through to onError(-1, null) below.
                                if (jr.isSuccess() && jr.objectBody != null) {
                                    final int status = jr.objectBody.optInt("status");
                                    // Status 2 saves the asset through RefundManager before the
                                    // callback runs. For example, status 2 saves and then reports
                                    // 2, while status 1 only reports 1.
                                    if (2 == status) {
                                        RefundManager.saveAsset(bookId);
                                    }

                                    // Success is posted once more through
                                    // PluginRely.runOnUiThread, while the error path calls the
                                    // callback directly inside this runnable.
                                    PluginRely.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onSuccess(status);
                                        }
                                    });
                                    // Returning here stops the error call below from also firing
                                    // after a success.
                                    return;
                                }
                            }
                            // non-string data or unsuccessful response
                            callback.onError(-1, null);
                        }
                    });
                }
            }
        });
        // The book ID goes into the query string, and appendURLParamWithSign is passed the names
        // bookId and usr.
        request.getForString(URL.appendURLParamWithSign(URL.URL_GET_ASSET_STATUS + "?bookId=" + bookId, "bookId", "usr"));
    }

    /**
     * 找出关联的有声书ID
     */
    public void queryRelatedListenInfo(int bookId, final RequestCallback<Integer> callback) {
        // putSignature sees only usr and bookId, because no other entries are ever added to this
        // map.
        Map<String, String> params = new HashMap<String, String>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("bookId", String.valueOf(bookId));
        AccountTaskBase.putSignature(params);
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest sender, final int what, final Object data) {
                // As in queryAssetStatus, only event 5 reaches the callback, and callback must be
                // non-null.
                if (what == 5) {
                    IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (data instanceof String) {
                                JsonResponse jr = JsonResponse.fromObjectBody(data.toString());
                                if (jr.isSuccess() && jr.objectBody != null) {
                                    // optInt yields 0 when bookId is absent, so in that case
                                    // onSuccess receives 0.
                                    final int bid = jr.objectBody.optInt("bookId");
                                    PluginRely.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onSuccess(bid);
                                        }
                                    });
                                    return;
                                }
                            }
                            // Data that is not a String, or an unsuccessful response, ends here
                            // with code -1.
                            callback.onError(-1, null);
                        }
                    });
                }
            }
        });
        // The query string from the signed map is appended to the URL before it passes through
        // URL.appendURLParam, as in loadSimilarBooks.
        String url = URL.appendURLParam(URL.URL_GET_RELATE_LISTENINFO + Util.getUrledParamStr(params));
        request.getForString(url);
    }

}
