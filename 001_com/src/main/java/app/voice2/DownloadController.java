package app.voice2;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.ClubFeeBean;
import com.torbedor.iReader.voice.exception.MediaException;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import app.message.model.ActionCallback;
import app.util.JsonMapper;
import app.voice3.VoicePlayer;

/**
 * Gets the right to play or download audio chapters: asks the server for a chapter's DRM token
 * and media url, and when the chapter is not bought yet, opens the order page and waits for it.
 * <p>
 * Every request is kept under an action key until it ends; the order page names that key when it
 * reports back (startDownload, cancelDownload, onDownloadError), e.g. "buy_34" for audio 34. The
 * request's callback and every callback added with addCallback get the result as a BookInfo2, on
 * the main thread.
 */
public class DownloadController {

    /**
     * The server's answer code for a request made without a logged-in user.
     */
    private static final int CODE_NOT_LOGGED_IN = 50000;

    private static volatile DownloadController sInstance;

    private static class FeeRequest {
        int type;
        int bookId;
        ArrayList<Integer> chapterIds;
        String fromType;
        int quality;
        String enc;
        ActionCallback<BookInfo2> callback;
        Runnable onOrdered;

        int firstChapterId() {
            return chapterIds == null || chapterIds.isEmpty() ? -1 : chapterIds.get(0);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, FeeRequest> requests = new ConcurrentHashMap<>();
    private final Set<ActionCallback<BookInfo2>> callbacks = new CopyOnWriteArraySet<>();
    /**
     * Requests the server refused for want of a login; onLogin sends them again.
     */
    private final List<String> waitingLogin = new CopyOnWriteArrayList<>();
    /**
     * Tokens already fetched in this process, by "bookId_chapterId"; clearCache drops them.
     */
    private final Map<String, BookInfo2> answers = new ConcurrentHashMap<>();
    private int loadingBookId = -1;

    public static DownloadController getInstance() {
        if (sInstance == null) {
            synchronized (DownloadController.class) {
                if (sInstance == null) {
                    sInstance = new DownloadController();
                }
            }
        }
        return sInstance;
    }

    public void addCallback(ActionCallback<BookInfo2> callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    /**
     * The player is loading a chapter of this book now.
     */
    public void setLoadingChapter(int bookId, int chapterId) {
        loadingBookId = bookId;
    }

    /**
     * Whether the book is still the one the player is loading, so an answer for it still matters.
     */
    public boolean isBookAvailable(int bookId) {
        return bookId == loadingBookId;
    }

    /**
     * Whether a request for the book is still running.
     */
    public boolean hasTask(int bookId) {
        for (FeeRequest request : requests.values()) {
            if (request.bookId == bookId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for the right to play a chapter. The fee filter sees the fee answer first: a preview or
     * a free play it starts itself ends the request there. A chapter not bought opens the order
     * page. needGuide asks the server for the fee guide audio too.
     */
    public void requestPlay(int type, int bookId, int chapterId, String fromType, int request, int nextId,
                            ClubFeeFilter callback, boolean needGuide) {
        FeeRequest feeRequest = new FeeRequest();
        feeRequest.type = type;
        feeRequest.bookId = bookId;
        feeRequest.chapterIds = new ArrayList<>();
        feeRequest.chapterIds.add(chapterId);
        feeRequest.fromType = fromType;
        feeRequest.callback = callback;
        String key = "buy_" + chapterId;
        requests.put(key, feeRequest);
        StringBuilder extra = new StringBuilder();
        extra.append("&request=").append(request);
        extra.append("&nextId=").append(nextId);
        extra.append("&needGuide=").append(needGuide ? 1 : 0);
        fetchToken(key, feeRequest, extra.toString());
    }

    /**
     * Asks for the tokens and urls of chapters to download.
     */
    public void requestChapterAssets(int type, int bookId, ArrayList<Integer> chapterIds, String enc, int position,
                                     boolean high, int quality, ActionCallback<BookInfo2> callback) {
        FeeRequest feeRequest = new FeeRequest();
        feeRequest.type = type;
        feeRequest.bookId = bookId;
        feeRequest.chapterIds = chapterIds == null ? new ArrayList<Integer>() : chapterIds;
        feeRequest.fromType = feeRequest.chapterIds.size() > 1 ? "batch" : "single";
        feeRequest.quality = high ? 1 : quality;
        feeRequest.enc = enc;
        feeRequest.callback = callback;
        if (feeRequest.chapterIds.size() == 1) {
            BookInfo2 known = answers.get(bookId + "_" + feeRequest.firstChapterId());
            if (known != null && known.quality == feeRequest.quality) {
                deliverSuccess(feeRequest, known, false);
                return;
            }
        }
        String key = "asset_" + bookId + "_" + TextUtils.join(",", feeRequest.chapterIds);
        requests.put(key, feeRequest);
        fetchToken(key, feeRequest, "&position=" + position);
    }

    /**
     * Buys chapters (archives) of a book through the order page.
     */
    public void order(int type, int bookId, ArrayList<Integer> archives, String chapterPage, int companySystemType,
                      boolean autoOrder, int updateTime, ActionCallback<BookInfo2> callback) {
        FeeRequest feeRequest = new FeeRequest();
        feeRequest.type = type;
        feeRequest.bookId = bookId;
        feeRequest.chapterIds = archives == null ? new ArrayList<Integer>() : archives;
        feeRequest.fromType = chapterPage;
        feeRequest.callback = callback;
        String key = (feeRequest.chapterIds.size() > 1 ? "batch_" : "buy_") + feeRequest.firstChapterId();
        requests.put(key, feeRequest);
        StringBuilder extra = new StringBuilder();
        extra.append("&companySystemType=").append(companySystemType);
        extra.append("&autoOrder=").append(autoOrder ? 1 : 0);
        extra.append("&updateTime=").append(updateTime);
        openOrderPage(key, feeRequest, extra.toString());
    }

    /**
     * The order page is about to report for the album: keeps a request under the action key so
     * the report finds one even when the page was not opened from here. onOrdered runs once the
     * right is there.
     */
    public void prepareDownload(int albumId, String action, String url, String token, String type, boolean notify,
                                Runnable onOrdered) {
        if (TextUtils.isEmpty(action)) {
            return;
        }
        FeeRequest feeRequest = requests.get(action);
        if (feeRequest == null) {
            feeRequest = new FeeRequest();
            feeRequest.bookId = albumId;
            feeRequest.type = typeOf(albumId);
            feeRequest.chapterIds = chapterIdsOf(action);
            feeRequest.fromType = "single";
            requests.put(action, feeRequest);
        }
        feeRequest.onOrdered = onOrdered;
    }

    /**
     * The order page bought what the action asked for. With the media url and token in hand the
     * request ends here; otherwise the now bought chapter's token is fetched.
     */
    public void startDownload(String action, String url, String token, String type, boolean notify,
                              Runnable onOrdered, int quality) {
        final FeeRequest feeRequest = requests.get(action);
        if (feeRequest == null) {
            return;
        }
        if (onOrdered != null) {
            feeRequest.onOrdered = onOrdered;
        }
        feeRequest.quality = quality;
        if (TextUtils.isEmpty(token)) {
            fetchToken(action, feeRequest, "");
            return;
        }
        requests.remove(action);
        BookInfo2 info = newInfo(feeRequest);
        info.mediaUrl = url;
        info.token = token;
        info.tokenType = type;
        info.quality = quality;
        deliverSuccess(feeRequest, info, notify);
    }

    public void cancelDownload(String action) {
        FeeRequest feeRequest = requests.remove(action);
        if (feeRequest != null) {
            deliverCancel(feeRequest, true);
        }
    }

    /**
     * Drops the book's requests of the type; chapterId -1 drops those of every chapter.
     */
    public void cancelDownload(int bookId, int chapterId, int type, boolean notify) {
        for (Map.Entry<String, FeeRequest> entry : requests.entrySet()) {
            FeeRequest feeRequest = entry.getValue();
            if (feeRequest.bookId == bookId && feeRequest.type == type
                    && (chapterId == -1 || feeRequest.chapterIds.contains(chapterId))) {
                if (requests.remove(entry.getKey(), feeRequest)) {
                    deliverCancel(feeRequest, notify);
                }
            }
        }
    }

    public void onDownloadError(String action, Exception e) {
        FeeRequest feeRequest = requests.remove(action);
        if (feeRequest != null) {
            deliverFailure(feeRequest, e, 0);
        }
    }

    public void clearCache() {
        answers.clear();
    }

    /**
     * A user logged in: the requests refused for want of a login are sent again.
     */
    public void onLogin() {
        for (String key : waitingLogin) {
            waitingLogin.remove(key);
            FeeRequest feeRequest = requests.get(key);
            if (feeRequest != null) {
                fetchToken(key, feeRequest, "");
            }
        }
    }

    /**
     * Plays the book on: from the chapter with id position, or from the chapter played last when
     * position is negative. fee false plays it free of the fee check.
     */
    public void resume(int bookId, int position, int bookType, boolean fee) {
        int chapterId = position;
        if (chapterId < 0) {
            ChapterBean last = VoicePlayer.getInstance().getLastChapter(bookId);
            if (last == null) {
                return;
            }
            chapterId = last.mChapterId;
        }
        ChapterBean task = new ChapterBean();
        task.mBookId = bookId;
        task.mChapterId = chapterId;
        task.mType = bookType;
        task.percent = -1;
        task.playFree = !fee;
        IreaderApplication app = IreaderApplication.getInstance();
        Intent service = new Intent(app, VoiceService.class);
        service.putExtra("task", task);
        service.putExtra("showDialog", false);
        service.setAction("com.torbedor.ireader.voice.play");
        app.startService(service);
    }

    public void pause() {
        VoicePlayer.getInstance().pause();
    }

    private void fetchToken(final String key, final FeeRequest feeRequest, String extraParams) {
        StringBuilder url = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_DRM));
        url.append("&resType=").append(feeRequest.type);
        url.append("&id=").append(feeRequest.bookId);
        url.append("&programId=").append(TextUtils.join(",", feeRequest.chapterIds));
        url.append("&fromType=").append(feeRequest.fromType);
        if (!TextUtils.isEmpty(feeRequest.enc)) {
            url.append("&enc=").append(feeRequest.enc);
        }
        url.append("&plug=").append(PluginManager.getBookStoreVersion());
        url.append(extraParams);
        byte[] body = FeeUrlBuilder.build(feeRequest.type, feeRequest.bookId, feeRequest.firstChapterId(),
                feeRequest.quality).getBytes();
        final String user = Account.getInstance().getUserName();
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest sender, int event, Object data) {
                if (event == 0) {
                    if (requests.remove(key) != null) {
                        deliverFailure(feeRequest, new NetworkErrorException(APP.getString(R.string.online_net_error_tip)), 0);
                    }
                } else if (event == 5) {
                    onTokenAnswer(key, feeRequest, user, (String) data);
                }
            }
        });
        request.postBytesForString(url.toString(), body);
    }

