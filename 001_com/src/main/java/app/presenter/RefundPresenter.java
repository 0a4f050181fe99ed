/*
 * Drives a refund screen for one book: onCreate reads the book id from the fragment's arguments,
 * then startLoading shows the loading state and fetches refund info, and the parsed JSON fills the
 * public fields the fragment reads. Two user actions send GET requests keyed by the same book id:
 * submitRefund calls the asset-keep URL and queryRefund calls the refund URL, each under a
 * cancellable progress dialog. All three requests share the single request field, so each new call
 * replaces the handle that cancelAndFinish and the dialog's cancel listener act on. Parsed results
 * and view updates are posted to the main thread before they touch the fragment.
 */
package app.presenter;

import android.os.Bundle;
import android.view.View;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.fee.RefundManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.RefundFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import http.HttpListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import app.reader.util.ApiUrlBuilder;
import app.report.EventReporter;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RefundPresenter extends FragmentPresenter<RefundFragment> {

    /**
     * Set only from the fragment arguments in onCreate; zero or a negative value makes loadInfo
     * stop with an error toast.
     */
    public int bookId;
    public String bookName;
    public String bookAuthor;
    public String picUrl;
    public int readWordNum;
    public int readTime;
    public int readingSpeed;
    public int noteTotalNum;
    /**
     * Cleared and refilled on each successful info response, so it holds only the latest list;
     * each element is cast to String, so a non-string entry throws and takes the error path.
     */
    public List<String> noticeList = new ArrayList();
    public String marvellousContent;

    /**
     * Taken from the info body and passed unchanged to openReadReport; it is an empty string when
     * the body lacks the field, because optString returns empty for missing keys.
     */
    public String reportUrl;

    /**
     * Holds whichever request was started last; cancelAndFinish and every progress-dialog cancel
     * listener act on this field, not on the request that existed when the listener was created.
     */
    public HttpRequest2 request;

    public static final String KEY_REFUND_BOOK_ID = "refundBookId";

    public RefundPresenter(RefundFragment view) {
        super(view);
    }

    /**
     * Posts to the main thread, where the toast is shown even if the fragment is detached but the
     * view update is skipped; updateState(false, false) is the same pair loadInfo uses for an
     * invalid book id.
     */
    private void showErrorAndHide(final String msg) {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!StringUtil.isEmpty(msg)) {
                    APP.showToast(msg);
                }
                if (!isViewAttached())
                    return;
                getView().updateState(false, false);
            }
        });
    }

    /**
     * Called from parseInfoResponse's main-thread runnable only after every field is filled, so
     * the fragment sees complete data when it switches to updateState(false, true).
     */
    private void dismissLoading() {
        if (!isViewAttached())
            return;
        getView().updateState(false, true);
    }

    /**
     * Any failure inside lands in the catch and shows an empty-message error: data that is not a
     * String, malformed JSON, or a missing body, since body.optJSONObject on null throws. Missing
     * sub-objects leave the earlier field values in place.
     */
    private void parseInfoResponse(final Object data) {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject((String) data);
                    // The default of -1 makes a missing code count as failure, whereas the two
                    // action handlers use optInt without a default, which yields 0.
                    int code = json.optInt("code", -1);
                    if (code == 0) {
                        JSONObject body = json.optJSONObject("body");
                        JSONObject bookInfo = body.optJSONObject("bookInfo");
                        if (bookInfo != null) {
                            picUrl = bookInfo.optString("picUrl");
                            bookName = bookInfo.optString("displayBookName");
                            bookAuthor = bookInfo.optString("bookAuthor");
                        }
                        JSONObject readInfo = body.optJSONObject("readInfo");
                        if (readInfo != null) {
                            readWordNum = readInfo.optInt("readWordNum");
                            readTime = readInfo.optInt("rtTime");
                            readingSpeed = readInfo.optInt("readingSpeed");
                        }
                        reportUrl = body.optString("reportUrl");
                        JSONObject noteInfo = body.optJSONObject("noteInfo");
                        if (noteInfo != null) {
                            noteTotalNum = noteInfo.optInt("totalNum");
                        }
                        JSONObject marvellousInfo = body.optJSONObject("marvellousInfo");
                        if (marvellousInfo != null) {
                            marvellousContent = marvellousInfo.optString("content");
                        }
                        JSONArray noticeArray = body.optJSONArray("noticeList");
                        noticeList.clear();
                        if (noticeArray != null) {
                            int count = noticeArray.length();
                            for (int i = 0; i < count; i++) {
                                noticeList.add((String) noticeArray.get(i));
                            }
                        }
                        dismissLoading();
                    } else {
                        // The server's msg becomes the toast; an empty msg shows no toast but
                        // still moves the view to the (false, false) state.
                        String msg = json.optString("msg");
                        showErrorAndHide(msg);
                    }
                } catch (Exception e) {
                    showErrorAndHide("");
                }
            }
        });
    }

    /**
     * Reports the keep event, then GETs the asset-keep URL. On code 0 it toasts success, records
     * the book with RefundManager.saveAsset and finishes the fragment on the main thread; any
     * other code or a parse failure ends with a toast of the server msg or the generic error
     * string.
     */
    public void submitRefund() {
        EventReporter.reportKeep((BaseFragment) getView());
        request = new HttpRequest2();
        request.setEventListener(new HttpListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object data) {
                // Event 0 takes the failure path, event 5 parses data as the response string, and
                // every other event is ignored.
                switch (event) {
                    case 0:
                        APP.hideProgressDialog();
                        APP.showToast(R.string.network_general_error);
                        break;
                    case 5:
                        APP.hideProgressDialog();
                        String resultMsg = "";
                        try {
                            JSONObject json = new JSONObject((String) data);
                            int code = json.optInt("code");
                            if (code == 0) {
                                APP.showToast(R.string.refund_left_success);
                                IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RefundManager.saveAsset(bookId);
                                        getView().finish();
                                    }
                                });
                                // Returns early so the fallback toast after the try block is not
                                // shown on success.
                                return;
                            } else {
                                resultMsg = json.optString("msg");
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                        // Example: a body of {"code":3} has no msg, so resultMsg stays empty and
                        // the generic error string is shown instead.
                        resultMsg = StringUtil.isEmpty(resultMsg) ? APP.getString(R.string.error_common_progress) : resultMsg;
                        APP.showToast(resultMsg);
                        break;
                }
            }
        });

        // The dialog is shown after the listener is set and before the request starts; cancelling
        // it cancels whatever request is in the field at that moment.
        APP.showProgressDialog(APP.getString(R.string.common_tip_progress), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object tag) {
                request.cancel();
            }
        });

        String url = ApiUrlBuilder.buildAssetKeepUrl(bookId);
        request.getForString(url);
    }

    /**
     * Same flow as submitRefund, but against the refund URL; on code 0 it only starts the
     * fragment's refund animation, leaving the fragment open and nothing saved.
     */
    public void queryRefund() {
        EventReporter.reportBack((BaseFragment) getView());
        request = new HttpRequest2();
        request.setEventListener(new HttpListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object data) {
                switch (event) {
                    case 0:
                        APP.hideProgressDialog();
                        APP.showToast(R.string.network_general_error);
                        break;
                    case 5:
                        APP.hideProgressDialog();
                        String resultMsg = "";
                        try {
                            JSONObject json = new JSONObject((String) data);
                            int code = json.optInt("code");
                            if (code == 0) {
                                IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getView().startRefundAnimation();
                                    }
                                });
                                return;
                            } else {
                                resultMsg = json.optString("msg");
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                        resultMsg = StringUtil.isEmpty(resultMsg) ? APP.getString(R.string.error_common_progress) : resultMsg;
                        APP.showToast(resultMsg);
                        break;
                }
            }
        });

        APP.showProgressDialog(APP.getString(R.string.common_tip_progress), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object tag) {
                request.cancel();
            }
        });

        String url = ApiUrlBuilder.buildAssetRefundUrl(bookId);
        request.getForString(url);
    }

    /**
     * The loading state is set before loadInfo, so cancelAndFinish sees isLoading and cancels the
     * info request; if bookId is invalid, loadInfo immediately replaces that state with (false,
     * false).
     */
    public void startLoading() {
        getView().updateState(true, false);
        loadInfo();
    }

    /**
     * While loading, only the network request is cancelled; otherwise a running animator set is
     * cancelled. The fragment is finished in both cases, but nothing happens at all when the view
     * is detached.
     */
    public void cancelAndFinish() {
        if (!isViewAttached())
            return;
        if (getView().isLoading()) {
            if (request != null) {
                request.cancel();
            }
        } else {
            if (getView().getAnimatorSet() != null && getView().getAnimatorSet().isRunning()) {
                getView().getAnimatorSet().cancel();
            }
        }
        getView().finish();
    }

    /**
     * Needs a positive bookId, so it must run after onCreate has read the arguments; both the
     * failure event and the response go through helpers that move to the main thread.
     */
    public void loadInfo() {
        if (bookId <= 0) {
            APP.showToast(R.string.error_data);
            getView().updateState(false, false);
            return;
        }
        request = new HttpRequest2();
        request.setEventListener(new HttpListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object obj) {
                switch (event) {
                    case 0:
                        showErrorAndHide("");
                        break;
                    case 5:
                        parseInfoResponse(obj);
                        break;
                }
            }
        });
        String url = ApiUrlBuilder.buildRefundInfoUrl(bookId);
        request.getForString(url);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments bookId keeps its default of 0, which loadInfo rejects.
        if (getView().getArguments() != null) {
            bookId = getView().getArguments().getInt(KEY_REFUND_BOOK_ID);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * reportUrl is assigned only by a successful info load and is null before that.
     */
    public void openReadReport() {
        PluginRely.jumpReadReport(reportUrl);
    }
}