    private void onTokenAnswer(String key, FeeRequest feeRequest, String user, String answer) {
        if (requests.get(key) != feeRequest) {
            return;
        }
        if (feeRequest.callback instanceof ClubFeeFilter && !((ClubFeeFilter) feeRequest.callback).accepts(user)) {
            requests.remove(key);
            return;
        }
        int code;
        String msg;
        JSONObject body;
        try {
            JSONObject json = new JSONObject(answer);
            code = json.optInt("code");
            msg = json.optString("msg");
            body = json.optJSONObject("body");
        } catch (Exception e) {
            requests.remove(key);
            deliverFailure(feeRequest, new MediaException(APP.getString(R.string.online_net_error_tip)), 0);
            return;
        }
        if (code == 0 && body != null && !TextUtils.isEmpty(body.optString("token"))) {
            if (!requests.remove(key, feeRequest)) {
                return;
            }
            BookInfo2 info = newInfo(feeRequest);
            info.token = body.optString("token");
            info.tokenType = body.optString("type");
            info.vipCode = body.optString("vipCode");
            info.mediaUrl = body.optString("url");
            info.quality = body.optInt("quality", feeRequest.quality);
            info.drmStatus = body.optInt("drmStatus");
            info.switchable = body.optBoolean("switchable", true);
            if (feeRequest.chapterIds.size() == 1) {
                answers.put(feeRequest.bookId + "_" + feeRequest.firstChapterId(), info);
            }
            deliverSuccess(feeRequest, info, true);
            return;
        }
        if (code == CODE_NOT_LOGGED_IN) {
            waitingLogin.add(key);
            deliverFailure(feeRequest, new MediaException(msg), code);
            return;
        }
        ClubFeeBean fee = body == null ? null : JsonMapper.fromJson(body.toString(), ClubFeeBean.class);
        if (fee != null && feeRequest.callback instanceof ClubFeeFilter
                && ((ClubFeeFilter) feeRequest.callback).matchesFee(fee)) {
            requests.remove(key);
            return;
        }
        if (fee != null && fee.mStatus == 2) {
            openOrderPage(key, feeRequest, "");
            return;
        }
        requests.remove(key);
        deliverFailure(feeRequest, new MediaException(TextUtils.isEmpty(msg) ? APP.getString(R.string.online_net_error_tip) : msg), code);
    }

    /**
     * Loads the order template for the request and shows it; the request waits under its key.
     */
    private void openOrderPage(final String key, final FeeRequest feeRequest, String extraParams) {
        final StringBuilder url = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_BATCH_FEE));
        url.append("&resType=").append(feeRequest.type);
        url.append("&bookId=").append(feeRequest.bookId);
        url.append("&fromType=").append(feeRequest.fromType);
        url.append("&action=").append(key);
        url.append("&plug=").append(PluginManager.getBookStoreVersion());
        url.append(extraParams);
        byte[] body = FeeUrlBuilder.build(feeRequest.type, feeRequest.bookId, feeRequest.firstChapterId(), 0).getBytes();
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest sender, int event, final Object data) {
                if (event == 0) {
                    if (requests.remove(key) != null) {
                        deliverFailure(feeRequest, new NetworkErrorException(APP.getString(R.string.online_net_error_tip)), 0);
                    }
                } else if (event == 5) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = APP.getCurrActivity();
                            if (activity == null) {
                                if (requests.remove(key) != null) {
                                    deliverCancel(feeRequest, true);
                                }
                                return;
                            }
                            Intent intent = new Intent(activity, ActivityFee.class);
                            intent.putExtra("feeKey", key);
                            intent.putExtra("feeUrl", url.toString());
                            intent.putExtra("feeInfo", (String) data);
                            activity.startActivityForResult(intent, 4096);
                        }
                    });
                }
            }
        });
        request.postBytesForString(url.toString(), body);
    }

    private BookInfo2 newInfo(FeeRequest feeRequest) {
        BookInfo2 info = new BookInfo2();
        info.bookId = feeRequest.bookId;
        info.chapterId = feeRequest.firstChapterId();
        info.type = feeRequest.type;
        return info;
    }

    private void deliverSuccess(final FeeRequest feeRequest, final BookInfo2 info, final boolean notify) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (feeRequest.callback != null) {
                    feeRequest.callback.onActionSuccess(info);
                }
                if (notify) {
                    for (ActionCallback<BookInfo2> callback : callbacks) {
                        callback.onActionSuccess(info);
                    }
                }
                if (feeRequest.onOrdered != null) {
                    feeRequest.onOrdered.run();
                }
            }
        });
    }

    private void deliverFailure(final FeeRequest feeRequest, Exception e, int code) {
        final BookInfo2 info = newInfo(feeRequest);
        info.exception = e;
        info.errorCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (feeRequest.callback != null) {
                    feeRequest.callback.onActionFailed(info);
                }
                for (ActionCallback<BookInfo2> callback : callbacks) {
                    callback.onActionFailed(info);
                }
            }
        });
    }

    private void deliverCancel(final FeeRequest feeRequest, final boolean notify) {
        final BookInfo2 info = newInfo(feeRequest);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (feeRequest.callback != null) {
                    feeRequest.callback.onActionCancel(info);
                }
                if (notify) {
                    for (ActionCallback<BookInfo2> callback : callbacks) {
                        callback.onActionCancel(info);
                    }
                }
            }
        });
    }

    /**
     * The album type of a book: that of the chapter playing when it belongs to the book, else an
     * audio book (26).
     */
    private int typeOf(int bookId) {
        ChapterBean current = VoicePlayer.getInstance().getCurrentChapter();
        return current != null && current.mBookId == bookId ? current.mType : 26;
    }

    /**
     * The chapter ids an action key names after its "_", comma separated: "buy_34,35".
     */
    private ArrayList<Integer> chapterIdsOf(String action) {
        ArrayList<Integer> ids = new ArrayList<>();
        int start = action.indexOf('_');
        if (start < 0) {
            return ids;
        }
        for (String part : action.substring(start + 1).split(",")) {
            try {
                ids.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
                // not a chapter id
            }
        }
        return ids;
    }
}
